/*
 * Rebuilds the downloader's item list from the combined download JSON, and turns the current items
 * into DownloadRow objects for display. A rebuild starts in startRebuild, which registers this
 * object on the event bus, records the caller and an optional row selection, and starts the base
 * class rebuild. onMessageEvent then handles a matching BaseDownloaderDownloadsRebuilt event: it
 * builds new DownloadItems and replaces downloadItems with them in one step. It then posts
 * DownloaderDownloadsRebuilt with the new count. The inherited downloadItems and
 * combinedDownloads, plus requestor and selectedRows, form the state shared between these steps.
 */
package com.evledor.offshore.ported;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.offshore.dwnld.DownloadRow;
import com.evledor.offshore.dwnld.DownloadState;
import com.evledor.offshore.eventbus.BaseDownloaderDownloadsRebuilt;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.DownloaderDownloadsRebuilt;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class Downloader extends BaseDownloader implements DownloadLifecycle {

    private static final String TAG = Downloader.class.getSimpleName();

    /**
     * Caller of the latest rebuild; it stays null until startRebuild runs, and while it is null
     * every rebuilt event is dropped. It also becomes the prefix of the sender on the
     * DownloaderDownloadsRebuilt event.
     */
    private String requestor;
    private static final String REBUILD_REQUESTOR = " ; Downloader.rebuildDownloadList";
    /**
     * Null means every combined entry is rebuilt; otherwise the row at index i decides whether
     * entry i is kept, so it must line up with combinedDownloads by index.
     */
    private ArrayList<DownloadRow> selectedRows;

    /**
     * Linear scan of downloadItems that returns the first item whose label equals the argument
     * exactly (case-sensitive). Null items and items with empty labels are passed over, and a null
     * or empty label returns null at once.
     */
    private BaseDownloadItem findItemByLabel(String label) {
        if (TextUtils.isEmpty(label)) {
            CLogger.logAtPriority(TAG, Log.ERROR, "findDownloadItemByLabel -- name should not be null!");
            return null;
        }
        int len = (downloadItems == null) ? 0 : downloadItems.size();
        int i=0;
        while (i < len) {
            BaseDownloadItem item = downloadItems.get(i);

            if (item != null) {
                String label2 = item.getLabel();
                if (!TextUtils.isEmpty(label2)) {
                    if (label2.equals(label)) {
                        return item;
                    }
                }
            }
            i++;
        }
        CLogger.logAtPriority(TAG, Log.VERBOSE, "findDownloadItemByLabel -- failed to find DownloadItem using name: '" +label +"'");
        return null;
    }

    public static Downloader getSingleton() {
        return getInstance();
    }

    /**
     * The downloader: BaseDownloader makes its instance a Downloader.
     */
    public static Downloader getInstance() {
        return (Downloader) BaseDownloader.getInstance();
    }

    /**
     * Static: reads the shared downloadItems, not a particular instance, and returns an empty list
     * when the singleton is missing. Each item that has a label becomes one row, with the size as
     * a string and, when urls is true, a URL. Any exception while reading an item's params skips
     * only that row.
     */
    public static ArrayList<DownloadRow> makeRowList(boolean urls) {
        ArrayList<DownloadRow> result = new ArrayList<DownloadRow>();

        final Downloader dl = Downloader.getSingleton();
        if (dl == null) {
            CLogger.warn(TAG, "WARNING: makeArrayList -- getSingleton returned null!");
            return result;//early exit
        }
        final String methodName = "makeArrayList -- ";

        int index=0;
        int numFiles = (downloadItems == null) ?  0 : downloadItems.size();
        for (index =0; index<numFiles; index++) {
            DownloadItem item = (DownloadItem) downloadItems.get(index);
            if (item != null) {
                JSONObject paramsObj = item.getParams();

                try {
                    String filename, label;
                    long fileSize;
                    // A missing label marks an entry that cannot be shown, so it gets no row.
                    label = paramsObj.optString("filelabel", null);
                    if (label == null ){
                        //bogus entry, ignore it
                        CLogger.warn(TAG, methodName+"title was null! Skipping row");
                        continue; //early exit
                    }

                    // Long.MIN_VALUE is the sentinel for an absent size; if isValidLong rejects
                    // the value, the row shows 0.
                    fileSize = paramsObj.optLong("filesize", Long.MIN_VALUE);
                    if (!SettingsManager.isValidLong(fileSize)) {
                        fileSize = 0; //default
                        CLogger.error(TAG, methodName+"filesize was not provided!");
                    }

                    String type     = paramsObj.optString("type", null);
                    String fileName = paramsObj.optString("filename", null);
                    DownloadRow row = new DownloadRow(label, String.valueOf(fileSize), true, null, type, fileName, item);

                    if (urls) {
                        //we might want a url for this download
                        String url = null;
                        try {
                            // The URL is generated before getUri is read, because the Uri may not
                            // exist until then. On failure the url stays null and the row is still
                            // added.
                            item.generateUrl(); //first make sure the URL is there
                            Uri uri = item.getUri();
                            if (uri != null) {
                                url = uri.toString();
                            } else {
                                CLogger.logAtPriority(TAG, Log.WARN, methodName + "failed to add a url to a download");
                            }
                        } catch (Exception e) {
                            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName + "problem generating url", e);
                        }
                        row.setUrl(url);
                    }
                    result.add(row);
                } catch (Exception e) {
                    CLogger.errorWithThrowable(TAG, "problem in makeArrayList", e);
                }
            }
        }

        return result;
    }


    private void registerEventBus() {
        BusHelper.register(this);
    }

    /**
     * The fields are set before the base rebuild starts, so the event handler sees this request's
     * caller and selection.
     */
    public void startRebuild(ArrayList<DownloadRow> selectedItems, String caller){
        registerEventBus();
        this.selectedRows = selectedItems;
        this.requestor = caller;
        super.rebuildDownloadList(caller);
    }

    /**
     * Goes through startRebuild with no selection, so every combined entry is rebuilt.
     * startRebuild calls the base method directly, which keeps this override from recursing.
     */
    @Override
    public void rebuildDownloadList(String requestor) {
        startRebuild(null, requestor);
    }

    /**
     * Starts polling, which activates the pending downloads.
     */
    @Override
    public void start() {
        PollTimer.startTimer();
    }

    @Override
    public void stop() {
        updateInterface();
    }

    @Override
    public void release() {
        updateInterface();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(BaseDownloaderDownloadsRebuilt event) {
        final String methodName = TAG+".onMessageEvent [BaseDownloaderDownloadsRebuilt] -- ";

        if (null == event) {
            CLogger.logAtPriority(TAG, Log.ERROR, methodName+" -- got null!");
            return; //early exit
        }

        String sender = event.getSender();
        if (requestor == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "mRequestor is null. EXITING.");
            return; //early exit
        }

        boolean eventForUs = sender.startsWith("DLTA.rebuildDownloadList");
        CLogger.logAtPriority(TAG, Log.DEBUG, methodName +
                            (eventForUs ? "Event for/by us, PROCESSING" :  "Event not initiated by us, IGNORING; sender: " +sender));

        if (!eventForUs) {
            return;
        }

        //make the new download list
        final String mName = methodName;

        // The new list is built apart and only replaces downloadItems after the loop.
        // findItemByLabel therefore still searches the old items while ids are carried over.
        ArrayList<BaseDownloadItem> newDownloadList = new ArrayList<>();
        int count = (combinedDownloads != null) ? combinedDownloads.length() :0;
        boolean selectedItemsOnly = (selectedRows != null);

        CLogger.infoWithTag(TAG, methodName +" -- selected item count: " +count);
        JSONObject combinedDownloadJSON;
        String connClass;

        // If the connection class cannot be read, the rebuild stops before downloadItems is
        // touched and no rebuilt event is posted.
        try {
            connClass = SettingsManager.getSettingAsString("Download_ConnectionClass");
        } catch (Exception exc) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, mName +
                    "problem reading key: Download_ConnectionClass ; abandoning rebuild", exc);
            return; //early exit
        }

        for (int i=0; i<count; i++) {
            try {
                // A null entry, or one that checkParameters rejects with an exception, is skipped;
                // the other entries are still rebuilt.
                combinedDownloadJSON = combinedDownloads.getJSONObject(i);
                if (combinedDownloadJSON == null) {
                    continue; //early loop exit
                 }
                checkParameters(combinedDownloadJSON);
                ClientSelector selector = new ClientSelector(connClass, combinedDownloadJSON);
                String label = combinedDownloadJSON.optString("filelabel", "");

                // When a selection was given, an unchecked row at the same index drops the entry.
                // An index past the selection's end throws and is caught below, which also drops
                // that entry.
                if (selectedItemsOnly && !selectedRows.get(i).isChecked()) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, mName +
                            " -- selectedItemsOnly == " + selectedItemsOnly + " ; SKIPPING item: " + label);
                    continue; //early loop exit
                }

                // An item keeps the id of an old item with the same label, so ids stay stable
                // across rebuilds. An empty label finds nothing, and the item keeps the id the new
                // DownloadItem gets.
                DownloadTask old = findItemByLabel(label);
                int oldId = (old == null) ? 0 : old.getId();
                DownloadItem item = new DownloadItem(selector);

                //keep the id of an existing item with the same label
                if (oldId != 0) {
                    item.setDownloadId(oldId, mName);
                }

                // The id is written into the combined JSON before the params are set, so the
                // item's params carry its own dItemId.
                combinedDownloadJSON.put("dItemId", item.getId());

                item.setDelegate(this);

                item.setParamsObject(JsonUtils.copyJsonObject(combinedDownloadJSON));

                item.setState(DownloadState.URL_ADDED);

                newDownloadList.add(item);

                if (selectedItemsOnly) {
                    CLogger.unconditionalInfo(TAG, mName +" -- selectedItemsOnly == " +selectedItemsOnly +" ; including item: " +label);
                }

            } catch (Exception exc) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, mName+" -- problem with download: "+i, exc);
            }
        }

        //swap lists
        downloadItems = newDownloadList;
        SettingsManager.addSettingNative("Internal_RebuildPrefs", Boolean.TRUE, "!Observer");

        int rebuildCount = (downloadItems != null) ? downloadItems.size() : 0;
        // The sender is the caller followed by REBUILD_REQUESTOR; for a caller of "Menu" it is
        // "Menu ; Downloader.rebuildDownloadList".
        DownloaderDownloadsRebuilt rebuiltEvent = new DownloaderDownloadsRebuilt(requestor+REBUILD_REQUESTOR, rebuildCount);
        BusHelper.post(rebuiltEvent);
    }
}
