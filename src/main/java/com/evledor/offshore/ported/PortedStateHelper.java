package com.evledor.offshore.ported;

import com.evledor.offshore.eventbus.BusHelper;

/**
 * Puts the downloader on the event bus while a download screen is showing, so it hears the
 * rebuilds it asked for, and takes it off again when the screen goes.
 */
public class PortedStateHelper {

    public static void register() {
        BusHelper.register(BaseDownloader.getInstance());
    }

    public static void unregister() {
        BusHelper.unregister(BaseDownloader.getInstance());
    }
}
