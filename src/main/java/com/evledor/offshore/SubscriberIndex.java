/*
 * Supplies EventBus with a prebuilt table of which methods on which classes receive which event
 * types, so registration can read this table instead of scanning classes by reflection. A static
 * initializer fills one map, keyed by subscriber class, with a SimpleSubscriberInfo per class that
 * lists method name, event class, delivery thread mode and, for two entries, priority and
 * stickiness; getSubscriberInfo then answers lookups from that map. The table must stay in step
 * with the real handler methods, because EventBus resolves each named method and parameter type on
 * the listed class when an instance registers.
 */
package com.evledor.offshore;

import com.evledor.offshore.account.PWCredentialsActivity;
import com.evledor.offshore.dwnld.DownloadListActivity;
import com.evledor.offshore.eventbus.BaseDownloaderDownloadsRebuilt;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.DeviceGPSLocnUpdate;
import com.evledor.offshore.eventbus.DownloadErrorDialogEvent;
import com.evledor.offshore.eventbus.DownloadTransition;
import com.evledor.offshore.eventbus.DownloaderDownloadsRebuilt;
import com.evledor.offshore.eventbus.DownloadsSizeUpdate;
import com.evledor.offshore.eventbus.GMNDeviceReady;
import com.evledor.offshore.eventbus.IridiumGoReady;
import com.evledor.offshore.eventbus.NetworkConnectionChanged;
import com.evledor.offshore.eventbus.NextDownload;
import com.evledor.offshore.eventbus.NoNetwork;
import com.evledor.offshore.eventbus.OpenGrib;
import com.evledor.offshore.eventbus.OpenGribList;
import com.evledor.offshore.eventbus.OpenWeatherRoute;
import com.evledor.offshore.eventbus.PropertyStringUpdate;
import com.evledor.offshore.eventbus.PropertyUpdate;
import com.evledor.offshore.eventbus.RebuildSettings;
import com.evledor.offshore.eventbus.RefreshActionBar;
import com.evledor.offshore.eventbus.RefreshMenu;
import com.evledor.offshore.eventbus.RefreshNote;
import com.evledor.offshore.eventbus.RestartDownloads;
import com.evledor.offshore.eventbus.SettingUpdate;
import com.evledor.offshore.eventbus.SyncStatusUpdate;
import com.evledor.offshore.eventbus.UpdateConnection;
import com.evledor.offshore.eventbus.UpdateDownloadAllButton;
import com.evledor.offshore.eventbus.UpdateDownloadProgress;
import com.evledor.offshore.eventbus.UpdateDownloadState;
import com.evledor.offshore.eventbus.UpdateDownloadWebRow;
import com.evledor.offshore.eventbus.UpdateWaiting;
import com.evledor.offshore.menu.MenuActivity;
import com.evledor.offshore.menu.NavDrawerActivity;
import com.evledor.offshore.ported.Downloader;
import com.evledor.offshore.pref.gui.DPForecastModelsOptionsSettings;
import com.evledor.offshore.pref.gui.DownloadOptionsFragment;
import com.evledor.offshore.pref.gui.DownloadOptionsSettings;
import com.evledor.offshore.pref.gui.IridiumExecOptionsFragment;
import com.evledor.offshore.pref.gui.IridiumGOOptionsFragment;
import com.evledor.offshore.pref.gui.PreferencesSettings;
import com.evledor.offshore.pref.gui.RefreshableSetnBase;
import com.evledor.offshore.pref.gui.SettingsBase;
import com.evledor.offshore.pref.gui.TestingSettings;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/** Index of EventBus subscriber methods, looked up by subscriber class. */
 public  class SubscriberIndex implements SubscriberInfoIndex {
    /**
     * Written only from the static initializer through registerSubscriberInfo and only read
     * afterwards; class initialization completes before any caller can reach getSubscriberInfo, so
     * the unsynchronized HashMap is fully built before it is shared across threads.
     */
    private static final Map<Class<?>, SubscriberInfo> subscriberInfoByClass = new HashMap<>();

    static {
        // When an object registers, EventBus looks up its class here and then each superclass in
        // turn, so subclasses of listed classes such as SettingsBase and RefreshableSetnBase pick
        // up those handlers; the true passed to every entry is the check-superclass flag.
        registerSubscriberInfo(new SimpleSubscriberInfo(Downloader.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", BaseDownloaderDownloadsRebuilt.class, ThreadMode.MAIN_ORDERED),
        }));

        // Every handler here except BusHelper's is named onMessageEvent, so they are told apart
        // only by parameter type; each entry needs a matching overload on the listed class,
        // otherwise EventBus fails to find the method when that class registers.
        registerSubscriberInfo(new SimpleSubscriberInfo(PWCredentialsActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", SyncStatusUpdate.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", NetworkConnectionChanged.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", NoNetwork.class, ThreadMode.MAIN_ORDERED),
        }));

        // MAIN_ORDERED entries are always queued onto the main thread and run later, even when
        // posted from it, so the poster never blocks on them. NextDownload is the one BACKGROUND
        // entry: posted from the main thread it runs on EventBus's background thread, posted
        // elsewhere it runs on the posting thread, so that handler never runs on the main thread
        // and must hand view work back.
        registerSubscriberInfo(new SimpleSubscriberInfo(DownloadListActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", UpdateDownloadAllButton.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", UpdateDownloadWebRow.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", OpenGrib.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", OpenGribList.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", OpenWeatherRoute.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", DownloadTransition.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", UpdateDownloadProgress.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", UpdateDownloadState.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", PropertyUpdate.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", PropertyStringUpdate.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", NextDownload.class, ThreadMode.BACKGROUND),
            new SubscriberMethodInfo("onMessageEvent", DownloaderDownloadsRebuilt.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", NetworkConnectionChanged.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", RestartDownloads.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", IridiumGoReady.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", GMNDeviceReady.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", UpdateConnection.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", UpdateWaiting.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", DownloadErrorDialogEvent.class, ThreadMode.MAIN_ORDERED),
        }));

        // MAIN runs the handler at once and synchronously when posted from the main thread and
        // only queues it otherwise; the extra 0, true on RefreshActionBar means default priority
        // and sticky, so a newly registered instance immediately receives the last
        // RefreshActionBar posted as sticky.
        registerSubscriberInfo(new SimpleSubscriberInfo(NavDrawerActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", RefreshActionBar.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onMessageEvent", RefreshMenu.class, ThreadMode.MAIN),
        }));

        registerSubscriberInfo(new SimpleSubscriberInfo(TestingSettings.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", SettingUpdate.class, ThreadMode.MAIN_ORDERED),
        }));

        registerSubscriberInfo(new SimpleSubscriberInfo(RefreshableSetnBase.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", RebuildSettings.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", SyncStatusUpdate.class, ThreadMode.MAIN_ORDERED),
        }));

        registerSubscriberInfo(new SimpleSubscriberInfo(DownloadOptionsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", DownloadsSizeUpdate.class, ThreadMode.MAIN_ORDERED),
        }));

        registerSubscriberInfo(new SimpleSubscriberInfo(PreferencesSettings.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", NoNetwork.class, ThreadMode.MAIN_ORDERED),
        }));

        // No thread mode is given, so EventBus's default POSTING applies and onNoSubscriber runs
        // synchronously on whichever thread posted the event that found no subscriber.
        registerSubscriberInfo(new SimpleSubscriberInfo(BusHelper.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onNoSubscriber", NoSubscriberEvent.class),
        }));

        // PropertyUpdate is also listed for DownloadListActivity and IridiumGOOptionsFragment;
        // each registered instance of those classes gets its own call for every post.
        registerSubscriberInfo(new SimpleSubscriberInfo(IridiumExecOptionsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", PropertyUpdate.class, ThreadMode.MAIN_ORDERED),
        }));

        // SettingUpdate is sticky here, so on registration a subscriber is handed the most recent
        // sticky SettingUpdate at once, not only ones posted later.
        registerSubscriberInfo(new SimpleSubscriberInfo(SettingsBase.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", SettingUpdate.class, ThreadMode.MAIN_ORDERED, 0, true),
            new SubscriberMethodInfo("onMessageEvent", NetworkConnectionChanged.class, ThreadMode.MAIN_ORDERED),
        }));

        registerSubscriberInfo(new SimpleSubscriberInfo(IridiumGOOptionsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", PropertyUpdate.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", PropertyStringUpdate.class, ThreadMode.MAIN_ORDERED),
            new SubscriberMethodInfo("onMessageEvent", IridiumGoReady.class, ThreadMode.MAIN_ORDERED),
        }));

        registerSubscriberInfo(new SimpleSubscriberInfo(MenuActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", DeviceGPSLocnUpdate.class, ThreadMode.MAIN_ORDERED),
        }));

        registerSubscriberInfo(new SimpleSubscriberInfo(DPForecastModelsOptionsSettings.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", RefreshNote.class, ThreadMode.MAIN_ORDERED),
        }));

        registerSubscriberInfo(new SimpleSubscriberInfo(DownloadOptionsSettings.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", BaseDownloaderDownloadsRebuilt.class, ThreadMode.MAIN_ORDERED),
        }));

    }

    /**
     * put replaces any earlier entry for the same class, so listing a class twice keeps only its
     * last registration instead of merging the handlers.
     */
    private static void registerSubscriberInfo(SubscriberInfo info) {
        subscriberInfoByClass.put(info.getSubscriberClass(), info);
    }

    /**
     * Called by EventBus for each class while finding subscriber methods; both branches return the
     * map lookup, so a class absent from the table yields null and EventBus then finds that
     * class's handlers by reflection.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = subscriberInfoByClass.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
