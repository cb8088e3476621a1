package com.evledor.interop;

public class IridiumExec extends AppData
{
    private static IridiumExec _instance;

    /**
     * The library loads before the instance is created, so native methods are available as soon as
     * instance is reachable.
     */
    static
    {
        System.loadLibrary("pw-native");
        _instance = new IridiumExec();
    }

    private IridiumExec()
    {
        super("IridiumExec");
    }

    public static IridiumExec instance() { return _instance; }

    /**
     * returns name of this IridiumExec
     */
    public String getName() {
        return _name;
    }

    /**
     * notifies the native layer that the settings have changed.
     */
    public native
    void notifySettingsChanged();
}
