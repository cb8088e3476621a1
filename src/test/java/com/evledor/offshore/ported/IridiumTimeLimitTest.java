package com.evledor.offshore.ported;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.RunApp;
import com.evledor.offshore.eventbus.BaseDownloaderDownloadsRebuilt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The downloader's connection-time caps: while its device is not connected, a pending download
 * dials again, until the Iridium GO has been connected for four hours (the exec for one hour) in
 * this session; then the poll drops it instead.
 */
@RunWith(RobolectricTestRunner.class)
public class IridiumTimeLimitTest {

    @After
    public void stopPolling() {
        PollTimer.stopTimer();
    }

    /** A pending download on the tab's downloader (its device is not connected). */
    private static DownloadItem pendingDownload(String tab) throws Exception {
        RunApp.pointDevicesAt("127.0.0.1", 8080);
        SettingsManager.addSettingNative("Download_DownloaderTab", tab, "IridiumTimeLimitTest");
        BaseDownloader.setDownloadTab();
        BaseDownloader.combinedDownloads = new JSONArray().put(new JSONObject()
                .put("type", "GMDSSGraphical").put("filelabel", "GMDSS Graphical Forecast").put("filesize", 139));
        BaseDownloader.setRebuildAllowed(false);
        Downloader downloader = Downloader.getInstance();
        downloader.startRebuild(null, "DLTA.rebuildDownloadList");
        downloader.onMessageEvent(new BaseDownloaderDownloadsRebuilt("DLTA.rebuildDownloadList"));
        DownloadItem item = (DownloadItem) BaseDownloader.downloadItems.get(0);
        item.generateUrl();
        assertTrue(item.beginDownload());
        return item;
    }

    @Test
    public void iridiumGoStopsDialingAfterFourHoursConnected() throws Exception {
        DownloadItem item = pendingDownload("iridium");
        BaseDownloader downloader = BaseDownloader.getInstance();

        downloader.setIridiumTotal(4 * 3600 - 60);
        downloader.poll();
        assertTrue(item.isPending());
        assertNull(item.getErrorMessage());

        downloader.setIridiumTotal(4 * 3600 + 1);
        downloader.poll();
        assertFalse(item.isPending());
        assertEquals("Four hour limit reached.", item.getErrorMessage());
    }

    @Test
    public void iridiumExecStopsDialingAfterOneHourConnected() throws Exception {
        // the exec refuses to connect without its password
        SettingsManager.addSettingNative("IridiumExec_Password", "", "IridiumTimeLimitTest");
        DownloadItem item = pendingDownload("iridiumexec");
        BaseDownloader downloader = BaseDownloader.getInstance();

        downloader.setIridiumExecTotal(3600 - 60);
        downloader.poll();
        assertTrue(item.isPending());
        assertNull(item.getErrorMessage());

        downloader.setIridiumExecTotal(3600 + 1);
        downloader.poll();
        assertFalse(item.isPending());
        assertEquals("Four hour limit reached.", item.getErrorMessage());
    }
}
