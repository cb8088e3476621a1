/*
 * Hosts one download list fragment, picked by the downloader's saved tab, under a single tag, with
 * a Download button under it. loadLayout lays out the screen, adds the fragment and binds the
 * button; setupHook then asks the downloader to rebuild, and the DownloaderDownloadsRebuilt event
 * is what fills the list. Between onStart and onStop the activity listens on the event bus and
 * passes each event on to the list fragment. The button's last reported state, sent by the
 * fragment, decides whether a tap starts or stops the downloads and whether waiting and restart
 * events act.
 */
package com.evledor.offshore.dwnld;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evledor.interop.GribManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.offshore.R;
import com.evledor.offshore.email.ImportAttachmentData;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.DownloadErrorDialogEvent;
import com.evledor.offshore.eventbus.DownloadTransition;
import com.evledor.offshore.eventbus.DownloaderDownloadsRebuilt;
import com.evledor.offshore.eventbus.GMNDeviceReady;
import com.evledor.offshore.eventbus.IridiumGoReady;
import com.evledor.offshore.eventbus.NetworkConnectionChanged;
import com.evledor.offshore.eventbus.NextDownload;
import com.evledor.offshore.eventbus.OpenGrib;
import com.evledor.offshore.eventbus.OpenGribList;
import com.evledor.offshore.eventbus.OpenWeatherRoute;
import com.evledor.offshore.eventbus.PropertyStringUpdate;
import com.evledor.offshore.eventbus.PropertyUpdate;
import com.evledor.offshore.eventbus.RestartDownloads;
import com.evledor.offshore.eventbus.UpdateConnection;
import com.evledor.offshore.eventbus.UpdateDownloadAllButton;
import com.evledor.offshore.eventbus.UpdateDownloadProgress;
import com.evledor.offshore.eventbus.UpdateDownloadState;
import com.evledor.offshore.eventbus.UpdateDownloadWebRow;
import com.evledor.offshore.eventbus.UpdateWaiting;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.Downloader;
import com.evledor.task.TaskResult;
import com.evledor.util.ShowDownloadErrorDialog;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The download list screen: the list of downloads for the chosen method, with a Download button
 * that starts (or stops) them all. {@link com.evledor.offshore.menu.DownloadMethodActivity} opens it; DownloadListTabActivity
 * is its older tabbed form and overrides its hooks.
 */
