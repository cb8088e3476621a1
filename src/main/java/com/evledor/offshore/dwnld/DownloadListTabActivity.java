/*
 * Runs the tabbed downloads screen: a ViewPager of download fragments tied to a TabLayout, a
 * shared download-all button, and status panels for Iridium and for the shared optimizer/satfi
 * connection. The singleton Downloader is started in onStart and onResume and stopped in onPause,
 * and the activity is on the event bus from onStart to onStop, so bus events reach it only in that
 * window. Background-mode handlers open GRIB files and import routes and downloads; main-ordered
 * handlers pass progress, state and row updates to the selected web fragment. Button state lives
 * in mDAState, which clicks, bus events and a static restart timer change. Shared-panel status
 * text goes through a bounded queue and is shown at most one message per delay period.
 */
package com.evledor.offshore.dwnld;

import com.evledor.util.ViewHelper;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.util.AppUtils;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evledor.interop.GribManager;
import com.evledor.mobile.android.menu.ContractMenuFragment;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.account.AccountSelectionActivity;
import app.flakey.RestartTimer;
import com.evledor.offshore.email.EmailInstructions;
import com.evledor.offshore.email.ImportAttachmentData;
import com.evledor.offshore.eventbus.DownloadTransition;
import com.evledor.offshore.eventbus.DownloaderDownloadsRebuilt;
import com.evledor.offshore.eventbus.EBBase;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.GMNDeviceReady;
import com.evledor.offshore.eventbus.ImportDownload;
import com.evledor.offshore.eventbus.IridiumGoReady;
import com.evledor.offshore.eventbus.NetworkConnectionChanged;
import com.evledor.offshore.eventbus.NextDownload;
import com.evledor.offshore.eventbus.OpenGrib;
import com.evledor.offshore.eventbus.OpenGribList;
import com.evledor.offshore.eventbus.OpenWeatherRoute;
import com.evledor.offshore.eventbus.PollRouter;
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
import com.evledor.offshore.ported.DownloadItem;
import com.evledor.offshore.ported.PollTimer;
import com.evledor.offshore.ported.PortedStateHelper;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.offshore.ported.WeatherRouteImporter;
import com.evledor.offshore.task.CleanupTask;
import com.evledor.offshore.task.PollRouterTask;
import com.evledor.offshore.task.TaskResult;
import com.evledor.offshore.utils.DeviceUtils;
import com.evledor.offshore.utils.FileNameUtils;
import com.evledor.offshore.utils.TaggedRunnable;
import com.evledor.util.PWConnectionHelper;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Tabbed list of downloads (satfi, optimizer, iridium, web and email).
 */
