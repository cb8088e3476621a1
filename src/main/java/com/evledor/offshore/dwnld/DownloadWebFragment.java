package com.evledor.offshore.dwnld;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Keep;

import com.evledor.mobile.android.menu.ContractMenuFragment;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.ImportDownload;
import com.evledor.offshore.eventbus.PollRouter;
import com.evledor.offshore.eventbus.UpdateConnection;
import com.evledor.offshore.eventbus.UpdateDownloadAllButton;
import com.evledor.offshore.eventbus.UpdateDownloadProgress;
import com.evledor.offshore.eventbus.UpdateDownloadWebRow;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.Downloader;
import com.evledor.util.PWConnectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The list of downloads fetched over the web: one row per download, started one after the other
 * (or up to {@link #getMaxDownloads()} at once) from a background thread. The satellite, Iridium
 * and GMN tabs extend it and override its device hooks.
 */
public class DownloadWebFragment extends ContractMenuFragment<DownloadWebFragment.DownloadContract>
        implements DownloadListListener, View.OnClickListener {
    public static final String TAG = "DownloadWebFrag";
    public static final String WEBDOWNLOAD_TAG = "webDownload";

    /** Whether the rows may be downloaded now. */
    @Keep
    public enum DownloadAllowedState {
        YES,
        DEVICE_NOT_READY
    }

    /** SINGLE: only the tapped row; QUEUE: every checked row, in turn. */
    @Keep
    public enum DownloadMode {
        SINGLE,
        QUEUE
    }

    /** The host's side of the list: taps on the list's buttons go to it. */
    public interface DownloadContract extends DownloadCallbackInterface {
    }

    /** Implemented by the activity that shows the list. */
    public interface DownloadActivityListener {
        void onFragmentStarted(String tag);

        boolean supportsDownloadButton();
    }

    private static volatile DownloadMode downloadMode = DownloadMode.QUEUE;
    // downloads started by this list, by id, for the web download service's file names
    private static final Map<Long, DownloadWebRow> startedRows = new HashMap<>();

    private final ArrayList<DownloadWebRow> rows = new ArrayList<>();
    private DownloadWebAdapter adapter;
    private ListView listView;
    private DownloadListActivity listActivity;
    private HandlerThread workerThread;
    private Handler worker;
    private volatile boolean visible;
    private volatile boolean active;
    private volatile boolean eventBusUsable = true;
    private volatile boolean downloadAll;
    private volatile boolean attemptingConnection;
    private volatile boolean rowsEnabled = true;
    private volatile String downloadErrorMessage;

    public static boolean isSingleMode() {
        return DownloadMode.SINGLE == downloadMode;
    }

    public static void setDownloadMode(DownloadMode mode) {
        downloadMode = (mode == null) ? DownloadMode.QUEUE : mode;
    }

    /** Label of the row whose download has this id, or null. */
    public static String getDownloadName(long downloadId) {
        DownloadWebRow row = startedRows.get(downloadId);
        return (row == null) ? null : row.getTitle();
    }

    /** File name the row whose download has this id saves to, or null. */
    public static String getDownloadFileName(long downloadId) {
        DownloadWebRow row = startedRows.get(downloadId);
        return (row == null) ? null : row.getFilename();
    }

    @Override
    public int getMenuResId() {
        return INVALID_MENU_RESID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_fragment, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity instanceof DownloadListActivity) {
            listActivity = (DownloadListActivity) activity;
            listActivity.onFragmentStarted(WEBDOWNLOAD_TAG);
        }
        if (workerThread == null) {
            workerThread = new HandlerThread(TAG);
            workerThread.start();
            worker = new Handler(workerThread.getLooper());
        }
        rebuildList();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshState();
    }

    @Override
    public void onDestroy() {
        if (workerThread != null) {
            workerThread.quitSafely();
            workerThread = null;
            worker = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        DownloadContract contract = getContract();
        if (contract != null) {
            contract.onClick(v);
        }
    }

    /** Tapping a row starts (or stops) that row alone. */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (!rowsEnabled || position < 0 || position >= rows.size()) return;
        final DownloadWebRow row = rows.get(position);
        if (isRunning(row)) {
            post(new Runnable() {
                @Override public void run() { stopDownload(row); }
            });
        } else {
            setDownloadMode(DownloadMode.SINGLE);
            queueRow(row);
        }
    }

    //region the list

    /** Builds the rows again from the downloader's current list. */
    public void rebuildList() {
        synchronized (rows) {
            rows.clear();
            for (DownloadRow row : Downloader.makeRowList(false)) {
                DownloadWebRow webRow = new DownloadWebRow(row);
                setTransport(webRow);
                rows.add(webRow);
            }
        }
        Activity activity = getActivity();
        if (activity instanceof DownloadListActivity && listView != null) {
            adapter = new DownloadWebAdapter((DownloadListActivity) activity, rows, this);
            adapter.setEnabled(rowsEnabled);
            setListAdapter(adapter);
        }
        refreshState();
    }

    @Override
    public void rebuildAdapter(String by, DownloadListActivity activity) {
        listActivity = activity;
        rebuildList();
    }

    public ArrayList<DownloadWebRow> getRows() {
        return rows;
    }

    private DownloadWebRow findRow(long downloadId) {
        for (DownloadWebRow row : rowsSnapshot()) {
            if (row.getDownloadId() == downloadId) return row;
        }
        return null;
    }

    private ArrayList<DownloadWebRow> rowsSnapshot() {
        synchronized (rows) {
            return new ArrayList<>(rows);
        }
    }

    private void refreshRows() {
        final DownloadWebAdapter current = adapter;
        if (current == null) return;
        runOnMain(new Runnable() {
            @Override public void run() { current.notifyDataSetChanged(); }
        });
    }

    /** Shows the row's new state; false when no row has the event's download. */
    public boolean updateRow(UpdateDownloadWebRow event) {
        DownloadWebRow row = findRow(event.getId());
        if (row == null) return false;
        if (event.getWebRowState() != null) {
            row.setState(event.getWebRowState());
        }
        if (event.message != null && event.getWebRowState() != null && event.getWebRowState().isFailed()) {
            setDownloadErrorMessage(event.message);
        }
        // a route's transfer sends no NextDownload (DownloadTask): its slot is freed once it is imported,
        // off the main thread, as a start may be waiting for it on the worker thread
        if (WebRowState.DONE == event.getWebRowState() && row.isWeatherRouting()) {
            new Thread(new Runnable() {
                @Override public void run() { handleNextDownload(); }
            }, TAG).start();
        }
        refreshRows();
        refreshState();
        return true;
    }

    public void updateProgress(UpdateDownloadProgress event) {
        DownloadWebRow row = findRow(event.getId());
        if (row == null) return;
        row.setPercentage(event.getPercentage());
        refreshRows();
    }

    public void updateConnection(UpdateConnection event) {
        refreshStatus();
    }

    public void clearDownload(long downloadId) {
        DownloadWebRow row = findRow(downloadId);
        if (row != null) {
            row.resetIfNotReady();
            refreshRows();
        }
    }

    public void importDownload(ImportDownload event) {
        refreshRows();
    }

    public void handlePollRouter(PollRouter event) {
        if (event.isCancelled()) {
            clearDownload(event.getDownloadId());
        }
    }

    //endregion

    //region starting and stopping

    /** Starts every checked row, one after the other. */
    public void setDownloadAll(boolean enable) {
        downloadAll = enable;
        if (!enable) {
            handleStopAll();
            return;
        }
        // nothing runs: what the last batch left (a route's slot, which no NextDownload frees) is cleared
        if (!hasPendingDownloads()) stopAllCleanup();
        setDownloadMode(DownloadMode.QUEUE);
        for (DownloadWebRow row : rowsSnapshot()) {
            if (row.isChecked() && !isRunning(row)) {
                queueRow(row);
            }
        }
    }

    private void queueRow(final DownloadWebRow row) {
        if (DownloadAllowedState.YES != downloadsAllowed(true)) return;
        final WebRowState previous = row.getState();
        row.setState(WebRowState.QUEUED);
        refreshRows();
        post(new Runnable() {
            @Override public void run() {
                setupForDownload(row, new SetupListener() {
                    @Override public void onSetupDone(DownloadWebRow ready, boolean ok) {
                        if (ok) {
                            startNext();
                        } else if (WebRowState.QUEUED == row.getState()) {
                            row.setState(previous);
                            refreshRows();
                            refreshState();
                        }
                    }
                });
            }
        });
    }

    /** Runs on the worker thread: starts queued rows while there is room. */
    private void startNext() {
        int running = countActive();
        for (DownloadWebRow row : rowsSnapshot()) {
            if (running >= getMaxDownloads()) break;
            if (WebRowState.QUEUED == row.getState() && startDownload(row)) {
                running++;
            }
        }
        refreshRows();
        refreshState();
    }

    /** A row is running from its connection until its import is over; a queued row is not. */
    private static boolean isRunning(DownloadWebRow row) {
        WebRowState state = row.getState();
        return state.inProgress() && WebRowState.QUEUED != state;
    }

    /** Rows still transferring: a row whose transfer is over imports while the next one starts (NextDownload). */
    private int countActive() {
        int count = 0;
        for (DownloadWebRow row : rowsSnapshot()) {
            if (isRunning(row) && row.getState().isDownloading()) count++;
        }
        return count;
    }

    /**
     * Once a transfer is over: frees its slot, at once when off the main thread (NextDownload), as a
     * start may be waiting for it on the worker thread; then starts the next one there.
     */
    public void handleNextDownload() {
        final boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        if (!onMain) moveToNextDownload();
        post(new Runnable() {
            @Override public void run() {
                if (onMain) moveToNextDownload();
                startNext();
            }
        });
    }

    public void handleStopAll() {
        downloadAll = false;
        post(new Runnable() {
            @Override public void run() {
                for (DownloadWebRow row : rowsSnapshot()) {
                    if (isRunning(row) || WebRowState.QUEUED == row.getState()) {
                        stopDownload(row);
                    }
                }
                stopAllCleanup();
            }
        });
    }

    public void handleWaitingOver() {
        handleNextDownload();
    }

    public void handleGmnDisconnected() {
        handleStopAll();
    }

    public boolean hasPendingDownloads() {
        for (DownloadWebRow row : rowsSnapshot()) {
            WebRowState state = row.getState();
            if (WebRowState.QUEUED == state || isRunning(row)) return true;
        }
        return false;
    }

    public boolean isWaitingForDownloads() {
        return downloadAll && hasPendingDownloads();
    }

    public void runFirstRun() {
        refreshState();
    }

    private void post(Runnable work) {
        Handler handler = worker;
        if (handler != null) {
            handler.post(work);
        } else {
            new Thread(work, TAG).start();
        }
    }

    private void runOnMain(Runnable work) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(work);
    }

    //endregion

    //region hooks the device tabs override

    /** Readies the row; tells the listener whether it may start. */
    protected boolean setupForDownload(DownloadWebRow dwr, SetupListener listener) {
        boolean ok = (dwr != null) && dwr.checkParameters();
        if (dwr != null) {
            startedRows.put((long) dwr.getDownloadId(), dwr);
        }
        if (listener != null) listener.onSetupDone(dwr, ok);
        return ok;
    }

    /** Starts the row's download; called off the main thread. */
    protected boolean startDownload(DownloadWebRow dwr) {
        if (dwr == null) return false;
        setTransport(dwr);
        return dwr.startDownload();
    }

    protected void stopDownload(DownloadWebRow dwr) {
        if (dwr == null) return;
        dwr.stopDownload();
        refreshRows();
    }

    public void moveToNextDownload() {
    }

    protected void stopAllCleanup() {
        refreshRows();
        refreshState();
    }

    protected void setTransport(DownloadWebRow row) {
        row.setTransport(DownloadRow.DownloadTransport.OK_HTTP);
    }

    protected DownloadAllowedState deviceUsable() {
        return DownloadAllowedState.YES;
    }

    /** Whether rows may start; when not and <code>showReason</code>, says why. */
    protected DownloadAllowedState downloadsAllowed(boolean showReason) {
        DownloadAllowedState state = hasNetworkConnection() ? deviceUsable() : DownloadAllowedState.DEVICE_NOT_READY;
        if (DownloadAllowedState.YES != state && showReason) {
            AppUtils.showToastFromFrontmost(notAllowedMessage());
        }
        return state;
    }

    protected String notAllowedMessage() {
        return getString(R.string.dwnldlist_web_notallowed);
    }

    public boolean hasNetworkConnection() {
        return PWConnectionHelper.isNetworkAvailable();
    }

    protected boolean isConnected() {
        BaseDownloader downloader = BaseDownloader.getInstance();
        // the network itself, not hasNetworkConnection(): the device tabs answer that from here
        return (downloader != null) && downloader.isConnected(PWConnectionHelper.isNetworkAvailable());
    }

    protected boolean hasActiveConnection() {
        return isConnected();
    }

    protected boolean makeConnection() {
        BaseDownloader downloader = BaseDownloader.getInstance();
        return (downloader != null) && downloader.connect();
    }

    protected boolean attemptingConnection() {
        return attemptingConnection;
    }

    protected void setAttemptingConnection(boolean attempting) {
        attemptingConnection = attempting;
    }

    public void resetAttemptingConnection() {
        setAttemptingConnection(false);
    }

    protected void deviceCleanup() {
    }

    protected void disconnect(String reason) {
        CLogger.logAtPriority(getClassname(), Log.VERBOSE, "disconnect -- nothing to disconnect for: " + reason);
    }

    protected int getMaxDownloads() {
        return getPoolSize();
    }

    protected int getMaxPoolSize() {
        return 3;
    }

    protected int getPoolSize() {
        return getMaxPoolSize();
    }

    protected String getDownloadErrorMessage() {
        return downloadErrorMessage;
    }

    protected void setDownloadErrorMessage(String message) {
        downloadErrorMessage = message;
    }

    //endregion

    //region state shown by the host

    @Override
    public void notifyVisibilityChanging(boolean isVisible) {
        visible = isVisible;
        if (visible) refreshState();
    }

    @Override
    public void setEventBusUsable(boolean state) {
        eventBusUsable = state;
    }

    public void setActive(boolean isActive) {
        active = isActive;
        if (!active) deviceCleanup();
    }

    public boolean displayActiveAppearanceForList() {
        return rowsEnabled;
    }

    public void setRowsEnabled(boolean enable) {
        rowsEnabled = enable;
        if (adapter != null) adapter.setEnabled(enable);
        refreshRows();
    }

    public void setAllEnabled(boolean enable) {
        setRowsEnabled(enable);
        setDownloadEnabled(enable);
    }

    public void setDownloadEnabled(boolean enable) {
        updateButtonState(currentButtonState(), enable);
    }

    public void refreshStatus() {
        refreshRows();
    }

    /** Tells the host how its Download button should look now. */
    public void refreshState() {
        updateButtonState(currentButtonState(), !rows.isEmpty());
    }

    private DownloadAllButtonState currentButtonState() {
        return hasPendingDownloads() ? DownloadAllButtonState.STOP_ALL : DownloadAllButtonState.DOWNLOAD_ALL;
    }

    public void updateButtonState(DownloadAllButtonState state, boolean enabled) {
        Activity activity = getActivity();
        if (!(activity instanceof DownloadListActivity) || !((DownloadListActivity) activity).supportsDownloadButton()) {
            return;
        }
        if (!eventBusUsable) return;
        UpdateDownloadAllButton update = new UpdateDownloadAllButton(TAG + ".updateButtonState", state);
        update.setEnabled(enabled);
        BusHelper.post(update);
    }

    //endregion
}