public class DownloadListActivity extends PWFragmentActivityBase
        implements DownloadWebFragment.DownloadActivityListener, DownloadWebFragment.DownloadContract,
        DownloadEmailFragment.EmailHelpListener, com.evledor.task.TaskCallback {
    private static final String TAG = "DownloadListActivity";
    /**
     * Every lookup of the list fragment goes through this one tag, so at most one list is found
     * and driven at a time.
     */
    private static final String TAG_LIST_FRAGMENT = "downloadListFragTag";
    // the downloader answers rebuilds asked for under this name
    private static final String REBUILD_REQUESTOR = "DLTA.rebuildDownloadList";

    /**
     * Bound to the main looper, so work posted through getHandler runs on the UI thread whatever
     * thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Button downloadAllButton;
    /**
     * Updated only from UpdateDownloadAllButton events. It starts as DOWNLOAD_ALL, so the first
     * tap starts the checked rows before any event has arrived.
     */
    private DownloadAllButtonState buttonState = DownloadAllButtonState.DOWNLOAD_ALL;
    private boolean onceSetupDone;
    /**
     * Holds the tag the last started fragment reported; it is only stored and logged here.
     */
    private String startedFragment;

    /** Called by the uncaught-exception handler: stops the downloads before the app goes down. */
    public static void onUncaughtException() {
        // Static, so the exception handler can call it without an activity; with no downloader
        // instance there is nothing to cancel.
        BaseDownloader downloader = BaseDownloader.getInstance();
        if (downloader != null) {
            downloader.cancelAllDownloads();
        }
    }

    //region layout hooks (overridden by the tabbed screen)

    @Override
    protected void loadLayout() {
        // The button field is cleared before it is bound, so a reload never keeps a button from an
        // earlier layout. If the new layout lacks the button, the field stays null and the event
        // handlers skip it.
        setContentLayout();
        clearViews();
        bindViews();
    }

    @Override
    protected void setupHook() {
        initViewsAndState();
        onceSetupDone = true;
    }

    protected void setContentLayout() {
        setContentView(R.layout.activity_downloadlist);
        FragmentManager fm = getSupportFragmentManager();
        // After re-creation the fragment manager has already restored the list under this tag, so
        // a second copy is not added. commitNow makes the fragment findable at once by the lookups
        // that follow.
        if (fm.findFragmentByTag(TAG_LIST_FRAGMENT) == null) {
            // the list of the method chosen in DownloadMethodActivity
            Fragment list = TabPagerAdapter.create(BaseDownloader.readDownloaderTab());
            fm.beginTransaction().replace(R.id.dwnldlist_fragment, list, TAG_LIST_FRAGMENT).commitNow();
        }
    }

    protected void clearViews() {
        downloadAllButton = null;
    }

    protected void bindViews() {
        downloadAllButton = (Button) findViewById(R.id.o_dwnldlist_dwnldallbutton);
        if (downloadAllButton != null) {
            downloadAllButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { DownloadListActivity.this.onClick(v); }
            });
        }
    }

    /**
     * Rebuilds the downloads from the chosen options; the downloader then makes its items and the
     * list shows them (DownloaderDownloadsRebuilt).
     */
    protected void initViewsAndState() {
        Downloader downloader = Downloader.getInstance();
        if (downloader != null) {
            downloader.rebuildNow(REBUILD_REQUESTOR);
            downloader.startRebuild(null, REBUILD_REQUESTOR);
        }
        // The button state is refreshed from the rows already present; the rebuilt rows arrive
        // later through DownloaderDownloadsRebuilt.
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.refreshState();
    }

    protected boolean isTitleEnabled() {
        return true;
    }

    public String getScreenTitle() {
        return getString(R.string.dwnldlist_title);
    }

    protected boolean isHomeEnabled() {
        return true;
    }

    public Handler getHandler() {
        return handler;
    }

    protected boolean isOnceSetupDone() {
        return onceSetupDone;
    }

    protected boolean hasResultData(Intent intent) {
        // False for a null intent, for missing extras and for an empty extras bundle, so only an
        // intent that carries at least one extra counts as result data.
        return (intent != null) && (intent.getExtras() != null) && !intent.getExtras().isEmpty();
    }

    protected void onEmailHelpResult() {
    }

    //endregion

    @Override
    protected void onStart() {
        super.onStart();
        BusHelper.register(this);
        Downloader.getInstance().start();    /* polls the device while the list shows, as the tabbed list does */
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop means no bus event reaches the activity once it has
        // stopped.
        BusHelper.unregister(this);
        super.onStop();
    }

    private DownloadWebFragment getListFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_LIST_FRAGMENT);
        // Null when no fragment is under the tag or when it is another kind, such as the e-mail
        // list. This is why every handler checks for null before using it.
        return (fragment instanceof DownloadWebFragment) ? (DownloadWebFragment) fragment : null;
    }

    @Override
    public void onFragmentStarted(String tag) {
        startedFragment = tag;
        CLogger.logAtPriority(TAG, Log.DEBUG, "onFragmentStarted -- " + tag);
    }

    @Override
    public boolean supportsDownloadButton() {
        return true;
    }

    /** The Download button: downloads every checked row, or stops them while they run; on the e-mail list it sends the request. */
    @Override
    public void onClick(View v) {
        // On the e-mail list the tap sends the e-mail. The web list lookup below then finds
        // nothing and returns.
        Fragment list = getSupportFragmentManager().findFragmentByTag(TAG_LIST_FRAGMENT);
        if (list instanceof DownloadEmailFragment) ((DownloadEmailFragment) list).sendEmail();
        DownloadWebFragment fragment = getListFragment();
        if (fragment == null) return;
        // Stops only when the button shows STOP_ALL. Any other state, WAITING included, passes
        // true, so a tap while waiting queues the checked rows again.
        fragment.setDownloadAll(DownloadAllButtonState.STOP_ALL != buttonState);
    }

    public void onSendViaSMTPTaskComplete(TaskResult result) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.refreshState();
        // the e-mail list's send: its outcome is shown, and the help follows a transfer (as the tabbed screen's handleSendResult)
        org.json.JSONObject data = (result != null && result.hasData()) ? result.getData() : new org.json.JSONObject();
        com.evledor.mobile.android.util.AppUtils.showMessage(null, data.optString("smtp_message", DownloadEmailFragment.SMTP_XFER_FAILED));
        if (data.optBoolean("smtp_success")) showEmailHelp();
    }

    public void onErrorDialogDismissed() {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.refreshStatus();
    }

    //region events

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(UpdateDownloadAllButton event) {
        // The state is kept even when no button is bound, so taps and waiting events still follow
        // it.
        buttonState = event.getButtonState();
        if (downloadAllButton == null) return;
        downloadAllButton.setText(event.getTitle());
        downloadAllButton.setEnabled(event.isEnabled());
        // GONE rather than INVISIBLE, so a hidden button also gives up its space in the layout.
        downloadAllButton.setVisibility(event.isVisible() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(UpdateDownloadWebRow event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.updateRow(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(UpdateDownloadProgress event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.updateProgress(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(UpdateDownloadState event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.refreshStatus();
    }

    /**
     * BACKGROUND delivery leaves the main thread when the event is posted from it.
     * handleNextDownload then frees the slot at once instead of queuing that behind the worker
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(NextDownload event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.handleNextDownload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(DownloaderDownloadsRebuilt event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.rebuildList();
        // The two checks are independent: a web list rebuilds its rows, and an e-mail list
        // rebuilds its adapter, with this activity as its listener.
        Fragment list = getSupportFragmentManager().findFragmentByTag(TAG_LIST_FRAGMENT);
        if (list instanceof DownloadEmailFragment) ((DownloadEmailFragment) list).rebuildAdapter(TAG, this);
    }

    /**
     * A saved GRIB file is opened in the GRIB library, so the map can show it; as on the tabbed
     * list, the first one discards the sample GRIBs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(OpenGrib event) {
        ImportAttachmentData.discardSampleGribs();
        // A null return from openGrib counts as failure; it is only logged, and nothing is shown
        // to the user.
        if (GribManager.instance().openGrib(event.getFilename()) == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "OpenGrib -- could not open: " + event.getFilename());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(OpenGribList event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.refreshStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(OpenWeatherRoute event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.refreshStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(DownloadTransition event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.refreshState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PropertyUpdate event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.refreshStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PropertyStringUpdate event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.refreshStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(NetworkConnectionChanged event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.refreshStatus();
    }

    /** The restart timer ran out: the waiting downloads go on. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(RestartDownloads event) {
        DownloadWebFragment fragment = getListFragment();
        // Acts only when the event asks for a restart and the button still shows WAITING. A
        // restart that comes after the user has stopped, or after the state has moved on, is
        // ignored.
        if (fragment != null && event.restartDownloads() && DownloadAllButtonState.WAITING == buttonState) {
            fragment.handleWaitingOver();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(IridiumGoReady event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.refreshState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(GMNDeviceReady event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.refreshState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(UpdateConnection event) {
        DownloadWebFragment fragment = getListFragment();
        if (fragment != null) fragment.updateConnection(event);
    }

    /** While waiting to restart, the button counts the seconds down. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(UpdateWaiting event) {
        if (DownloadAllButtonState.WAITING != buttonState || downloadAllButton == null) return;
        // For example, with 7 seconds left the button reads the WAITING title followed by "(07s)".
        // Locale.US keeps the digits ASCII on any device locale, and values above 99 show three
        // digits.
        downloadAllButton.setText(String.format(Locale.US, "%s (%02ds)", buttonState.getTitle(), event.getTimeLeft()));
    }

    /** A download failed: its title, message and footer are shown in the error dialog. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(DownloadErrorDialogEvent event) {
        // The dialog tag includes the event id, so error dialogs for different downloads are kept
        // apart in the fragment manager.
        ShowDownloadErrorDialog.newInstance(event.errorTitle(), event.errorMessage(), event.errorFooter())
                .show(getSupportFragmentManager(), "download-error-" + event.getId());
    }

    //endregion

    //region the e-mail method: its list (DownloadEmailFragment) stands where the web list does

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume the e-mail list is allowed to post bus events again and is told it is
        // visible. A web list gets neither call here.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_LIST_FRAGMENT);
        if (fragment instanceof DownloadEmailFragment) {
            ((DownloadEmailFragment) fragment).setEventBusUsable(true);
            ((DownloadEmailFragment) fragment).notifyVisibilityChanging(true);
        }
    }

    @Override
    public boolean hasEmailPassword() {
        // TextUtils.isEmpty is true for both null and "", so a missing credential and an empty one
        // count alike. The server and username checks below follow the same rule.
        return !android.text.TextUtils.isEmpty(com.evledor.offshore.ported.ServerCredentials.getInstance().getValidatedPassword());
    }

    @Override
    public boolean hasEmailServer() {
        return !android.text.TextUtils.isEmpty(com.evledor.offshore.ported.ServerCredentials.getServerName());
    }

    @Override
    public boolean hasEmailUsername() {
        return !android.text.TextUtils.isEmpty(com.evledor.offshore.ported.ServerCredentials.getInstance().getValidatedUsername());
    }

    /** The e-mail help, as the tabbed screen opens it. */
    @Override
    public void showEmailHelp() {
        startActivityForResult(new Intent(this, com.evledor.offshore.email.EmailInstructions.class), 1033);
    }

    //endregion
}