public class DownloadListTabActivity extends DownloadListActivity implements DownloadEmailFragment.EmailHelpListener,
                                                                             DownloadWebFragment.DownloadActivityListener,
                                                                             View.OnClickListener
{
    /**
     * Held by handleDownloadAllButton so that mDAState and the web fragment's button, row and tab
     * updates change together when two callers race.
     */
    private static final Object buttonLock = new Object();
    /**
     * Taken both in openGrib and in openGribFile. Java monitors are reentrant, so the nested entry
     * from openGrib does not block itself.
     */
    private static final Object gribLock = new Object();
    private static final Object gribListLock = new Object();
    private static final Object transitionLock = new Object();
    /**
     * In seconds; RestartTimer.startTimer is given it in milliseconds.
     */
    private static final int DIALUP_NETWORK_RESTART_PERIOD = 30; 
    /*----------------------Static Members and Fields---------------------*/
    private static final String TAG = "DwnldListActy";
    private static final String EVENT_TAG = "DwnldListActy.EventBus";
    /**
     * Bundle key for mFirstRun. onSaveInstanceState writes it, and onCreate and
     * onRestoreInstanceState read it back from a real saved state or from an intent's 'bundle'
     * extra.
     */
    private static final String STATE_FIRST_RUN = "com.evledor.offshore.menu.STATE_FIRST_RUN";
    /**
     * Request code that PermissionRequestClickListener passes to
     * ActivityCompat.requestPermissions. onRequestPermissionsResult rechecks the location only
     * when a grant arrives with this code.
     */
    private static final int OFFSHORE_PERMISSIONS_REQUEST_FINE_LOCATION = 4750;
    private static String finePermission = "android.permission.ACCESS_FINE_LOCATION";
    /**
     * updateDownloadAllButton compares each event's icon resource id with this value to decide
     * whether the icon is drawn or the drawables are cleared.
     */
    private static int previousResId = -1;          
    /**
     * Background alpha for the enabled download-all button. The disabled alpha below is a third of
     * it: 255 / 3 = 85 with integer division.
     */
    private static int enabledAlpha = 255;
    private static int disabledAlpha = enabledAlpha / 3;
    /**
     * Tab keys. They are compared with BaseDownloader.getTab() and GMNDeviceReady.deviceName().
     * OPTIMIZER, SATFI and XGATE decide which connection-status property may reach the shared
     * panel.
     */
    public static final String IRIDIUM = "iridium";
    public static final String SATFI = "satfi";
    public static final String OPTIMIZER = "optimizer";
    public static final String WEB = "web";
    public static final String EMAIL = "email";
    public static final String XGATE = "xgate";
    public static final String XGATE_EMAIL = "xgate_email";
    /**
     * Static, so every instance of the activity shares one timer. isRestartTimerRunning treats a
     * non-null value as running.
     */
    private static RestartTimer restartTimer = null;
    /**
     * Process-wide flag. openGribFile sets it on its first run so the sample GRIBs are discarded
     * only once.
     */
    private static boolean attachmentImported = false;
    
    /*------------------Instance Fields------------------*/
    private String mWifiName;
    private TextView mWifiNameView;
    private TextView mWifiBadgeView;
    /**
     * Set by updateWifiName. It is true only when a wifi name was read, the name view exists, and
     * neither cellular nor VPN is connected. While it is true, checkLocationPermission and
     * onRequestPermissionsResult do not show the location rationale.
     */
    private boolean mWifiNameUnavailable;
    private Button mButtonDownloadAll;
    /**
     * Current download-all button state. onClick, RestartDownloads and UpdateWaiting branch on it,
     * and updateDownloadAllButton overwrites it from each event it accepts.
     */
    private DownloadAllButtonState mDAState;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private TabPagerAdapter mPagerAdapter;
    /**
     * Tracks the Iridium panel's visibility. setSharedLayoutVisible reads it to choose between
     * GONE and INVISIBLE when hiding the shared panel.
     */
    private boolean mIridiumLayoutVisible;
    private ConstraintLayout mIridiumLayout;
    protected TextView mIridiumSignalStrength;
    protected TextView mIridiumStatus;    
    private TextView mIridiumStatusRaw;    
    private ConstraintLayout mSharedLayout;
    protected TextView mSharedStatus;    
    private LinearLayout mDownloadHintLayout;
    /**
     * Last event applied by updateDownloadAllButton. An equal event that follows it is ignored.
     */
    private UpdateDownloadAllButton mLastButtonEvent;
    /**
     * Uptime in milliseconds of the last status offered to mStatusQueue. Together with
     * mStatusDelay (3000 ms) it spaces out shared-status updates.
     */
    private long mLastStatusTime;
    private long mStatusDelay = 3000L;
    /**
     * Holds at most 10 pending status strings. updateGmnStatus uses offer, so a message arriving
     * while ten are waiting is logged and dropped instead of blocking the main thread.
     */
    private LinkedBlockingQueue<String> mStatusQueue = new LinkedBlockingQueue<>(10);
    /**
     * Cleared by startAccountSelection and never set again. hasEmailServer and hasEmailUsername
     * show their error messages only while it is still true.
     */
    private boolean mShowErrorDialogs = true;
    /**
     * Volatile, so the last progress event, the poll task and the last state event are visible to
     * handlers running on other bus threads. All three are read and written without a lock.
     */
    private volatile UpdateDownloadProgress mLastProgressEvent = null;
    private volatile PollRouterTask mPollRouterTask = null;
    private volatile UpdateDownloadState mLastStateEvent = null;
    /**
     * Written only by setEventBusUsable. postEvent drops events while it is false.
     */
    private volatile boolean mEventBusUsable = false;
    /**
     * True until onResume posts the first-run task. It is saved and restored through
     * STATE_FIRST_RUN, so a recreated activity does not repeat the task.
     */
    private boolean mFirstRun = true;
    /**
     * Set by openGribFile when GribManager.openGrib returns non-null, and reset in clearViews.
     */
    private boolean mGribOpened = false;
    /**
     * Starts true and is cleared by showLocationRationale. Nothing sets it back, so the rationale
     * snackbar appears at most once per activity instance.
     */
    private boolean mLocationPromptAllowed = true;
    
    private boolean isEventBusUsable() { return mEventBusUsable; }
    /**
     * Drops pending shared-status messages. onPageSelected calls it when switching to a shared
     * tab, so queued text from the previous tab is not shown later.
     */
    private void clearStatusQueue() {if (mStatusQueue != null) mStatusQueue.clear();}

    /**
     * CleanupTask is queued through OffshoreApp.addTask with a null second argument. finish() runs
     * this before the activity closes.
     */
    private void runCleanupTask() {
        OffshoreApp.addTask(new CleanupTask(), null);
    }

    protected Bundle buildSavedState() {
        Bundle state = new Bundle();
        onSaveInstanceState(state); 
        return state;
    }
    
    /*--------------Supers----------------*/
    @Override protected void initViewsAndState() {
        // Called from onStart after bus registration and after the downloader has started. The
        // username and server checks run first and may open account selection. The initial button
        // state is then posted on the bus, and it reaches this activity's own
        // UpdateDownloadAllButton handler because registration has already happened.
        hasEmailUsername();
        hasEmailServer();
        updateDownloadButtonState();
    }

    /**
     * Queues the cleanup task before super.finish, so it is submitted on every finish call,
     * whether from the user or from code.
     */
    @Override public void finish() {
        runCleanupTask();
        super.finish();
    }
    
    /**
     * Gives every tab the disabled background, white text and disabled indicator colour through
     * TabStyler, then invalidates the layout so the change is drawn. It is used when the button
     * reaches COMPLETE.
     */
    private void styleTabIndicator() {
        int backColour = ViewHelper.getColor(this, R.color.dwnldlist_tabindicator_disabled);
        int textColour = ViewHelper.getColor(this, R.color.white);
        Context context = mTabLayout.getContext();
        Drawable back = ViewHelper.getDrawable(context, R.drawable.downloadlist_tab_background_disabled);
            
        TabStyler.style(mTabLayout, back, textColour, backColour, backColour);
        
        //update current views
        mTabLayout.invalidate();
    }
    
    /**
     * Handles the result from EmailInstructions, which showEmailHelp starts with request code
     * 1033. Any other code, including 1034 from account selection, goes to the default branch and
     * is only logged.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        /* intent will be null for 'back' btn; handle it */
        if (intent == null) {
            // A missing Intent is replaced with an empty one so hasResultData never gets null.
            // Back produces RESULT_CANCELED with no Intent, so only other result codes are logged
            // as errors.
            intent = new Intent();
            if (resultCode != Activity.RESULT_CANCELED) {    
                CLogger.error(TAG, "onActivityResult -- data (Intent) was null! Did child activity crash, or exit abnormally?");
            }
        }

        switch(requestCode) {                   
            case 1033:  
                switch(resultCode) {
                    case Activity.RESULT_OK:
                        // The email-help callback runs only for RESULT_OK with result data. A
                        // cancelled result does nothing.
                        if (hasResultData(intent)) {
                            onEmailHelpResult();
                        }
                        break;
                        
                    case Activity.RESULT_CANCELED:
                        break;
                }
                break;
                
            default:
                CLogger.infoWithTag(TAG, "onActivityResult -- unknown requestCode value: " + requestCode + " -- passed to <super>");
                break;
        }
    }

    /**
     * Handles only the download-all button. When nothing is downloading, or the button shows
     * STOP_ALL, the click acts on mDAState. Otherwise an active download sends the email request
     * instead.
     */
    @Override public void onClick(View vw) {
        if (vw == null) return;
        
        try {
            int id = vw.getId();
            switch (id) {
                case R.id.o_dwnldlist_dwnldallbutton:
                    // Example: with downloads pending and mDAState DOWNLOAD_ALL, the first branch
                    // is skipped and requestEmailDownload runs. With the same downloads and
                    // STOP_ALL, the first branch runs and the button goes back to DOWNLOAD_ALL.
                    boolean downloading = isDownloading();
                    if (!downloading || DownloadAllButtonState.STOP_ALL == mDAState) {
                        long now = System.currentTimeMillis() / 1000;
                        switch (mDAState) {

                            case DOWNLOAD_ALL:      
                                // An enable flag of false maps to STOP_ALL. Starting 'download
                                // all' therefore disables the tabs, the download control and the
                                // rows while the button offers to stop.
                                handleDownloadAllButton(false, null);
                                break;
                                
                            case WAITING:
                                // Leaving WAITING by hand stops the shared restart timer and
                                // clears it before the button returns to DOWNLOAD_ALL with the
                                // controls enabled.
                                stopRestartTimer(); 
                                handleDownloadAllButton(true, null);
                                break;
                                
                            case STOP_ALL:
                                handleDownloadAllButton(true, null);
                                break;
                                
                            case UNAVAILABLE:
                            case COMPLETE:
                                //do nothing
                                break;
                                
                            default:
                                CLogger.logAtPriority(TAG, Log.WARN, "onClick -- unexpected download button state: " + mDAState);
                        }
                    }
                    else {
                        if (downloading) requestEmailDownload();
                    }
                    break;

                default:
                    CLogger.infoWithTag(TAG, "onClick -- unknown button with id: " + id);
            }
        }
        
        catch(Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in onClick", ex);
        }
    }
    
    /**
     * An intent extra named 'bundle' is used as the saved state only on a fresh start. A real
     * saved state takes precedence.
     */
    @Override public void onCreate(Bundle savedState) {
        /* if we were passed an 'Intent.putExtra'-bundle, use that;
         * otherwise we're dealing with a normal savedInstanceState.
         */
        if (getIntent().hasExtra("bundle") && savedState == null) {
            savedState = getIntent().getExtras().getBundle("bundle");
        }
        
        /* restore state - if present */
        if (savedState != null) {
            // getBoolean defaults to false, so a bundle without STATE_FIRST_RUN turns the
            // first-run work off.
            mFirstRun = savedState.getBoolean(STATE_FIRST_RUN);
            CLogger.infoWithTag(TAG, "onCreate -- restored mFirstRun: " + mFirstRun);
        }

        // Runs before super.onCreate and initActivity, so the downloader is already started when
        // the base class creation steps run.
        BaseDownloader.startup();
        super.onCreate(savedState);
        
        initActivity();

        if (AppUtils.isDebugEnabled()) {
            SettingsManager.dumpAllSettings(TAG + ".onCreate");
        }

        //set result to not-changed ...
        setResult(RESULT_CANCELED);
    }

    /**
     * Applies the button event. When the new state is COMPLETE it also disables every tab and
     * gives the tabs the disabled style, so no other downloader page can be chosen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(UpdateDownloadAllButton event) {
        updateDownloadAllButton(event);
        
        if (DownloadAllButtonState.COMPLETE == event.getButtonState()) {
            setAllTabsEnabled(false);
            styleTabIndicator();
        }
    }
    
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CLogger.infoWithTag(TAG, "New intent with flags " + intent.getFlags());
    }
    
    /**
     *   turn off any activity-specific flags for background
     */
    @Override protected void onPause() {
        // Stops the poll timer and the downloader before super.onPause; onStart and onResume start
        // the downloader again. It then clears keep-screen-on, resets the wifi fields so the name
        // is read again on resume, unregisters the ported state helper and stops the restart
        // timer.
        Downloader downloader = Downloader.getInstance();
        
        PollTimer.stopTimer();
        downloader.stop();
        
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        resetWifiState();

        PortedStateHelper.unregister();
        stopRestartTimer();
    }
    
    /**
     * 
     * @param requestCode int code denoting the request
     * @param permissions the list of permissions
     * @param grantResults corresponding list of permission results
     */
    @Override public void onRequestPermissionsResult(int requestCode, 
                                                     @NonNull String[] permissions,     //the permissions required
                                                     @NonNull int[] grantResults)       //whether or not they were granted 
    {
        // An empty grantResults counts as denied. A grant for this request code re-reads the wifi
        // name. Otherwise the rationale is shown again, unless it was already shown or
        // mWifiNameUnavailable is set.
        boolean permissionsGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        
        if (permissionsGranted && requestCode == OFFSHORE_PERMISSIONS_REQUEST_FINE_LOCATION) {
            checkLocationPermission();
        }
        else if (mLocationPromptAllowed && !mWifiNameUnavailable) {
            showLocationRationale();
        }
    }
    
    
    /**
     * Restores mFirstRun again after super. onCreate has already read it from the same bundle, so
     * both paths agree.
     */
    @Override public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        if (savedState != null) {
            mFirstRun = savedState.getBoolean(STATE_FIRST_RUN);
            CLogger.infoWithTag(TAG, "onRestoreInstanceState -- restored STATE_FIRST_RUN: " + mFirstRun);
        }
    }
    
    @Override public void onResume() {
        super.onResume();
        
        // Starts the downloader and rebuilds the list first, so the list is current before the
        // saved tab is reselected and the fragments are told which one is active.
        Downloader dl = Downloader.getInstance();
        dl.start();    /* ensure the downloader knows GUI is back */
        rebuildDownloads();
        
        // Keeps the display awake while the downloads screen is in the foreground. onPause clears
        // the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                       
        // restoreTabIndex may select a tab. notifyActiveFragment then marks only the selected
        // fragment as active.
        restoreTabIndex();
        notifyActiveFragment();
        
        checkLocationPermission();
        
        // Paired with unregister in onPause.
        PortedStateHelper.register();
        PWConnectionHelper.refreshConnected();
        
        // The first-run task calls runFirstRun on the selected web fragment. It renames the thread
        // to T-firstRun while it runs and restores the old name afterwards. Exceptions go to
        // SentryLogger, and the name is still restored because the catch does not rethrow.
        if (mFirstRun) {    
            Runnable task = new Runnable() {    //create the task
                private static final String TASK_TAG = "T-firstRun"; 
                public void run() {
                    final String previousName = Thread.currentThread().getName();
                    try {
                        Thread.currentThread().setName(TASK_TAG);
                        DownloadWebFragment frag = getWebFragment();
                        if (frag != null) frag.runFirstRun();
                    }
                    catch(Exception ex) {
                        SentryLogger.errorWithThrowable(TAG, "Problem in " + TASK_TAG, ex);
                    }
                    Thread.currentThread().setName(previousName);
                }
            };
            
            Handler handler = getHandler();
            if (handler != null) {
                try {
                    // Posted with zero delay, so it runs on a later loop turn after onResume
                    // returns. mFirstRun is cleared only when the task is posted. If the once-only
                    // setup is already done, the flag stays true and the check repeats on the next
                    // resume.
                    if ((!isOnceSetupDone())) {
                       handler.postDelayed(task, 0);
                       mFirstRun = false; 
                    }
                    buildSavedState();
                }
                catch(Exception ex) {
                    SentryLogger.errorWithThrowable(TAG, "problem in MenuActivity.onResume", ex);
                }
            }
            else {
                CLogger.error(TAG, "Unable to Once only setup -- handler was null! Task not run.");
            }
        }
    }

    /**
     * Writes mFirstRun before super, so the flag goes into the same bundle the base class saves.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        if (state != null) {
            state.putBoolean(STATE_FIRST_RUN, mFirstRun);
        }
        super.onSaveInstanceState(state);
    }

    /**
     * Registers with the bus before starting the downloader and initialising the views. Events
     * posted from initViewsAndState, such as the initial button state, are therefore received.
     */
    @Override public void onStart() {
        super.onStart();
    
        registerWithEventBus();    
        
        Downloader dl = Downloader.getInstance();
        dl.start();  /* ensure the downloader knows GUI is back */

        initViewsAndState();
    }
    
    /**
     * Pairs with registerWithEventBus in onStart. setEventBusUsable(false) runs first, so the
     * fragments stop using the bus before this activity leaves it.
     */
    @Override public void onStop() {
        unregisterFromEventBus();
        super.onStop();
    }
    
    /*---------------Screen Layout & Display----------------*/
    @Override protected void setContentLayout() {
        setContentView(R.layout.activity_downloadtabs);
    }

    /**
     * Drops the view references and resets the button and GRIB state. mDAState becomes INVALID, so
     * onClick only logs a warning until a button event sets a real state.
     */
    @Override protected void clearViews() {
        resetWifiState();
        mButtonDownloadAll = null;
        mDAState = DownloadAllButtonState.INVALID;
        mViewPager = null;
        mPagerAdapter = null;
        mTabLayout = null;
        mIridiumLayout = null;
        mIridiumSignalStrength = null;
        mIridiumStatus = null;
        mIridiumStatusRaw = null;
        mIridiumLayoutVisible = false;
        mSharedLayout = null;
        mSharedStatus = null;
        mDownloadHintLayout = null;
        mGribOpened = false;
        super.clearViews();
    }
    
    @Override protected void bindViews() {
        super.bindViews();
        
        /* update the wifi name */
        mWifiNameView = (TextView) findViewById(R.id.o_dwnldlist_sharedwifistatus);
        mWifiBadgeView = (TextView) findViewById(R.id.o_dwnldlist_sharedwifistatus_badge);
        // The wifi badge starts hidden. NetworkConnectionChanged shows it for ten seconds after a
        // change.
        mWifiBadgeView.setVisibility(View.GONE);
        
        /* get the download-all button */
        mButtonDownloadAll = (Button) findViewById(R.id.o_dwnldlist_dwnldallbutton);
        // The button may be absent from the layout, so the listener is attached only when the
        // button is found.
        if (mButtonDownloadAll != null) {
            mButtonDownloadAll.setOnClickListener(this);
        }
        
        /* pager + tab */
        mViewPager = (ViewPager) findViewById(R.id.o_dwnldlist_pager);
        // restoreTabIndex and saveTabSelection rely on this adapter's getTabIndex and getTabKey to
        // map between stored keys and page positions.
        mPagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager());
        
        mViewPager.setAdapter(mPagerAdapter);
        // With fewer than two pages there is no other page to select, so the listener that
        // reconfigures the panels on selection is not attached.
        if (mPagerAdapter != null && mPagerAdapter.getCount() >= 2) {
            mViewPager.addOnPageChangeListener(mPageChangeListener);
        }

        mTabLayout = (TabLayout) findViewById(R.id.o_dwnldlist_tabs);
        // Without a TabLayout the method stops here and leaves the status views and hint unbound.
        // Later helpers then see null and skip their updates.
        if (mTabLayout == null) {
            CLogger.error(TAG, "setup -- can't find the tabLayout. Exiting!");
            return;
        }
        // Links tab selection and pager position so that tapping a tab and swiping a page stay in
        // step.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);  /* spread the tabs */
        
        mIridiumLayout = (ConstraintLayout) findViewById(R.id.o_dwnldlist_iridiumlayout);
        mIridiumSignalStrength = (TextView) findViewById(R.id.o_dwnldlist_iridiumsignalstrength);
        mIridiumStatus = (TextView) findViewById(R.id.o_dwnldlist_iridiumstatustext);
        mIridiumStatusRaw = (TextView) findViewById(R.id.o_dwnldlist_iridiumstatusraw);

        mSharedLayout = (ConstraintLayout) findViewById(R.id.o_dwnldlist_sharedlayout);
        mSharedStatus = (TextView) findViewById(R.id.o_dwnldlist_sharedstatus);

        mDownloadHintLayout = (LinearLayout) findViewById(R.id.o_dwnldlist_downloadhintlayout);
        TextView v1 = (TextView) findViewById(R.id.o_dwnldlist_dwnld_keepopen_line1);
        TextView v2 = (TextView) findViewById(R.id.o_dwnldlist_dwnld_keepopen_line2);
        
        // Only the hint starts visible. The Iridium panel is hidden first, so
        // mIridiumLayoutVisible is false when the shared panel is hidden, which leaves the shared
        // panel INVISIBLE and keeps its space.
        setIridiumLayoutVisible(false); //hide by default
        setSharedLayoutVisible(false);
        setHintVisible(true);
        
        //set any initial displays
        refreshAllStatusViews();
    }
    
    /**
     * Sets mDAState from the flag (true gives DOWNLOAD_ALL, false gives STOP_ALL) unless an
     * explicit state overrides it. It then pushes the same enable flag to the tabs, the download
     * control, the web rows and the fragment's download-all mode. The only override the callers
     * pass is WAITING, with enable true.
     */
    private void handleDownloadAllButton(boolean enable, DownloadAllButtonState state) {
    
        // Touches views, so it belongs on the main thread. Calls from other threads are only
        // logged, not refused.
        if (!AppUtils.isOnMainThread()) {
            CLogger.logAtPriority(TAG, Log.ERROR, "handleDownloadAllButton -- not called on GUI Thread! Update will likely fail...");
        }
        
        // These checks only log. The inputs are applied anyway.
        if (!enable && state != null) {
            CLogger.logAtPriority(TAG, Log.VERBOSE, "handleDownloadAllButton -- unexpected inputs #1. Please check/update sanity checks");
        }
        if (enable && state != null && DownloadAllButtonState.WAITING != state) {
            CLogger.logAtPriority(TAG, Log.VERBOSE, "handleDownloadAllButton -- unexpected inputs #2. Please check/update sanity checks");
        }
        
        synchronized(buttonLock) {
            //assume button response: we start and/or stop downloading all ...
            mDAState = (enable) ? DownloadAllButtonState.DOWNLOAD_ALL : DownloadAllButtonState.STOP_ALL;
            if (state != null) mDAState = state;
            
            try {
                // The activity's own button is hidden, and the web fragment receives the new
                // mDAState through updateButtonState.
                mButtonDownloadAll.setVisibility(View.INVISIBLE);
                DownloadWebFragment frag = getWebFragment();
                // When the selected page is not a web fragment, nothing is enabled or disabled,
                // although mDAState has already changed above.
                if (frag != null) {
                    setDownloadControlsEnabled(enable);
                    frag.setRowsEnabled(enable);
                    frag.setDownloadAll(enable);
                    frag.updateButtonState(mDAState, true);
                }
                else {
                    CLogger.logAtPriority(TAG, Log.ERROR, "handleDownloadAllButton -- current fragment not a '" + WEB + "' fragment!");
                }
            }
            
            catch(Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in handleDownloadAllButton", ex);
            }
        }
    }
    
    /**
     * Runs on a bus background thread, so the GRIB is opened off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(OpenGrib event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + OpenGrib.class.getSimpleName() + "] -- got null!");
            return;
        }
        
        openGrib(event);
    }
    
    /**
     * Requires the web page to be selected; otherwise the event is dropped. After openGribFile
     * returns, the matching download item is set to COMPLETE whether or not GribManager opened the
     * file. Any exception while looking up or updating the item is only logged.
     */
    private void openGrib(OpenGrib event) {
    
        synchronized(gribLock) {
            if (getWebFragment() == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "openGrib -- no web fragment. Exiting!");
                return;
            }
    
            openGribFile(event);
            
            /* mark the download as complete */
            try {
                BaseDownloader downloader = BaseDownloader.getInstance();
                DownloadItem item = downloader.getDownloadItemById(event.getId());
                
                item.setState(DownloadState.COMPLETE);
            }
            catch(Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "openGrib -- problem changing download status", ex);
            }
        }
    }
    
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(OpenGribList event) {
    
        synchronized(gribListLock) {
            if (event == null) {
                CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + OpenGribList.class.getSimpleName() + "] -- got null!");
                return;
            }
            
            hasOpenedGrib();
        }
    }
    
    /**
     * A cancel event stops the running poll task, forgets it, and still forwards the event to the
     * web fragment. Any other event starts a new PollRouterTask for the event's download id,
     * filename and URL, with the web fragment as its listener. Without a web fragment nothing
     * starts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PollRouter event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + PollRouter.class.getSimpleName() + "] -- got null!");
            return;
        }
        
        DownloadWebFragment fragment = getWebFragment();
        
        if (event.isCancelled()) {
            if (mPollRouterTask != null) {   //trying to cancel!
                mPollRouterTask.cancel();
                mPollRouterTask = null;
                CLogger.warn(TAG, "PollRouter - trying to cancel PollRouterTask");
            }
            
            if (fragment != null) fragment.handlePollRouter(event);
            return;
        }
        if (fragment != null){                /* no cancel */
            String api = event.getUrl();
            long dmid = event.getDownloadId();
            String route = event.getFilename();
            
            // The new task replaces the stored reference, so a later cancel reaches only the most
            // recent task. It runs on the shared AsyncTask thread pool, not the serial executor.
            mPollRouterTask = new PollRouterTask(dmid, route, api);
            mPollRouterTask.setListener(fragment);
            mPollRouterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    /**
     * Null or empty names show as question marks. Null gives 'WIFI name: ???' and 'Boat' gives
     * 'WIFI name: Boat'.
     */
    private String formatWifiName(String name) {
        if (TextUtils.isEmpty(name)) name = "???";
        
        return String.format(Locale.US, "WIFI name: %s", name);
    }

    private boolean hasOpenedGrib() {
        return mGribOpened;
    }
    
    /**
     * Reads signal strength, Iridium status and GMN status from the downloader rather than from
     * the views, so the panels show current values right after binding.
     */
    private void refreshAllStatusViews() {
        refreshSignalStrength();
        refreshIridiumStatus();
        refreshConnectionStatus();
    }
    
    /**
     * True while the downloader has any active or pending download. onClick uses it to choose
     * between acting on the button state and sending an email request.
     */
    private boolean isDownloading() {
        BaseDownloader.getInstance();
        return BaseDownloader.getInstance().hasActiveOrPendingDownloads();
    }
    
    /**
     * stopRestartTimer clears the reference, so null is the only 'stopped' marker.
     */
    private static boolean isRestartTimerRunning() {
        return restartTimer != null;
    }

    /**
     * Moves the download-all button to WAITING and starts the restart timer. This happens only
     * when every check passes: the optimizer is available, the web fragment is in single mode, the
     * downloader is idle, the optimizer (or satfi) tab is current with nothing pending, its device
     * is active, and the fragment is waiting with no timer running.
     */
    private void cleanupOptimizerState() {
        BaseDownloader downloader = BaseDownloader.getInstance();
        
        if (!BaseDownloader.isOptimizerOrSatFiTab()) return;        /* not available */

        // syncDownloaderWithWebFragment also writes the mode into the downloader, so on-demand
        // mode is updated even when this method returns early.
        if (!syncDownloaderWithWebFragment()) return;
        
        if (downloader.hasActiveOrPendingDownloads()) return;
        
        Fragment frag = getCurrentFragment();
        if (!(frag instanceof DownloadOptimizerFragment)) return;
        
        DownloadWebFragment webFragment = (DownloadWebFragment) frag;
        if (webFragment.hasPendingDownloads()) return;
        
        /* depending which mode we're in ... modify the download-all button to reflect the state */
        if (!(BaseDownloader.isOptimizerTab() || BaseDownloader.isSatFiTab())) {
            return;
        }
        // Acts only while a GMN device is active. Otherwise the button is left as it is.
        if (downloader.hasActiveGmn()) {
            final boolean waiting = webFragment.isWaitingForDownloads();
            
            if (!waiting) return;
            if (isRestartTimerRunning()) return;
            
            runOnUiThread(new Runnable() {
                private static final String TASK_TAG = "R-cleanupDownloadAll"; 
                public void run() {
                    try { 
                        // waiting was already checked true above, so this always resolves to
                        // WAITING. The work runs on the UI thread because handleDownloadAllButton
                        // changes views.
                        DownloadAllButtonState state = (waiting) ? DownloadAllButtonState.WAITING : DownloadAllButtonState.STOP_ALL;
                        handleDownloadAllButton(true, state);
                        DownloadListTabActivity.startRestartTimer();
                    }
                    catch(Exception ex) {
                        CLogger.errorWithThrowable(TAG, "Problem in " + TASK_TAG, ex);
                    }
                }
            });
        }
    }

    /**
     * Iridium counterpart of cleanupOptimizerState, reached from IridiumStatus property updates.
     * It moves the button to WAITING and starts the restart timer only when all of these hold: an
     * Iridium page is selected and it is not an optimizer page, the fragment is in single mode,
     * neither the downloader nor the fragment has anything pending, the Iridium device is not
     * busy, the fragment is waiting, and no timer is running.
     */
    private void cleanupIridiumState() {
        BaseDownloader downloader = BaseDownloader.getInstance();
        
        if (!BaseDownloader.isIridiumOrExecTab()) return;        /* not available */

        if (!syncDownloaderWithWebFragment()) return;
        
        if (downloader.hasActiveOrPendingDownloads()) return;
        
        /* cleanup only the Iridium-related stuff ... */
        Fragment frag = getCurrentFragment();
        if (!(frag instanceof DownloadIridiumFragment)) return;
        
        if (frag instanceof DownloadOptimizerFragment) return;
        
        DownloadWebFragment webFragment = (DownloadWebFragment) frag;
        if (webFragment.hasPendingDownloads()) return;
        if (downloader.isIridiumBusy()) return;
        
        final boolean waiting = webFragment.isWaitingForDownloads();
        if (!waiting) return;   /* any 'waiting-state' ? */
        if (isRestartTimerRunning()) return;
        
        runOnUiThread(new Runnable() {
            private static final String TASK_TAG = "R-cleanupDownloadAll"; 
            public void run() {
                try { 
                    DownloadAllButtonState state = (waiting) ? DownloadAllButtonState.WAITING : DownloadAllButtonState.STOP_ALL;
                    handleDownloadAllButton(true, state);
                    DownloadListTabActivity.startRestartTimer();
                }
                catch(Exception ex) {
                    CLogger.errorWithThrowable(TAG, "Problem in " + TASK_TAG, ex);
                }
            }
        });
    }

    /**
     * Posts a task that takes one message from the head of mStatusQueue and shows it. An empty
     * queue leaves the text unchanged. updateGmnStatus schedules one call per queued message, so
     * messages appear in the order they were offered.
     */
    private void replaceGmnStatusText() {
        Handler handler = getHandler();
        if (handler != null) {                  /* defer to later ... */
            handler.post(new Runnable() {
                private static final String TASK_TAG = "R-doReplaceGMNStatusText"; 
                public void run() {
                    try { 
                        if (mStatusQueue != null) {                        /* anything left in the queue? */
                            String status = mStatusQueue.poll();
                            if (status == null) return;
    
                            setSharedStatusText(status);
                        }
                    }
                    catch(Exception ex) {
                        CLogger.errorWithThrowable(TAG, "Problem in " + TASK_TAG, ex);
                    }
                }
            });
        }
    }
    
    /**
     * Walks every page and tells each fragment whether it is the selected one. With no selection
     * (INVALID_POSITION) the error is logged but the loop still runs, so every fragment is set
     * inactive. The types are tried in order and the first match is used. Email fragments get
     * notifyVisibilityChanging instead of setActive.
     */
    private void notifyActiveFragment() {
        
        if (mPagerAdapter == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "notifyActiveFragment -- tabAdapter is null. Exiting!");
            return;
        }
        if (mTabLayout == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "notifyActiveFragment -- tabLayout is null. Exiting!");
            return;
        }
        
        int count = mTabLayout.getTabCount();
        int position = mTabLayout.getSelectedTabPosition();
                
        if ((0 == count) || (TabLayout.Tab.INVALID_POSITION == position)) {
            CLogger.logAtPriority(TAG, Log.ERROR, "notifyActiveFragment -- 0 tabs, or no current selected tab!");
        }
        
        /* set all tabs to not-active; 
         * then switch on(active=true) the one that is current 
         */
        for (int index = 0; index < count; index++) {
            Fragment frag = mPagerAdapter.getItem(index);
            boolean setActive = (index == position) ? true : false;            
            
            if (frag instanceof DownloadSatfiFragment) {
                ((DownloadSatfiFragment) frag).setActive(setActive);
            }
            else if (frag instanceof DownloadOptimizerFragment) {
                ((DownloadOptimizerFragment) frag).setActive(setActive);
            }
            else if (frag instanceof DownloadIridiumFragment) {
                ((DownloadIridiumFragment) frag).setActive(setActive);
            }
            else if (frag instanceof DownloadWebFragment) {
                ((DownloadWebFragment) frag).setActive(setActive);
            }
            else if (frag instanceof DownloadEmailFragment) {
                ((DownloadEmailFragment) frag).notifyVisibilityChanging(setActive);
            }
            else {
                CLogger.logAtPriority(TAG, Log.ERROR, "notifyActiveFragment -- FAILED to handle fragment of class: " 
                        + frag.getClass().getSimpleName());
            }
        }   
    }
    
    /**
     * Uses the downloader's GMN status rather than the view, and capitalises its enum name. A null
     * status becomes an empty string, which setIridiumRawStatus applies if it differs from the
     * current text.
     */
    private void refreshConnectionStatus() {
        BaseDownloader downloader = BaseDownloader.getInstance();
        Enum state = downloader.getGmnStatus();           /* get internal state; don't rely on GUI */
        String msg = (state == null) ? "" : StringUtils.capitalizeWord(state.toString());
        
        setIridiumRawStatus(msg);
    }
    
    /**
     * String.valueOf turns the downloader's value into text. An empty result makes
     * setIridiumStatusText show the initial resource string.
     */
    private void refreshIridiumStatus() {
        BaseDownloader downloader = BaseDownloader.getInstance();
        String status = String.valueOf(downloader.getIridiumStatus());
        setIridiumStatusText(status);
    }
    
    
    private void refreshSignalStrength() {
        BaseDownloader downloader = BaseDownloader.getInstance();
        String strength = String.valueOf(downloader.getGmnSignalStrength());
        setIridiumSignalStrength(strength);
    }

    
    /**
     * Acts only when the selected page is a web fragment.
     */
    private void refreshWebFragment() {
        Fragment frag = getCurrentFragment();
        if (!(frag instanceof DownloadWebFragment)) return;
        DownloadWebFragment fragment = (DownloadWebFragment) frag;
        
        fragment.refreshStatus();
    }
    
    /**
     * The argument is a caller tag, which joins to 'DwnldListActyrebuildDownloadList' with no
     * separator.
     */
    private void rebuildDownloads() {
        Downloader downloader = Downloader.getInstance();
        if (downloader != null) {
            downloader.rebuildDownloadList("DwnldListActy" + "rebuildDownloadList");
        }
    }

    /**
     * Rebuilds every page, not only the selected one. Web fragments rebuild their list, and email
     * fragments rebuild their adapter with this activity passed in.
     */
    private void rebuildListForFragments() {
        if (mPagerAdapter == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "rebuildListForFragments -- tabAdapter is null. Exiting!");
            return;
        }
        if (mTabLayout == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "rebuildListForFragments -- tabLayout is null. Exiting!");
            return;
        }
        
        int count = mTabLayout.getTabCount();
                
        for (int index = 0; index < count; index++) {
            Fragment frag = mPagerAdapter.getItem(index);
            
            if (frag instanceof DownloadWebFragment) {
                ((DownloadWebFragment) frag).rebuildList();
            }
            else if (frag instanceof DownloadEmailFragment) {
                ((DownloadEmailFragment) frag).rebuildAdapter("rebuildListForFragments", this);
            }
            else {
                CLogger.logAtPriority(TAG, Log.ERROR, "rebuildListForFragments -- FAILED to handle fragment of class: " 
                        + frag.getClass().getSimpleName());
            }
        }        
    }
    
    /**
     * Registers before marking the fragments usable, so the activity is already receiving by the
     * time the fragments start posting. A false result, meaning no fragment was handled, is
     * logged.
     */
    private void registerWithEventBus() {
        /* listen for downloads (and other) events */
        BusHelper.register(this);       
        boolean used = setEventBusUsable(true);
        if (!used) {
            CLogger.logAtPriority(TAG, Log.ERROR, "***registerWithEventBus -- failed to tell any fragment that it can use events! ***");
        }
    }

    /**
     * Shows an indefinite snackbar whose OK action asks for fine location again, then blocks
     * further prompts for this instance.
     */
    private void showLocationRationale() {

        AppUtils.makeSnackbarWithAction(    
                this,
                "'Location' permission is required to display 'WIFI name'",
                Snackbar.LENGTH_INDEFINITE,
                "OK",
                new PermissionRequestClickListener());
        
        mLocationPromptAllowed = false;
    }

    private class PermissionRequestClickListener implements View.OnClickListener {
        /* user acknowledged the rationale; ask for the permission again */
        @Override public void onClick(View v) {
            ActivityCompat.requestPermissions(
                    DownloadListTabActivity.this,
                    new String[] {finePermission},
                    OFFSHORE_PERMISSIONS_REQUEST_FINE_LOCATION);
        }
    }
    
    /**
     * Creates and starts a timer only when none exists; a call while one is running is ignored.
     * The period is 30 seconds, passed as 30 * 1000 = 30000 ms.
     */
    private static void startRestartTimer() {
        long seconds = DIALUP_NETWORK_RESTART_PERIOD;
        
        if (restartTimer == null) {
            restartTimer = new RestartTimer();    
            boolean started = restartTimer.startTimer(seconds * 1000L);
            CLogger.logAtPriority(TAG, Log.VERBOSE, "startRestartTimer -- Timer started? " + started);
        }
    }
    
    /**
     * Stops the timer if one exists and always clears the reference, so a later startRestartTimer
     * can create a new timer.
     */
    private static void stopRestartTimer() {
        if (isRestartTimerRunning()) {
            restartTimer.stopTimer();
        }
        restartTimer = null;
    }

    /**
     * Clears the cached name and the unavailable flag, and drops the badge view reference.
     * NetworkConnectionChanged skips the badge while that reference is null.
     */
    private void resetWifiState() {
        mWifiNameUnavailable = false;
        mWifiName = null;
        mWifiBadgeView = null;
    }

    /**
     * Reads the saved tab key; a read failure leaves it null. The adapter maps the key to an
     * index. If the result is INVALID_POSITION or an index with no tab, selectTab does nothing.
     */
    private void restoreTabIndex() {
        String key = null;
        try {
            key = SettingsManager.getSettingAsString("Download_DownloaderTab");
        }
        catch(Exception ex) {
            CLogger.error(TAG, "changeTabIndex -- problem reading key: " + "Download_DownloaderTab");
            key = null;
        }
        
        /* get restored index using the key */
        int index = mPagerAdapter.getTabIndex(key);
        selectTab(index);
    }
   
    /**
     * Decides from the selected fragment whether web-style download-all applies. Email and web
     * pages use it; optimizer and Iridium pages do not, and neither does anything else, including
     * no selection. The types are tested in that order and the first match wins. The chosen state,
     * DOWNLOAD_ALL or UNAVAILABLE, is posted on the bus rather than applied directly.
     */
    private void updateDownloadButtonState() {
        Fragment frag = getCurrentFragment();
        boolean isWebMode = (frag instanceof DownloadEmailFragment)        ? true    :
                            (frag instanceof DownloadOptimizerFragment)    ? false   :
                            (frag instanceof DownloadIridiumFragment)      ? false   :
                            (frag instanceof DownloadWebFragment)          ? true    :
                                                                             false;
    
        DownloadAllButtonState newState = DownloadAllButtonState.INVALID;
        // Web download-all is switched off first and switched back on only in web mode.
        setWebDownloadAllEnabled(false);
        
        if (isWebMode) {
            setDownloadControlsEnabled(true);
            setWebDownloadAllEnabled(true);
            newState = DownloadAllButtonState.DOWNLOAD_ALL;
        }
        else {
            // In the device modes the tabs stay selectable while the download control is disabled.
            // enableIfUnavailable re-enables it later if the state is still UNAVAILABLE.
            setAllTabsEnabled(true);
            setDownloadAllEnabled(false);
            newState = DownloadAllButtonState.UNAVAILABLE;
        }
        
        BusHelper.postDownloadAllButton("setInitialDownloadButtonAndListStates", newState);
    }
    
    private void markGribOpened() {
        mGribOpened = true;
    }

    /* no email-password / mail-server set, so jump to that setting */
    private void promptAccountSetup() {
        startAccountSelection();
    }
    
    /**
     * Clears mShowErrorDialogs before starting AccountSelectionActivity with request code 1034.
     * From then on, the username and server checks stop showing their error messages in this
     * instance.
     */
    private void startAccountSelection() {
        mShowErrorDialogs = false;
        startActivityForResult(new Intent(getApplicationContext(), AccountSelectionActivity.class), 1034); 
    }

    /**
     *  Refresh the wifi name and, if required, explain why the location permission is needed
     */
    private void checkLocationPermission() {
        // Refreshes the name first because the prompt depends on the mWifiNameUnavailable flag
        // this sets. The rationale appears only when fine location is not granted, the flag is
        // false, the SDK is at least O_MR1 (API 27), and no prompt has been shown yet.
        updateWifiName();
        
        int locationPermissionCheck = ContextCompat.checkSelfPermission(this, finePermission);
        if ((locationPermissionCheck != PackageManager.PERMISSION_GRANTED) && 
            (!mWifiNameUnavailable)                                        && 
            (AppUtils.getSdkVersion() >= Build.VERSION_CODES.O_MR1)         && 
            (mLocationPromptAllowed))
        {        
            showLocationRationale();
        }
    }
    
    private void unregisterFromEventBus() {
        setEventBusUsable(false);  /* stop listening for downloads (and other) events */
        BusHelper.unregister(this);
    }
    
    /**
     * Acts only when the selected page is not email and the button is still UNAVAILABLE. It then
     * enables the tabs, the download control and web download-all, and posts DOWNLOAD_ALL.
     * Device-ready events call it after 3 seconds; GMN_Disconnected calls it directly.
     */
    private void enableIfUnavailable() {    //called from a delayed handler
        if (!(getCurrentFragment() instanceof DownloadEmailFragment) && DownloadAllButtonState.UNAVAILABLE ==  mDAState) {
            setDownloadControlsEnabled(true);
            setWebDownloadAllEnabled(true);
            BusHelper.postDownloadAllButton("updateDownloadButtonAndListStates", DownloadAllButtonState.DOWNLOAD_ALL);
        }
    }
    
    /**
     * Resets the name and flag after reading, so a null name leaves mWifiName null and the flag
     * false, and shows the failure text. With a name, the flag becomes true only when the name
     * view exists and neither a cellular nor a VPN connection is reported. Exceptions are logged,
     * not rethrown.
     */
    private void updateWifiName() {
        try {
            String newWifiName = PWConnectionHelper.getWifiName();
            mWifiNameUnavailable = false;
            mWifiName = null;
            
            if (newWifiName == null) {
                /* typically when wifi is off */
                if (mWifiNameView != null) mWifiNameView.setText(formatWifiName("(Failed to get name)"));
            }
            else {
                boolean isMobile = PWConnectionHelper.isCellularConnected();
                boolean isVpn = PWConnectionHelper.isInternetAvailableVpn();
                
                mWifiName = formatWifiName(newWifiName);
                if (mWifiNameView != null) {
                    mWifiNameView.setText(mWifiName);

                    mWifiNameUnavailable = ((!isMobile) && (!isVpn));
                }
            }
        }
        catch(Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateWifiName -- problem getting wifi name", ex);
        }
    }
    
    /**
     * Reads single mode from DownloadWebFragment's static state only when a web page is selected;
     * otherwise the mode is false. The result is written into the downloader's on-demand mode and
     * also returned, so each caller both syncs the downloader and learns the mode.
     */
    private boolean syncDownloaderWithWebFragment() {
        boolean singleMode = false;
        
        DownloadWebFragment fragment = getWebFragment();
        if (fragment != null) {
            singleMode = DownloadWebFragment.isSingleMode();
        }
        
        BaseDownloader downloader = BaseDownloader.getInstance();
        downloader.setOnDemandMode(singleMode);
        
        return singleMode;
    }
    
    /**
     * Forwarded to the selected web fragment. A false result from updateRow is logged as a
     * warning, and a missing web fragment is logged as an error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(UpdateDownloadWebRow event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + UpdateDownloadWebRow.class.getSimpleName() + "] -- got null!");
            return;
        }
    
        DownloadWebFragment fragment = getWebFragment();     
        if (fragment != null) {
            boolean updated = fragment.updateRow(event);
            if (!updated) {
                CLogger.logAtPriority(EVENT_TAG, Log.WARN, TAG + ".onMessageEvent [" + UpdateDownloadWebRow.class.getSimpleName() + "] -- failed");
            }
        }
        else {
            CLogger.error(EVENT_TAG, TAG + ".onMessageEvent [" + UpdateDownloadWebRow.class.getSimpleName() + "] -- fragment is null");
        }
    }
    
    /**
     * Stores the tab key only when it differs from the stored one, which avoids a settings write
     * on every selection. A null key from the adapter is never stored.
     */
    private void saveTabSelection(int index) {
        if (mTabLayout == null) return;

        String oldKey = null;
        try {
            oldKey = SettingsManager.getSettingAsString("Download_DownloaderTab");
        }
        catch(Exception ex) {
            CLogger.error(TAG, "changeTabIndex -- problem reading key: " + "Download_DownloaderTab");
        }
        
        String key = mPagerAdapter.getTabKey(index);
        if (key != null) {
            if (!key.equals(oldKey)) {
                SettingsManager.addSettingNative("Download_DownloaderTab", key, TAG + ".setup");
            }
        }
    }

    /**
     * While a download starts, single mode locks only the tabs, and queue mode locks the tabs and
     * the download control. When a download ends, its row is cleared and single mode unlocks the
     * tabs. If the web fragment still has pending downloads, the controls and rows are re-enabled.
     * Without a web fragment, single mode is false and nothing is re-enabled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(DownloadTransition event) {
    
        synchronized(transitionLock) {
            if (event == null) {
                CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + DownloadTransition.class.getSimpleName() + "] -- got null!");
                return;
            }
        
            DownloadWebFragment fragment = getWebFragment();
            // Also updates the downloader's on-demand mode before the branches below use the mode.
            boolean singleMode = syncDownloaderWithWebFragment();
            CLogger.infoWithTag(EVENT_TAG, TAG + ".onMessageEvent [" + DownloadTransition.class.getSimpleName() + "] -- transitioning ; Mode: "
                    + ((singleMode)? DownloadWebFragment.DownloadMode.SINGLE : DownloadWebFragment.DownloadMode.QUEUE).toString());
        
            if (event.inProgress()) {
                if (singleMode) {
                    setAllTabsEnabled(false);
                }
                else {
                    setDownloadControlsEnabled(false);
                }
            }
            else {
                boolean anyPending = false;
            
                if (fragment != null) {
                    fragment.clearDownload(event.getId());
                }
            
                if (fragment != null) {
                    anyPending = fragment.hasPendingDownloads();
                
                    if (singleMode) {
                        setAllTabsEnabled(true);
                    }
                }
        
                if (anyPending) {
                    setDownloadControlsEnabled(true);
                    if (fragment != null) {            
                        fragment.setRowsEnabled(true);
                    }
                }
            }
        }
    }
    
    /**
     * A non-empty validated password counts as present. When it is missing, account selection
     * opens and a message is shown unconditionally, not gated by mShowErrorDialogs.
     */
    @Override public boolean hasEmailPassword() {
        String password = ServerCredentials.getInstance().getValidatedPassword();
        boolean hasPwd = (password != null) && (password.length() != 0);
        if (!hasPwd) {
            promptAccountSetup();
            AppUtils.showMessage(null, "Please ensure your 'username' and 'password' have been entered correctly in your satellite email client.\n\nPlease read the setup notes onscreen above.");
        }
        
        return hasPwd;
    }

    @Override public boolean hasEmailServer() {
        /* ensure we have an email server. If missing, prompt for the account setup */
        String server = ServerCredentials.getServerName();
        // A null server name and an empty one both count as missing.
        boolean hasServer = !((server == null) || (server.length() == 0));
        
        if (!hasServer) {
            promptAccountSetup();
            if(mShowErrorDialogs) {
                AppUtils.showMessage(null, ServerCredentials.getServerError());
            }
        }

        return hasServer;
    }

    @Override public boolean hasEmailUsername() {
        /* ensure we have a username. If missing, prompt for the account setup */
        String username = ServerCredentials.getInstance().getValidatedUsername();
        // A null username and an empty one both count as missing.
        boolean hasUsername = !((username == null) || (username.length() == 0));

        if (!hasUsername) {
            promptAccountSetup();
            if(mShowErrorDialogs) {
                AppUtils.showMessage(null, ServerCredentials.getUsernameError());
            }
        }

        return hasUsername;
    }


    @Override public void showEmailHelp() {
        /* start the emailhelp activity for result */
        startActivityForResult(new Intent(OffshoreApp.getContext(), EmailInstructions.class), 1033);
    }

    /**
     * Runs on a bus background thread. The import reaches only the selected web fragment.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ImportDownload event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + ImportDownload.class.getSimpleName()  + "] -- got null!");
            return;
        }
        
        handleImportDownload(event);
    }
    
    /**
     * TabStyler applies the enabled state to every tab. A missing tab layout is logged and
     * ignored.
     */
    private void setAllTabsEnabled(boolean enable) {
        if (mTabLayout == null) {
            CLogger.logAtPriority(TAG, Log.WARN, "enableAllTabs -- mTabLayout is null!");
            return;
        }                
        
        TabStyler.setTabsEnabled(mTabLayout, enable);
    }
    
    /**
     * Changes only the selected web fragment's download control. On other pages this does nothing.
     */
    private void setDownloadAllEnabled(boolean enable) {
        DownloadWebFragment fragment = getWebFragment();
        if (fragment != null) {
            fragment.setDownloadEnabled(enable);
        }
    }

    /**
     * The tabs and the download control always change together here.
     */
    private void setDownloadControlsEnabled(boolean enable) {
        setAllTabsEnabled(enable);    
        setDownloadAllEnabled(enable);
    }

    /**
     * Assumes the email page is the last tab. If that page is another type, the failed cast is
     * caught and null is returned, so callers such as requestEmailDownload only log.
     */
    private DownloadEmailFragment getEmailFragment() {
        DownloadEmailFragment emailFragment = null;
   
        if (mPagerAdapter == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "getDownloadEmailFragment -- adapter is null. Exiting!");
            return emailFragment;
        }
        if (mTabLayout == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "getDownloadEmailFragment -- tabLayout is null. Exiting!");
            return emailFragment;
        }
        
        int count = mTabLayout.getTabCount();

        Fragment frag = mPagerAdapter.getItem(count - 1);   /* last option */
        if (frag != null) {        
            try {
                emailFragment = (DownloadEmailFragment) frag;
            }
            catch(Exception ex) {
                CLogger.logAtPriorityWithThrowable(EVENT_TAG, Log.ERROR, "getDownloadEmailFragment - maybe not a DownloadEmailFragment?", ex);
            }
        }
        
        return emailFragment;
    }
    
    /**
     *  WebFragment may be null
     */
    private DownloadWebFragment getWebFragment() {
        // Returns the selected page only if it is a web fragment, so every web-fragment update in
        // this activity reaches the selected page alone. Any other page is logged and gives null.
        DownloadWebFragment fragment = null;
   
        if (mPagerAdapter == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "getDownloadWebFragment -- adapter is null. Exiting!");
            return fragment;
        }
        if (mTabLayout == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "getDownloadWebFragment -- tabLayout is null. Exiting!");
            return fragment;
        }

        Fragment frag = getCurrentFragment();
        if (frag instanceof DownloadWebFragment) {
            fragment = (DownloadWebFragment) frag;
        }
        else {
            CLogger.logAtPriority(TAG, Log.ERROR, "getDownloadWebFragment -- none exists!"); 
        }
        
        return fragment;
    }
    
    /**
     * Null when the adapter or the tab layout has been cleared (for example after clearViews) or
     * when no tab is selected.
     */
    private Fragment getCurrentFragment() {
        Fragment frag = null;
        
        if (mPagerAdapter == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "getCurrentFragment -- adapter is null. Exiting!");
            return frag;
        }
        if (mTabLayout == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "getCurrentFragment -- tabLayout is null. Exiting!");
            return frag;
        }
        
        int index = mTabLayout.getSelectedTabPosition();  //get the index in this case
        if (TabLayout.Tab.INVALID_POSITION == index) return frag;

        frag = mPagerAdapter.getItem(index);
        return frag;
    }
    
    /**
     * Sends the email request through the last tab's fragment. onClick calls this when a download
     * is already active.
     */
    private void requestEmailDownload() {
        DownloadEmailFragment emailFragment = getEmailFragment();
        if (emailFragment != null) {
            emailFragment.sendEmail();
        }
        else {
            CLogger.error(TAG, "Failed to find DownloadEmailFragment!");
        }
    }
    
    private void handleImportDownload(ImportDownload event) {
        /* hand the event to the current WebFragment; if 'web' is not the currently selected tab, do nothing */
        String filename = event.filename;
        
        DownloadWebFragment fragment = getWebFragment();
        if (fragment != null) {       
            fragment.importDownload(event);
        }
    }
    
    /**
     * Clears the flag first, so postEvent refuses events while the fragments are being updated.
     * The flag ends true only when usable is true and at least one page was a web or email
     * fragment; disabling always returns false. Log level 6 (Log.ERROR) is used when enabling and
     * 3 (Log.DEBUG) when disabling.
     */
    private boolean setEventBusUsable(boolean usable) {
        /* WARNING: only the 'set' is allowed to write to mEventBusUsable */
        mEventBusUsable = false;   /* assume failure */
        boolean ok = false;
        
        int logLevel = (usable) ? 6 : 3;
        
        if (mPagerAdapter == null) {
            CLogger.logAtPriority(EVENT_TAG, logLevel, "setEventBusUsable -- tabAdapter is null. Can't notify fragments. Exiting!");
            return mEventBusUsable;
        }
        if (mTabLayout == null) {
            CLogger.logAtPriority(EVENT_TAG, logLevel, "setEventBusUsable -- tabLayout is null. Can't notify fragments. Exiting!");
            return mEventBusUsable;
        }
        
        int count = mTabLayout.getTabCount();

        for (int index = 0; index < count; index++) {
            Fragment frag = mPagerAdapter.getItem(index);
            
            if (frag instanceof DownloadWebFragment) {
                ((DownloadWebFragment) frag).setEventBusUsable(usable);
            }
            else if (frag instanceof DownloadEmailFragment) {
                ((DownloadEmailFragment) frag).setEventBusUsable(usable);
            }
            else {
                CLogger.logAtPriority(TAG, Log.ERROR, "setEventBusUsable -- FAILED to handle fragment of class: " 
                        + frag.getClass().getSimpleName());
                continue;
            }
            ok = usable;   /* we handled it; indicate success */
        }
        
        mEventBusUsable = ok;
        return mEventBusUsable;
    }
    
    /**
     * Tablets never show the hint, whatever value is passed.
     */
    private void setHintVisible(boolean visible) {
        if (AppUtils.isTabletDevice(this)) {
            visible = false;
        }
        
        if (mDownloadHintLayout != null) {
            if (!visible) mDownloadHintLayout.setVisibility(View.GONE);
            else {
                mDownloadHintLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setSharedLayoutVisible(boolean visible) {
        
        if (mSharedLayout != null) {
            
            if (!visible) {
                /* not visible:
                 *   1. if iridium layout is visible, go GONE 
                 *   2. otherwise keep the space (INVISIBLE)
                 */
                
                if (mIridiumLayoutVisible) {    
                    mSharedLayout.setVisibility(View.GONE);
                }
                else {
                    mSharedLayout.setVisibility(View.INVISIBLE);
                }
            }
            else {
                mSharedLayout.setVisibility(View.VISIBLE);
            }

        }
        
    }
    
    private void setWebDownloadAllEnabled(boolean enable) {
        DownloadWebFragment fragment = getWebFragment();
        if (fragment != null) {
            fragment.setAllEnabled(enable);
        }
    }

    /**
     * Also records the visibility in mIridiumLayoutVisible for setSharedLayoutVisible. With no
     * layout bound, neither the view nor the flag changes.
     */
    private void setIridiumLayoutVisible(boolean visible) {
        if (mIridiumLayout != null) {
            
            if (!visible) {
                
                mIridiumLayoutVisible = false;
                mIridiumLayout.setVisibility(View.GONE);
                
            }
            else {
                
                mIridiumLayoutVisible = true;
                mIridiumLayout.setVisibility(View.VISIBLE);
                
            }
        }
    }

    private void selectTab(int index) {
        if (mTabLayout == null) return; /* ignore */
        if (TabLayout.Tab.INVALID_POSITION == index) return; /* ignore */
        
        mTabLayout.getSelectedTabPosition();
        
        TabLayout.Tab tab = mTabLayout.getTabAt(index); 
        if (tab == null) return;    /* no-op */
        
        tab.select();
        saveTabSelection(index);        
        BaseDownloader.setDownloadTab();
    }
    
    /**
     *   show the signal strength of the Iridium device attached
     */
    public void setIridiumSignalStrength(String signalStrength) {
        if (mIridiumSignalStrength == null) {
            CLogger.error(TAG, "updateIridiumSignalStrength -- updateIridiumSignalStrength is null. Unable to update GUI. Skipping!");
            return;
        }
        
        // A null or empty strength shows the initial resource text. '3' would show 'Signal
        // Strength: 3'.
        if ((signalStrength == null) || (signalStrength.length() == 0)) {
            mIridiumSignalStrength.setText(this.getResources().getString(R.string.dwnld_iridium_signalstrength_initial));
        }
        else {
            mIridiumSignalStrength.setText("Signal Strength: " + signalStrength);
        }
    }
    
    /**
     * Sets the text only when it differs from what the view already shows.
     */
    private void setSharedStatusText(String msg) {
        if (mSharedStatus != null) {
            CharSequence txt = mSharedStatus.getText();
    
            if (txt != null) {
                if (!msg.equals(txt.toString())){
                    mSharedStatus.setText(msg);
                }
            }
        }
    }
    
    /**
     * Empty input gives an empty string; 'Ready' gives 'Status: Ready'.
     */
    private String formatStatus(String statusText) {   
        if (TextUtils.isEmpty(statusText)) return "";
        
        return String.format(Locale.US, "Status: %s", statusText);
    }
    
    /**
     * Formats a status for the shared panel and queues it for the main-thread handler, spaced by
     * mStatusDelay. Nothing is queued when the panel is not visible, the text is null, or the
     * formatted text already matches the view.
     */
    private void updateGmnStatus(String statusText) {
        if (mSharedStatus == null) {
            CLogger.error(TAG, "updateGMNStatus -- mSharedStatus is null. Unable to update GUI. Skipping!");
            return;
        }    
        if (mSharedStatus == null) return;                          /* ignore; not visible */
        if (mSharedStatus.getVisibility() != View.VISIBLE) return;  /* ignore; not visible */
        if (statusText == null) return;                             /* ignore */
        
        String text = formatStatus(statusText);

        CharSequence txt = mSharedStatus.getText();
        if (text.equals(txt)) return;                               /* ignore */
    
        // 'Downloads finished' is kept only on the optimizer page, where it becomes 'Status:
        // Device disconnected' if the device is not ready. On any other page the message is
        // dropped.
        if ("Downloads finished".equals(statusText)) {
            Fragment fragment = getCurrentFragment();

            if (!(fragment instanceof DownloadOptimizerFragment)) return;
            
            DownloadOptimizerFragment optimizerFragment = (DownloadOptimizerFragment) fragment;
            
            if (!optimizerFragment.isDeviceReady()) {
                text = formatStatus("Device disconnected");
            }
        }

        /* limit how much text we display: 1 message per delay period;
         * if the queue is full, just log the fact and discard this update
         */
        if (mStatusQueue == null) return;
        
        long defer = mStatusDelay;     
        long now = SystemClock.uptimeMillis();  /* machine-clock */
        
        /* add onto the end of the queue ... space it out if possible */
        long then = mLastStatusTime + defer;      /* next time -- unless we've had a long break */
        // Example with the 3000 ms delay and the last status at uptime 10000: at 11000 the gap is
        // 1000, so the message is due at 14000. At 20000 the gap is long, so then stays 13000,
        // which is already past, and the handler runs it at once.
        if ((now - mLastStatusTime) < defer) {       
            then = now + defer;
        }

        // offer returns false when 10 messages are already waiting. mLastStatusTime is updated
        // before that check, so a dropped message still counts for spacing.
        boolean queued = mStatusQueue.offer(text);  /* discard if full */
        mLastStatusTime = SystemClock.uptimeMillis();
        if (!queued) {
            CLogger.logAtPriority(TAG, Log.ERROR, "updateGMNStatus -- too many messages in Q. Discarding latest message: " + text);
            return;
        }

        /* post the queued text using the GUI Thread, at the required time! */
        Handler handler = getHandler();
        if (handler != null) {                  /* defer to later ... */
            // postAtTime uses the uptime clock, matching SystemClock.uptimeMillis above. The task
            // only calls replaceGmnStatusText, which shows the queue head. Each scheduled slot
            // therefore shows the oldest waiting message, not necessarily this one.
            handler.postAtTime(new Runnable() {
                private static final String TASK_TAG = "R-updateGMNStatus";
                public void run() {
                    try {
                        replaceGmnStatusText();
                    }
                    catch(Exception ex) {
                        SentryLogger.errorWithThrowable(TAG, "Problem in " + TASK_TAG, ex); 
                    }
                }
            }, then);
        }
    }
    
    /**
     * A null or empty status shows the initial resource text.
     */
    public void setIridiumStatusText(String status) {
        if (mIridiumStatus == null) {
            CLogger.error(TAG, "updateIridiumStatus -- mIridiumStatus is null. Unable to update GUI. Skipping!");
            return;
        }
         
        if ((status == null) || (status.length() == 0)) {
            mIridiumStatus.setText(this.getResources().getString(R.string.dwnld_iridium_status_initial));
        }
        else {
            mIridiumStatus.setText(status);
        }
    }
    
    /**
     * Maps the property to a downloader key, reads that downloader's status text from
     * BaseDownloader, and shows it only if the key is the active tab. For example,
     * 'SatFiConnectionStatusText' while the satfi tab is active sends getSatFiStatusText to
     * updateGmnStatus; while the optimizer tab is active it is ignored. Any other property leaves
     * the key empty.
     */
    private void updateConnectionStatusText(String propertyName) {
        BaseDownloader downloader = BaseDownloader.getInstance();
        String status = "";
        String downloaderName = "";
        
        switch(propertyName) {
            case "OptimizerConnectionStatusText":
                downloaderName = OPTIMIZER;
                status = downloader.getOptimizerStatusText();
                break;
                
            case "SatFiConnectionStatusText":
                downloaderName = SATFI;
                status = downloader.getSatFiStatusText();
                break;
                
            case "XGateConnectionStatusText":
                downloaderName = XGATE;
                status = downloader.getXGateStatusText();
                break;
                
            default:
                break;
        }
        
        /* if our 'activeDownloader' is not managed by <this> activity ... ignore */
        String activeDownloader = BaseDownloader.getTab();
        if (!activeDownloader.equals(downloaderName)) {
            return;
        }
        
        updateGmnStatus(status);
    }
    
    /**
     * Skips the update when the view is hidden, the status is null, or the text is already shown.
     */
    private void setIridiumRawStatus(String status) {
        if (mIridiumStatusRaw == null) {
            CLogger.error(TAG, "updateIridiumRawStatus -- mIridiumStatus is null. Unable to update GUI. Skipping!");
            return;
        }
    
        if (mIridiumStatusRaw == null) return;                          /* ignore; not visible */
        if (mIridiumStatusRaw.getVisibility() != View.VISIBLE) return;  /* ignore; not visible */
        if (status == null) return;                             /* ignore */

        CharSequence txt = mIridiumStatusRaw.getText();
        if (status.equals(txt)) return;                               /* ignore */

        mIridiumStatusRaw.setText(status);
    }

    @Override protected boolean isTitleEnabled() {
        return true;
    }
    
    @Override public String getScreenTitle() {
        return "Downloads";
    }

    @Override protected boolean isHomeEnabled() {
        return true;
    }

    /**
     *   onPageChangeListener: updates the layouts and saves the last selected page
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
    
        // Each page type picks which panels show. Satfi and optimizer use the shared panel,
        // Iridium uses its own panel, web uses neither, and email also hides the hint. In each
        // branch the Iridium visibility is set before the shared panel's, because hiding the
        // shared panel reads that flag.
        @Override public void onPageSelected(int index) {
            String currentKey = null;
    
            try {    
                
                /* Update the selected tab: notify the incoming fragment that it is active,
                 * and all others that they are no longer active
                 */
                ContractMenuFragment fragment = (ContractMenuFragment) mPagerAdapter.getItem(index);
                // saveTabSelection writes only on a change. The block after the try writes the key
                // again unconditionally.
                saveTabSelection(index);
                boolean shared = false;
                // Types are tested as satfi, optimizer, Iridium, web, then email, and the first
                // match decides.
                if ((fragment instanceof DownloadSatfiFragment) || (fragment instanceof DownloadOptimizerFragment))  {           /* update and hints */
                    setIridiumLayoutVisible(false);
                    setSharedLayoutVisible(true);
                    setHintVisible(true);
                    shared = true;
                }
                else {
                    if (fragment instanceof DownloadIridiumFragment) {           /* iridium layout */
                        setIridiumLayoutVisible(true);
                        setSharedLayoutVisible(false);
                        setHintVisible(true);
                    }
                    else {
                        if (fragment instanceof DownloadWebFragment) {           /* no multi-layout ; hints ON */    
                            setIridiumLayoutVisible(false);
                            setSharedLayoutVisible(false);
                            setHintVisible(true);
                        }
                        else {
                            if (fragment instanceof DownloadEmailFragment) {         /* email mode; no hints, no multi-layout */
                                setIridiumLayoutVisible(false);
                                setSharedLayoutVisible(false);
                                setHintVisible(false);
                            }
                            else {
                                CLogger.logAtPriority(TAG, Log.ERROR, "onPageSelected -- don't know how to handle this type of frag: " + fragment.getClass().getSimpleName());
                                setIridiumLayoutVisible(false);
                                setSharedLayoutVisible(false);
                                setHintVisible(true);
                            }
                        }
                    }
                }                
                
                // Switching to a shared tab drops messages queued by the earlier tab and shows
                // 'Please wait...' until a new status arrives.
                if (shared) {           /* also clear 'shared' to avoid past state */
                    clearStatusQueue();
                    setSharedStatusText("Please wait...");
                }

                notifyActiveFragment();

            }
            catch(Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "onPageSelected -- problem updating main download button", ex);
            }
            
            // Runs even when the panel update above threw, so the selected tab's key is still
            // stored unless the adapter is null or the write fails.
            try {
                if (mPagerAdapter != null) {
                    currentKey = mPagerAdapter.getTabKey(index);
                    SettingsManager.addSettingNative("Download_DownloaderTab", currentKey, TAG + ".onPageSelected");
                }
            }
            catch (Exception ex) {
                CLogger.warn(TAG, "onPageSelected -- problem with key: " + "Download_DownloaderTab");
            }
        }
     };  /* onPageChangeListener */

    /**
     * Only an event equal to the immediately previous one is dropped: the sequence A, A, B, A
     * passes A, B, A. Accepted events go to the selected web fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(UpdateDownloadProgress event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "DwnldListActy" + ".onMessageEvent [" + UpdateDownloadProgress.class.getSimpleName() + "]" + " -- got null!");
            return;
        }
        
        /* drop duplicate events ... */
        if ((mLastProgressEvent != null) && (mLastProgressEvent.equals(event))) {
            CLogger.logAtPriority(EVENT_TAG, Log.WARN, TAG + ".onMessageEvent [" + UpdateDownloadProgress.class.getSimpleName() + "] -- ignoring duplicate event: " + event.toString());
            return;
        }
        mLastProgressEvent = event;
        
        DownloadWebFragment fragment = getWebFragment();
        if (fragment != null) {
            fragment.updateProgress(event);
        }
    }
    
    /**
     * Uses the same consecutive-duplicate filter as progress events. An accepted event makes the
     * web fragment refresh its state; the event itself is not passed on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(UpdateDownloadState event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + UpdateDownloadState.class.getSimpleName() + "]" + " -- got null!");
            return;
        }
        
        /* drop duplicate events ... */
        if ((mLastStateEvent != null) && (mLastStateEvent.equals(event))) {
            CLogger.logAtPriority(EVENT_TAG, Log.WARN, "DwnldListActy" + ".onMessageEvent [" + UpdateDownloadState.class.getSimpleName() + "]" + " -- ignoring duplicate event: " + event.toString());
            return;
        }
        mLastStateEvent = event;
        
        DownloadWebFragment fragment = getWebFragment();
        if (fragment != null) {
            fragment.refreshState();
        }
    }

    /**
     * Applies a button event on the UI thread, since bus handlers call it. An event equal to the
     * last applied one is skipped. Otherwise it sets mDAState, visibility, the title (only when
     * changed), the tint, the right-hand icon, the enabled state and the background alpha.
     */
    public void updateDownloadAllButton(final UpdateDownloadAllButton event) {
        runOnUiThread(new Runnable() {
            private static final String R_TAG = "R-updateButton";

            @Override public void run() {
                try {
                    if (mButtonDownloadAll != null) {
                        /* ignore a repeat of the last event */
                        boolean same = (mLastButtonEvent != null) && mLastButtonEvent.equals(event);
                        if (same) return;

                        mLastButtonEvent = event;
                        String title = event.getTitle();
                        mDAState = event.getButtonState();
                        int resId = event.getResId();
                        // Compares the event's resource id with previousResId. When they differ
                        // the icon is drawn at the right end; otherwise all compound drawables are
                        // removed.
                        boolean iconChanged = (previousResId != resId);
                        boolean visible = event.isVisible();
                        boolean enabled = event.isEnabled();

                        if (visible) {
                            mButtonDownloadAll.setVisibility(View.VISIBLE);
                        }
                        else {
                            mButtonDownloadAll.setVisibility(View.INVISIBLE);
                        }

                        CharSequence currentTitle = mButtonDownloadAll.getText();
                        if (!((currentTitle == null) ? "" : currentTitle.toString()).equals(title)) {
                            mButtonDownloadAll.setText(title);
                        }

                        ViewHelper.setTint(mButtonDownloadAll, event.getBkgrdColour());

                        if (iconChanged) {
                            mButtonDownloadAll.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
                        }
                        else {
                            mButtonDownloadAll.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }

                        mButtonDownloadAll.setEnabled(enabled);
                        // Enabled uses alpha 255 and disabled uses 85, so a disabled button looks
                        // faded.
                        if (enabled) {
                            mButtonDownloadAll.getBackground().setAlpha(enabledAlpha);
                        }
                        else {
                            mButtonDownloadAll.getBackground().setAlpha(disabledAlpha);
                        }

                        // When the button is disabled, the web fragment's rows are enabled.
                        if (!enabled) {
                            DownloadWebFragment fragment = getWebFragment();
                            if (fragment != null) {
                                fragment.setRowsEnabled(true);
                            }
                        }

                        mButtonDownloadAll.invalidate();
                    }
                }
                catch(Exception ex) {
                    CLogger.errorWithThrowable(R_TAG, "problem updating downloadAll button", ex);
                }
            }
        });
    }

    /**
     * Reads smtp_success (false when missing) and smtp_message from the result data. A null result
     * or a result without data counts as failure. The message title is 'Send Failed' only on
     * failure, and the fixed failure text is used when no smtp_message came back. On success the
     * email instructions open with request code 1033.
     */
    public void handleSendResult(TaskResult result) {
        String message = null;
        boolean smtpSuccess;
        if (result != null && result.hasData()) {
            JSONObject data = result.getData();
            smtpSuccess = data.optBoolean("smtp_success");
            message = data.optString("smtp_message", null);
        }
        else {
            smtpSuccess = false;
        }

        AppUtils.showMessage(smtpSuccess ? null : "Send Failed",
                (message == null)
                ? "Failed to transfer the forecast request to your satellite email client.  Please check your email client is configured and is working."
                : message);

        if (smtpSuccess) {
            showEmailHelp();
        }
    }
    
    /**
     * Sanitises the filename before use. The first open in the process discards the sample GRIBs.
     * mGribOpened is set only when GribManager.openGrib returns non-null.
     */
    private void openGribFile(OpenGrib event) {
        synchronized(gribLock) {
            String filename = FileNameUtils.sanitize(event.getFilename()).toString();
            
            if (!attachmentImported) {
                attachmentImported = true;
                ImportAttachmentData.discardSampleGribs();
            }
        
            GribManager dataMan = GribManager.instance();
            CLogger.logAtPriority(TAG, Log.VERBOSE, "openAGrib -- trying to open this filename: " + filename);
        
            if (dataMan.openGrib(filename) == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "openAGrib -- 'GribManager.openGrib' failed for filename: " + filename);
            }
            else { 
                markGribOpened();
            }
        }
    }
    
    /**
     * Imports a downloaded route archive using the download's parameters as JSON. If the
     * parameters cannot be read, weatherData stays null and the import still runs. On success the
     * item gets the file path and is marked complete, and a DONE row update is posted with the
     * no-error code. Otherwise a FAILED row update carries the event's reason. postEvent drops
     * either update when the bus is not usable.
     */
    private void openWeatherRoute(OpenWeatherRoute event) {
        if (event == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "openWeatherRoute -- got empty event!");
        }
        
        String tgzFilename = event.getFilename();
        boolean success = false;
        
        try {
            BaseDownloader dl = BaseDownloader.getInstance();
            DownloadItem item = dl.getDownloadItemById(event.getId());
            JSONObject weatherData = null;

            try {
                weatherData = item.getParamsWrapper().getJson();
            }
            catch(Exception ex) {
                CLogger.logAtPriority(TAG, Log.WARN, "openWeatherRoute - failed to find matching download item!");
            }
            
            success = WeatherRouteImporter.importRoute(tgzFilename, weatherData);

            if (success) {
                item.setFilePath(tgzFilename);
                item.setCompleted(true);
            }
        }
        catch(Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in openWeatherRoute", ex);
        }

        /* report the import result for the row */
        UpdateDownloadWebRow updateDLWeb = null;
        String sender = DownloadListTabActivity.class.getSimpleName();
        
        if (success) {
            DownloadError noError = DownloadError.NO_ERROR;
            updateDLWeb = new UpdateDownloadWebRow(sender, event.getId(), WebRowState.DONE, "weather routing import succeeded", noError.code);
        }
        else {
            updateDLWeb = new UpdateDownloadWebRow(sender, event.getId(), WebRowState.FAILED, "weather routing import failed", event.getReason());
        }

        postEvent(updateDLWeb);        
        hasOpenedGrib();
    }

    /**
     * Route import runs on a bus background thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(OpenWeatherRoute event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + OpenWeatherRoute.class.getSimpleName() + "] -- got null!");
            return;
        }

        openWeatherRoute(event);
    }

    /**
     * Routes a named property change to a refresh. Cases that need a particular page return from
     * the whole method when another page is selected. IridiumStatus refreshes the raw GMN status
     * and may move the button to WAITING. GMN_Disconnected lets the optimizer fragment handle it,
     * then re-enables an UNAVAILABLE button and may start the restart wait.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PropertyUpdate propertyUpdate) {
        if (propertyUpdate == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + PropertyUpdate.class.getSimpleName() + "] -- got null!");
            return;
        }

        String property = propertyUpdate.getPropertyName();
        
        switch(property) {
            case "ConnectionSignalStrength":
                refreshSignalStrength();
                break;
            case "ConnectionStatusText":
                refreshIridiumStatus();
                break;
            // These properties arrive here but need no action. Unknown names reach the default
            // branch and are logged.
            case "IridiumProgressMessage":  //IGNORE
            case "ConnectionSignalStatus":  //IGNORE
            case "NavigationEnabled":       //IGNORE
                break;
            case "IridiumStatus":
                refreshConnectionStatus();
                cleanupIridiumState();
                break;
            case "WaitingOver": {
                Fragment frag = getCurrentFragment();
                if (!(frag instanceof DownloadWebFragment)) return;
                
                DownloadWebFragment fragment = (DownloadWebFragment) frag;
                if (fragment != null) {
                    fragment.handleWaitingOver();
                }
            }
            	break;
            case "StopAll": {
                Fragment frag = getCurrentFragment();
                if (!(frag instanceof DownloadWebFragment)) return;
                
                DownloadWebFragment fragment = (DownloadWebFragment) frag;
                fragment.handleStopAll();
            }
            	break;
            // These shared-panel properties read their text from BaseDownloader. The
            // PropertyStringUpdate handler receives the text in the event instead.
            case "OptimizerConnectionStatusText":
            case "SatFiConnectionStatusText":
            case "XGateConnectionStatusText":
                updateConnectionStatusText(property);
                break;
            case "GMN_Disconnected": {   
                Fragment frag = getCurrentFragment();
                if (!(frag instanceof DownloadOptimizerFragment)) return;
                
                DownloadWebFragment fragment = (DownloadWebFragment) frag;
                
                if (fragment != null) {
                    fragment.handleGmnDisconnected();
                }

                enableIfUnavailable();
                cleanupOptimizerState();
            }
            	break;
            case "GMN_Not_Connected": {
                Fragment frag = getCurrentFragment();
                if (!(frag instanceof DownloadOptimizerFragment)) return;
                
                refreshWebFragment();
            }
            	break;
                
            default:
                CLogger.logAtPriority(TAG, Log.ERROR, TAG + ".onMessageEvent [" + PropertyUpdate.class.getSimpleName() + "]" + " DON'T know how to handle property: " + property);
        }
    }
    
    /**
     * Sends only while the bus is usable, as set by setEventBusUsable. Otherwise the event is
     * logged and dropped, not queued.
     */
    private void postEvent(EBBase event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "Event was null! Skipping...");
            return;
        }
        
        if (!isEventBusUsable()) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "postEvent -- attempting to send "
                    + "event, but EventBus not usable! Skipping...\n\t^^ Event: " + event.toString());
            return;
        }
        
        BusHelper.post(event);
    }

    /**
     * IridiumProgressMessage refreshes the web page and rebuilds every list only when the device
     * scale is exactly 1.0; at any other scale it does nothing. The three connection-status
     * properties go to handlePropertyStringUpdate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PropertyStringUpdate pStringUpdate) {
        if (pStringUpdate == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + PropertyStringUpdate.class.getSimpleName() + "] -- got null!");
            return;
        }
        
        String property = pStringUpdate.getPropertyName();
        
        switch(property) {
            case "IridiumProgressMessage":
                double scale = DeviceUtils.getScale();
                
                if (1.0 == scale) {
                    refreshWebFragment();
                    rebuildListForFragments();
                }
                break;
            case "SatFiConnectionStatusText":
            case "XGateConnectionStatusText":
            case "OptimizerConnectionStatusText": {
                handlePropertyStringUpdate(pStringUpdate);
                break;
            }
            default:
                CLogger.logAtPriority(TAG, Log.ERROR, TAG + ".onMessageEvent [" + PropertyStringUpdate.class.getSimpleName() + "]" + " DON'T know how to handle property: " + property);
        }
    }

    /**
     * Passes the event's text to updateGmnStatus only when the property matches the active
     * downloader tab; for example, OptimizerConnectionStatusText passes only while
     * BaseDownloader.getTab() is 'optimizer'. Other property names pass through unchecked.
     */
    private void handlePropertyStringUpdate(PropertyStringUpdate event) {
        if (event == null) return;
        
        String property = event.getPropertyName();
        String statusText = event.getPropertyString();
                        
        /* if our 'activeDownloader' is not managed by <this> activity ... ignore */
        String activeDownloader = BaseDownloader.getTab();
        switch (property) {
            case "OptimizerConnectionStatusText":
                if (!DownloadListTabActivity.OPTIMIZER.equals(activeDownloader)) return;
                break;
            case "SatFiConnectionStatusText":
                if (!DownloadListTabActivity.SATFI.equals(activeDownloader)) return;
                break;
            case "XGateConnectionStatusText":
                if (!DownloadListTabActivity.XGATE.equals(activeDownloader)) return;
                break;
            default:
                break;
        }
        
        updateGmnStatus(statusText);
    }

    /**
     * Runs on a background thread and tells the selected web fragment to start its next download.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(NextDownload event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + NextDownload.class.getSimpleName() + "]" + " -- got null!");
            return;    /* ignore */
        }
        
        DownloadWebFragment fragment = getWebFragment();
        if (fragment != null) {
            fragment.handleNextDownload();
        }

    }

    /**
     * A rebuild that reports zero downloads schedules another rebuildDownloads 5 seconds later on
     * the handler. The fragments' lists are rebuilt now in either case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(DownloaderDownloadsRebuilt event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + DownloaderDownloadsRebuilt.class.getSimpleName() + "]" + " -- got null!");

            return;
        }

        if (0 == event.getDownloadCount()) {
            CLogger.logAtPriority(TAG, Log.WARN, TAG + ".onMessageEvent [" + DownloaderDownloadsRebuilt.class.getSimpleName() + "]" + "Huh? Currently no downloads; requesting rebuild in 5 seconds.");

            /* delay so the next iteration will have data available ...*/
            Handler handler = getHandler();
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        rebuildDownloads();
                    }
                }, (long) 5e3);
            }
        }

        rebuildListForFragments();
    }

    /**
     * Saves the current flag and wifi name, then reads fresh values. It proceeds when
     * event.isConnected() differs from the saved mWifiNameUnavailable, or when a previously known
     * name differs from the new one; a name that was null before does not count. It then refreshes
     * connectivity, shows the wifi badge for 10 seconds if the badge is bound, and refreshes the
     * web page and every list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(NetworkConnectionChanged event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + NetworkConnectionChanged.class.getSimpleName() + "]" + " -- got null!"); 
            return;
        }
        
        /* save the current values, refresh the data,
         * and only proceed if different to the just-obtained values
         */
        boolean noNetwork = mWifiNameUnavailable;
        String ssid = mWifiName;
        
        updateWifiName();
        
        if ((event.isConnected() != noNetwork) ||   /* changed */
            ((ssid != null) && (!ssid.equals(mWifiName)))) /* name changed */
        {  
            PWConnectionHelper.refreshConnected();  //update network status
            
                if (mWifiBadgeView != null) {
                    Handler handler = getHandler();
                    // Without a handler the badge could not be hidden later, so the method returns
                    // before showing it. The web and list refreshes below are skipped too.
                    if (handler == null) {
                        CLogger.logAtPriority(TAG, Log.WARN, TAG + ".onMessageEvent [" + NetworkConnectionChanged.class.getSimpleName() + "]" + "failed to get hander to display badge");
                        return;
                    }
                    
                    if (mWifiBadgeView != null) mWifiBadgeView.setVisibility(View.VISIBLE);
                    
                    handler.postDelayed(new TaggedRunnable() {
                            private static final String RUN_TAG = "R-wifiBadge"; 
                            @Override protected String getTag() {return RUN_TAG;}
                            
                            /* hide the badge again after a while */
                            @Override protected void doWork() {
                                if (Looper.myLooper() == null) {
                                    Looper.prepare();
                                }
                                
                                if (mWifiBadgeView != null) mWifiBadgeView.setVisibility(View.GONE);                           

                            }
                            @Override protected void onComplete() {
                                CLogger.logAtPriority(getTag(), Log.INFO, "Badge updates complete");
                            }
                    }, 10 * (long) 1e3);   //10 seconds
                }

            refreshWebFragment(); //update web fragment status
            rebuildListForFragments();  //update list fragments
        }
    } 
    
    /**
     * Always stops the restart timer. If the event asks for a restart and the button is WAITING,
     * handleDownloadAllButton(false) moves it to STOP_ALL and locks the controls, the same as a
     * download-all click.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(RestartDownloads restart) {
        if (restart == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + RestartDownloads.class.getSimpleName() + "]" + " -- got null!"); 
            return;
        }
        
        stopRestartTimer();

        if (restart.restartDownloads()) {
            if (DownloadAllButtonState.WAITING == mDAState) {
                handleDownloadAllButton(false, null);
            }
        }
    }
    
    /**
     * Acts only when the selected page is an Iridium page that is neither a satfi nor an optimizer
     * page. It then waits 3 seconds before calling enableIfUnavailable, which checks the page and
     * the UNAVAILABLE state again at that time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(IridiumGoReady event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + IridiumGoReady.class.getSimpleName() + "]" + " -- got null!"); 
            return;
        }
        
        Fragment frag = getCurrentFragment();
        if (!(frag instanceof DownloadIridiumFragment)) return;
        
        if (frag instanceof DownloadSatfiFragment) return;
        if (frag instanceof DownloadOptimizerFragment) return;
        
        final long delay = (long) 3e3;   /* wait before re-enabling ... also let other events complete */ 

        Handler handler = getHandler();
        if (handler == null) return;
        
        handler.postDelayed(new Runnable() {
            public void run() {
                enableIfUnavailable();
            }
        }, delay);
    }

    /**
     * Requires the optimizer page to be selected. An 'optimizer' device is accepted unless the
     * page is satfi, and a 'satfi' device only when the page is satfi. Any other name is logged
     * and ignored. A match re-enables an UNAVAILABLE button after 3 seconds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(GMNDeviceReady event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + GMNDeviceReady.class.getSimpleName() + "]" + " -- got null!"); 
            return;
        }
        
        Fragment frag = getCurrentFragment();
        if (!(frag instanceof DownloadOptimizerFragment)) return;
        
        String deviceName = event.deviceName();
        boolean validDevice = false;
        
        if (OPTIMIZER.equals(deviceName)) {
            if (frag instanceof DownloadSatfiFragment) return;
            validDevice = true;
        }
        if (SATFI.equals(deviceName)) {
            if (!(frag instanceof DownloadSatfiFragment)) return;
            validDevice = true;
        }
        
        if (!validDevice) {
            CLogger.logAtPriority(TAG, Log.ERROR, TAG + ".onMessageEvent [" + GMNDeviceReady.class.getSimpleName() + "]" + " -- failed to match 'deviceName'. Exiting!");
            
            return;
        }
        
        final long delay = (long) 3e3;   /* wait before re-enabling ... also let other events complete */ 
    
        Handler handler = getHandler();
        if (handler == null) return;
        
        handler.postDelayed(new Runnable() {
            public void run() {
                enableIfUnavailable();
            }
        }, delay);
    }
    
    /**
     * Connection updates reach only the selected web fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(UpdateConnection event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + UpdateConnection.class.getSimpleName() + "]" + " -- got null!"); 
            return;
        }

        DownloadWebFragment fragment = getWebFragment();
        if (fragment != null) {
            fragment.updateConnection(event);
        }
    }
    
    /**
     * While the button is WAITING, builds a button event whose title adds a countdown: the state
     * title followed by the seconds left in two digits, so a title 'T' with 7 seconds becomes 'T
     * (07s)'. The event goes straight to updateDownloadAllButton, not over the bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(UpdateWaiting event) {
        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [" + UpdateWaiting.class.getSimpleName() + "]" + " -- got null!"); 
            return;
        }
        if (DownloadAllButtonState.WAITING != mDAState) return;
        
        UpdateDownloadAllButton event2 = new UpdateDownloadAllButton(event.getSender(), mDAState);
        String title = String.format(Locale.US, "%s (%02ds)", mDAState.getTitle(), event.getTimeLeft());
        
        event2.setTitle(title);
        updateDownloadAllButton(event2);
    }
}
