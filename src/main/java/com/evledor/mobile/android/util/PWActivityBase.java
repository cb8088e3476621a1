package com.evledor.mobile.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.menu.MenuActivity;
import com.evledor.offshore.ported.AppDelegate;
import com.evledor.offshore.pref.gui.DevOptionsSettings;
import com.evledor.util.Alerter;
import com.evledor.util.SentryHelper;
import com.evledor.util.UncaughtHandler;

import actionbar.ActionBarHelper;
import actionbar.ActionBarManager;

import java.lang.ref.WeakReference;

/**
 * Base activity. onCreate runs initActivity, then setupActivity; finish() and onDestroy run the
 * cleanup. Each ensure check throws when a subclass override skipped super and left its flag
 * unset.
 */
public abstract class PWActivityBase extends AppCompatActivity {

    protected static final String DEFAULT_TITLE = "???";
    private static final String ACTIONBAR_REFRESH_TAG = "actbar_tag";
    private static final String DIE = "!!!";
    private static final String TAG = "PWActBase";

    /**
     * Guards the static refreshRunnable, so scheduling and cancelling cannot interleave.
     */
    private static final Object refreshLock = new Object();

    /**
     * Static and shared by every instance, so at most one ActionBar refresh is pending at a time.
     * While it is set, refreshActionBar from any activity schedules nothing until it runs or
     * cancelRunnables nulls it.
     */
    private static volatile RefreshRunnable refreshRunnable = null;

    /**
     * The Handler that posted the pending refresh, so cancelRunnables can remove that post.
     */
    private static Handler pendingRefreshHandler = null;

    // Handler for when Android system crashes and exception gets thrown
    private static UncaughtHandler exceptionHandler = null;

    /**
     * Guards the static exceptionHandler shared by all activities.
     */
    private static final Object exceptionHandlerLock = new Object();

    /**
     * initDone is set by initActivity, setupCalled by setupResult (and cleared by resetActivity),
     * setupDone by setupDone, cleanupDone by markCleanup, and resetDone by resetActivity.
     */
    private volatile boolean initDone;
    private volatile boolean setupCalled;
    private volatile boolean setupDone;
    private volatile boolean cleanupDone;
    private volatile boolean resetDone;

    /**
     * Built from the runtime subclass name, so log tags name the concrete activity.
     */
    private volatile String activityName = CLogger.shortClassName(getClass().getSimpleName());

    private volatile boolean finishRequested;
    /**
     * Separate from isFinishing(): it records that this class's finish() itself ran, which
     * finishIfRequested uses to avoid a second call.
     */
    private volatile boolean finished;        // Set when finish() was actually called


    private ActivityResultLauncher<Intent> resultLauncher;

    private void ensureCleanupCalled() throws BaseRuntimeException {
        if(!cleanupDone) {
            throw new BaseRuntimeException(
                    "PWActivityBase.cleanup() [" + this.getActivityName() + "]" +
                            " was not called. Did you forget to call super.cleanup() ?");
        }
    }

    private void ensureInitCalled() throws BaseRuntimeException {
        if(!initDone) {
            throw new BaseRuntimeException(
                    "PWActivityBase.init() [" + this.getActivityName() + "]" +
                            " was not called. Did you forget to call super.init() ?");
        }
    }

    private void ensureResetCalled() throws BaseRuntimeException {
        if(!resetDone) {
            throw new BaseRuntimeException(
                    "PWActivityBase.reset() [" + this.getActivityName() + "]" +
                            " was not called. Did you forget to call super.reset() ?");
        }
    }

    private void ensureSetupCalled() throws BaseRuntimeException {
        if(!setupCalled) {
            throw new BaseRuntimeException(
                    "PWActivityBase.setup() [" + this.getActivityName() + "]" +
                            " was not called. Did you forget to call super.setup() ?");
        }
    }

    private void ensureSetupDoneCalled() throws BaseRuntimeException {
        if(!setupDone) {
            throw new BaseRuntimeException(
                    "setupDone() for [" + this.getActivityName() + "] was not called."
                            + " Did you forget to call super?");
        }
    }

    /**
     * Nulls the shared pending refresh so a later refreshActionBar can schedule again.
     */
    private void cancelRunnables() {
        synchronized(refreshLock) {
            refreshRunnable = null;

            Handler handler = pendingRefreshHandler;
            if(handler == null) {
                CLogger.logAtPriority(TAG, Log.VERBOSE, "PWActBase.cancelRunnables -- handler was null. Should it be?");
                return;
            }

            handler.removeCallbacksAndMessages(ACTIONBAR_REFRESH_TAG);
        }
    }

    /**
     * Removes the process-wide default only if it is an UncaughtHandler, and detaches the activity
     * only if it is this one. The shared field is cleared even when a step throws.
     */
    private synchronized void clearUncaughtExceptionHandler() {
        // Preconditions
        if(getExceptionHandler() == null) {
            CLogger.logAtPriority(TAG, Log.DEBUG, "PWActBase.clearUncaughtExceptionHandler -- handler already is null");
            return;
        }

        try {
            // OK; starting now
            CLogger.logAtPriority(TAG, Log.VERBOSE, "PWActBase.clearUncaughtExceptionHandler -- starting...");

            // Clean out the default handler
            boolean removeDefault = false;

            // If the default handler is an UncaughtHandler, clear that as well
            Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Any UncaughtHandler installed as the default is removed, not only the one held in
            // the shared field.
            if ((defaultHandler != null) && (defaultHandler instanceof UncaughtHandler)) {
                removeDefault = true;
            }

            if (removeDefault) {
                Thread.setDefaultUncaughtExceptionHandler(null);
            }

            // Get our handler
            UncaughtHandler handler = getExceptionHandler();

            // Clear handler's activity
            boolean removeActivityRef = false;

            PWActivityBase refAct = handler.getActivity();
            // Another activity may have taken over the shared handler. Drop the reference only
            // when it still points at this instance, so the newer activity stays attached.
            if( (refAct != null) && (this == refAct) ) {
                removeActivityRef = true;
            }

            if(removeActivityRef) {
                handler.setActivity(null);
            }

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "PWActBase.clearUncaughtExceptionHandler -- problem: ", e);

        } finally {
            // Runs even when a step above throws, so the shared field never outlives this call.
            setExceptionHandler(null);        // and mark as 'gone'
        }

        // About to exit
        CLogger.logAtPriority(TAG, Log.VERBOSE, "PWActBase.clearUncaughtExceptionHandler -- done");
    }

    /**
     * Both finish() and onDestroy reach here, so each step is guarded by its flag and runs once.
     * The order is cleanup (which cancels the refresh), then reset, then, in finally, the
     * exception handler.
     */
    private void doCleanup() {
        try {
            Alerter.dismissCurrent();
            // cleanup()
            if( !cleanupDone ) {
                markCleanup();
                // markCleanup may be overridden. If the override skips super, cleanupDone stays
                // false and this throws; the catch below only logs it, and reset is skipped for
                // this call.
                ensureCleanupCalled();
            }

            // reset()
            if( !resetDone ) {
                resetActivity();
                ensureResetCalled();
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in doCleanup: ", e);

        } finally {
            // Runs even when cleanup or reset threw.
            clearUncaughtExceptionHandler();
        }
    }

    /**
     * If FINISH requested, and not finished yet, finish this activity
     */
    private void finishIfRequested(String callerName) {
        // Requires requestFinish() and no earlier finish() call. callerName and cn are not used.
        if(this.isFinishRequested() && !this.isFinished()) {
            @SuppressWarnings("unused")
            String cn = getActivityName();
            finish();
        }
    }

    /**
     * Returns TRUE if finish() was actually called on this activity
     */
    private boolean isFinished() {
        return finished;
    }

    private void logHeapInfo() {
        try {
            @SuppressWarnings("unused")
            ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            @SuppressWarnings("unused")
            int defaultHeapSize = am.getMemoryClass();

            CLogger.debug(TAG, "logHeapInfo -- default heap size (Mb): " + defaultHeapSize);

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "logHeapInfo -- problem: ", e);
        }
    }

    /**
     * Maps an onTrimMemory level to its constant name for logging. Any other level gives
     * "-unknown-".
     */
    private String trimMemoryLevelName(int level) {
        // defaults
        String name = "-unknown-";

        switch(level) {
            case TRIM_MEMORY_COMPLETE:
                name = "TRIM_MEMORY_COMPLETE";
                break;

            case TRIM_MEMORY_MODERATE:
                name = "TRIM_MEMORY_MODERATE";
                break;

            case TRIM_MEMORY_BACKGROUND:
                name = "TRIM_MEMORY_BACKGROUND";
                break;

            case TRIM_MEMORY_UI_HIDDEN:
                name = "TRIM_MEMORY_UI_HIDDEN";
                break;

            case TRIM_MEMORY_RUNNING_CRITICAL:
                name = "TRIM_MEMORY_RUNNING_CRITICAL";
                break;

            case TRIM_MEMORY_RUNNING_LOW:
                name = "TRIM_MEMORY_RUNNING_LOW";
                break;

            case TRIM_MEMORY_RUNNING_MODERATE:
                name = "TRIM_MEMORY_RUNNING_MODERATE";
                break;
        }

        return name;
    }

    /**
     * Set not only the local UncaughtExceptionHandler but also the overall 'default'
     *  UncaughtExceptionHandler used by Android to callback to on a crash
     */
    private synchronized void setupUncaughtExceptionHandler() {

        CLogger.logAtPriority(TAG, Log.VERBOSE, "PWActBase.setupUncaughtExceptionHandler -- starting...");

        // Create our exception handler for safety sake
        UncaughtHandler handler = getExceptionHandler();

        try {
            if (handler == null) {
                // The first activity to get here creates the shared handler, bound to itself.
                setExceptionHandler(createExceptionHandler());
            } else {
                // clear out old handler before setting new one
                clearUncaughtExceptionHandler();

                // Make sure new activity is now set
                handler.setActivity(this);
                setExceptionHandler(handler);
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "PWActBase.setupUncaughtExceptionHandler -- problem: ", e);
        }


        // Get handler and set on default exception handler for Android
        handler = getExceptionHandler();

        // If the default handler is not our handler, then set to our one.
        if(Thread.getDefaultUncaughtExceptionHandler() != handler) {
            Thread.setDefaultUncaughtExceptionHandler(handler);

            String handlerSettingMessage = "PWActBase.setupUncaughtExceptionHandler --"
                    + " using activity-based UncaughtExceptionHandler for " + this;
            CLogger.logAtPriority(TAG, Log.DEBUG, handlerSettingMessage);
        }

        CLogger.logAtPriority(TAG, Log.VERBOSE, "PWActBase.setupUncaughtExceptionHandler -- done");
    }

    ////////////////////////////////////////////////////////////
    //  public methods
    ////////////////////////////////////////////////////////////

    public boolean isFinishingOrRequested() {
        // True right after requestFinish(), before finish() has started.
        return isFinishRequested() || isFinishing();
    }

    /**
     * Configures the ActionBarManager with the default title and then sets up the ActionBar
     * with the current title and subtitle.
     */
    @SuppressWarnings("unused")
    public void setupActionBar2() {
        // Config must come first, because configure reads the title and subtitle it sets.
        setupActionBarConfig(getDefaultTitle());

        // Make sure ActionBar is set-up correctly
        boolean shouldEnableNativeAB = isActionBarEnabled();

        ActionBarHelper.configure(this, getActionBarTitle(), getActionBarSubtitle(),
                shouldEnableNativeAB, shouldEnableNativeAB, "PWActBase.setupActionBar()");

        CLogger.logAtPriority(TAG,  Log.ERROR, "PWActBase.setupActionBar - done");
    }

    /**
     * Holds the activity weakly, so a queued refresh does not keep a destroyed activity reachable.
     * It is single-shot: the reference is cleared after the first read.
     */
    private static class RefreshRunnable implements Runnable {

        private static final String R_TAG = "AB-RefreshRunnable";

        private WeakReference<PWActivityBase> activityRef;

        RefreshRunnable(PWActivityBase activity) {
            activityRef = new WeakReference<PWActivityBase>(activity);
        }

        @Override
        public void run() {

            // Change name of this thread to reflect its action
            String oldThreadName = Thread.currentThread().getName();
            // The Handler is on the main looper, so this renames the main thread for the duration
            // of the run. The finally block restores its name.
            Thread.currentThread().setName(R_TAG);

            try {
                PWActivityBase activity = null;
                if(activityRef != null) {
                    activity = activityRef.get();
                    activityRef.clear();
                }

                if(activity != null) {
                    // Only if not exiting
                    if (!activity.isFinishing()) {
                        activity.invalidateOptionsMenu();
                        activity.setupActionBar2();
                    }
                }

                activityRef = null;
                // Clearing the shared slot lets the next refreshActionBar schedule a new refresh.
                refreshRunnable = null;

            } catch(Exception e) {
                CLogger.logAtPriorityWithThrowable(R_TAG, Log.ERROR, "Problem in " + R_TAG, e);

            } finally {
                // Return this thread to its former name
                Thread.currentThread().setName(oldThreadName);
            }
        }
    }

    /**
     * ActionBarManager is a singleton, so each activity rewrites the title, override and options
     * on setup.
     */
    protected void setupActionBarConfig(String fallbackTitle) {
        ActionBarManager actBarMgr = ActionBarManager.getInstance();

        // Title and Subtitle; fallback title is used when none can be calculated
        actBarMgr.setTitle(fallbackTitle, "PWActBase.actionbarConfig");

        // No back-icon
        actBarMgr.setBackVisible(false);

        // Title Override - Some activities need distinct overrides
        actBarMgr.setTitleOverride(getActionBarTitleOverride(), "PWActBase.actionbarConfig");

        actBarMgr.setOptionsEnabled(true, "PWActBase.actionbarConfig");
    }

    public String getActionBarTitleOverride() {
        // None, by default
        return null;
    }

    public String getDefaultTitle() {
        // Let descendants override this
        return DEFAULT_TITLE;
    }

    /**
     * Returns null for a null intent. The launched activity's getCallerIntentForResult copies this
     * title back under EXTRA_SETMENUTITLE, which restoreActionbarTitle reads.
     */
    protected Intent addCallerMenuTitleExtra(Intent intentToLaunch) {
        if(intentToLaunch == null) {
            // let caller handle this
            return null;
        }

        // We need to find a name which we can send on
        String callerMenuTitle = this.getActionBarTitle();

        // Add it
        intentToLaunch.putExtra("com.evledor.offshore.EXTRA_CALLERMENUTITLE", callerMenuTitle);
        return intentToLaunch;
    }

    /**
     * Overrides must call super, or cleanupDone stays false and doCleanup's check throws.
     */
    protected void markCleanup() {
        // Stop refreshing whenever we exit
        cancelRunnables();

        // Now, done
        cleanupDone = true;
    }

    protected UncaughtHandler createExceptionHandler() {
        return new UncaughtHandler(this);
    }

    protected String getFallbackTitle() {
        return DEFAULT_TITLE;
    }

    /**
     * @param revertToInitialState true will set defaults
     */
    protected void setupActivity(boolean revertToInitialState) {
        // Order: layout, then result and setupCalled, then setupDone. Every exception, including
        // the ensure checks, is logged and swallowed here.
        try {
            logHeapInfo();

            setupLayout(revertToInitialState);

            // Set 'SetupCalled' and prepare result-intent for this activity
            setupResult();

            ensureSetupCalled();

            setupDone();
            ensureSetupDoneCalled();

        } catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "PWActivityBase.setupActivity -- problem: ", e);
        }
    }


    protected boolean isFinishRequested() {
        String message = "PWActivityBase.finishRequested() [" + this.getActivityName() + "]"
                + " -- mFinishRequested? " + finishRequested;
        CLogger.debug(TAG, message);

        return finishRequested;
    }

    /**
     * By default, we load the layout XML.
     */
    protected boolean shouldLoadLayout() {
        return true;
    }



    /**
     * Returns an empty string, never null, when there is no subtitle.
     */
    public String getActionBarSubtitle() {
        if(!this.hasSubtitle()) {
            // none, and not expecting one
            return "";
        }

        ActionBarManager actBarMgr = ActionBarManager.getInstance();

        // Subtitle - Expecting one
        String subtitle = "";

        if(actBarMgr == null) {
            // leave subtitle empty
        } else {
            String subTitle = actBarMgr.getSummary();
            if(subTitle != null) {
                subtitle = subTitle;
            }
        }

        // Return to caller
        return subtitle;
    }

    /**
     * Determines the title text for the ActionBar, using the fallback title when
     * the ActionBarManager has none.
     *
     * @return Description of the action bar title to use.
     */
    public String getActionBarTitle() {
        // Title
        String title;

        // A null or empty manager title falls back to getFallbackTitle().
        ActionBarManager actBarMgr = ActionBarManager.getInstance();
        if(actBarMgr == null) {
            title = "";
        } else {
            title = actBarMgr.getTitle();
        }

        // No title? Use the fallback title
        if(TextUtils.isEmpty(title)) {
            title = getFallbackTitle();
        }

        return title;
    }

    public String getActivityName() {
        return activityName;
    }

    /**
     * Returns the UncaughtHandler shared by the activities.
     */
    protected UncaughtHandler getExceptionHandler() {
        synchronized (getExceptionHandlerLock()) {
            return exceptionHandler;
        }
    }

    /**
     * Produces a Handler on the main looper, used for ActionBar refreshes.
     * Subclasses may override this to provide a Handler of their choice.
     */
    public Handler createMainHandler() {
        // A new Handler is created on every call.
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronization object for the exception handler.
     */
    public Object getExceptionHandlerLock() {
        return exceptionHandlerLock;
    }

    protected void reloadLayoutIfNeeded() {
        if(shouldLoadLayout()) {
            AppUtils.applyLayout(this);
        }
    }

    @Override
    public void finish() {
        // super.finish() sits in finally, so the activity finishes even if cleanup throws.
        // finished is set first, so finishIfRequested will not call finish() again.
        try {
            doCleanup();
        } catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".finish -- problem: ", e);
        } finally {
            // NOW, we can actually finish this
            finished = true;

            super.finish();
        }
    }

    public boolean isActionBarEnabled() {
        boolean enabled = false;

        ActionBarManager actBarMgr = ActionBarManager.getInstance();
        if( actBarMgr != null ) {
            enabled = actBarMgr.isEnabled();
        }

        return enabled;
    }




    /**
     * Whether this activity shows a subtitle in the ActionBar.
     */
    protected boolean hasSubtitle() {
        // means this assumes no subtitle
        return false;
    }

    /**
     * Launches the developer options settings; only done when this is the {@link MenuActivity}.
     */
    protected void launchDevOptions(Bundle extras) {
        if (!(this instanceof MenuActivity))
            return;

        // Set up pw-prefs menu to get developer options list
        Intent intent = new Intent(this, DevOptionsSettings.class);

        // ... add any extras
        if(extras != null) {
            intent.putExtras(extras);
        }

        // ... add caller name
        intent = addCallerMenuTitleExtra(intent);

        // ... and now launches
        resultLauncher.launch(intent);
    }

    /**
     * Builds the intent returned as result to the caller, carrying over the caller's menu title.
     */
    @SuppressWarnings("unused")
    protected Intent getCallerIntentForResult() {
        // Note: still should return a valid intent [but not the same one as we got!]
        Intent callerIntent = this.getIntent();
        // Always returns a fresh, non-null intent, even when there is no caller intent or no
        // extras.
        Intent intent = new Intent();

        // If we don't have one, return
        if(callerIntent == null) {
            return intent;
        }

        // Get any extras
        Bundle extras = callerIntent.getExtras();

        // If we have extras, then
        if (extras != null) {
            // we have EXTRAS; now, do we have our special marker?
            CharSequence callerMenuTitle = extras.getCharSequence
                    ("com.evledor.offshore.EXTRA_CALLERMENUTITLE");

            // A "caller menu title"?
            if(callerMenuTitle != null) {
                // Uses a different name
                intent.putExtra("com.evledor.offshore.EXTRA_SETMENUTITLE", callerMenuTitle);
            }
        }

        // Returns an intent prepared for returning as result
        return intent;
    }

    public void logDebug(String message) {
        CLogger.logAtPriority(TAG, Log.DEBUG, message);
    }

    /**
     * Called before the main (onCreate) logic for the child activity.
     *
     * Methods in this method
     *  - setupUncaughtExceptionHandler() -- sets our exception handler as Android's default
     *      exception handler
     */
    protected void initActivity() {
        try {
            // Exception handling
            setupUncaughtExceptionHandler();

            // state management
            AppDelegate.resetUserExiting();

            // Device info
            OffshoreApp.updateUserAgent();

            SentryHelper.setupSentry(this);

            // Now done
            initDone = true;

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Problem in PWActivityBase.init: ", e);
        }
    }

    protected void requestFinish() {
        // Indicate finish is requested
        this.finishRequested = true;

        String message = "PWActivityBase.requestFinish() [" + this.getActivityName() + "]"
                + " -- mFinishRequested set!";
        CLogger.debug(TAG, message);
    }

    // ----------------- Lifecycle events -------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Let parent handle the work
        super.onConfigurationChanged(newConfig);

        // Update the layout for the current configuration
        reloadLayoutIfNeeded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // MUST come first!
            super.onCreate(savedInstanceState);

            // ----------------- Common initialization -------------------

            initActivity();

            // Make sure init method called properly
            ensureInitCalled();

            // ----------------- Common setup -------------------

            setupActivity(true);

        } catch (Exception e) {
            // Make sure we get word to the developer
            CLogger.errorWithThrowable(TAG, "problem in PWActivityBase.onCreate", e);
        }

        // Done
        String message = getActivityName() + ".onCreate -- done.";
    }

    @Override
    protected void onDestroy() {
        // Capture the name before the cleanup
        String activityName = this.getActivityName();
        try {

            // ------------------- Cleanup the Activity ------------------

            doCleanup();

        } catch (Exception e) {
            // Problem
            CLogger.errorWithThrowable(TAG, activityName + ".onDestroy - exception", e);

        } finally {
            // Release core objects, etc.
            super.onDestroy();
        }

        // Done
        String message = activityName + ".onDestroy -- done.";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes getIntent(), and so getCallerIntentForResult, see the
        // newest intent.
        super.onNewIntent(intent);

        // keep calling new intent
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // Let parent handle its logic
        super.onPause();

        // Called when leaving current activity, so disable any sort of transition
        overridePendingTransition(0,0);

        // Cancel drawing runnables
        cancelRunnables();

        String message = getActivityName() + ".onPause -- done.";
    }

    @Override
    protected void onResume() {
        // Let parent handle its logic
        super.onResume();

        // Update actionbar to make sure we reflect most recent info
        refreshActionBar();

        String activityName = this.getActivityName();

        // Runs after the refresh is scheduled. A pending finish request is honoured here and in
        // onStart.
        finishIfRequested("onResume");

        String message = activityName + ".onResume -- done.";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // catch case where this activity was started with finishRequest set
        finishIfRequested("onStart");

        String message = getActivityName() + ".onStart -- done.";
    }

    @Override
    protected void onStop() {
        super.onStop();

        String message = getActivityName() + ".onStop -- done.";
    }

    @Override
    public void onTrimMemory(int level) {
        // Let parent do its thing
        super.onTrimMemory(level);

        String levelName = trimMemoryLevelName(level);
        CLogger.debug(TAG, "onTrimMemory -- now: " + levelName);
    }

    /**
     * Resets the ActionBarManager shared by all activities. The flags are set in finally even when
     * the reset fails. Clearing setupCalled makes ensureSetupCalled fail until setupResult runs
     * again.
     */
    protected void resetActivity() {
        try {

            // Reset ActionBar information
            ActionBarManager.getInstance().reset();

        } catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "PWActivityBase.reset -- problem; incomplete: ", e);

        } finally {

            resetDone = true;
            setupCalled = false;
        }
    }

    protected void restoreActionbarTitle(Intent intentToCallWith) {
        Bundle bundle = intentToCallWith.getExtras();
        if (bundle != null) {
            CharSequence callerMenuTitle = bundle.getCharSequence("com.evledor.offshore.EXTRA_SETMENUTITLE");
            if (callerMenuTitle != null) {
                setActionbarTitle((String)callerMenuTitle, "PWActBase.restoreActionbarTitle");
            }
        }
    }

    /**
     * Sets the ActionBar title text.
     *
     * @param newTitle Title to be shown on ActionBar of this activity.
     * @param source Indicates who sent call to set actionbar title.
     */
    public void setActionbarTitle(String newTitle, String source) {
        ActionBarManager actBarMgr = ActionBarManager.getInstance();
        if(actBarMgr == null) {
            CLogger.logAtPriority(TAG,  Log.ERROR, ".setActionbarTitle -- ActionBarManager was null. FAILED!");

        } else {
            actBarMgr.setTitle
                    (newTitle, "PWActBase.setActionbarTitle --  {" + source + "}");
        }
    }

    @Keep
    public void refreshActionBar() {
        synchronized (refreshLock) {
            // Do not schedule if exiting
            if (this.isFinishing()) {
                return;
            }

            Handler refreshHandler = createMainHandler();

            if(refreshHandler == null) {
                return;
            }

            // Already created?
            if( refreshRunnable == null ) {
                // Must refresh

                refreshRunnable = new RefreshRunnable(this);

                // The time is on the uptime clock, the same base postAtTime uses. For example, an
                // uptime of 50,000 ms gives a run at 50,100 ms. The token lets
                // removeCallbacksAndMessages find the post.
                long uptimeMillis = SystemClock.uptimeMillis() + 100;        // 100ms delay

                refreshHandler.postAtTime(refreshRunnable, ACTIONBAR_REFRESH_TAG, uptimeMillis);
                pendingRefreshHandler = refreshHandler;
            }
        }
    }

    /**
     * Passing null clears the shared handler. The field is static, so this affects every activity.
     */
    protected void setExceptionHandler(UncaughtHandler exceptionHandler) throws BaseRuntimeException {
        // Preconditions
        if(exceptionHandler == null) {
            CLogger.logAtPriority(TAG, Log.DEBUG, "PWActBase.setExceptionHandler -- clearing handler for " + this);

        } else {
            CLogger.logAtPriority(TAG, Log.DEBUG, "PWActBase.setExceptionHandler -- setting handler for " + this);
        }

        synchronized (getExceptionHandlerLock()) {
            // Set this one!
            this.exceptionHandler = exceptionHandler;
        }
    }

    @Override
    public void setRequestedOrientation(int newOrientation) {

        // An unchanged value is not passed to the framework.
        int currentOrientation = getRequestedOrientation();

        // NOT overwriting if the same value
        if(newOrientation == currentOrientation) {
            return;
        }

        // Let parent handle it
        super.setRequestedOrientation(newOrientation);
    }


    /**
     * The default result is RESULT_CANCELED, carrying the caller's menu title back. A later
     * setResult call replaces it. This also sets the flag that ensureSetupCalled checks.
     */
    protected void setupResult() {
        // Get any data passed to us
        Intent callerResult = getCallerIntentForResult();

        // Mark result code to calling activity IFF this activity cannot maintain the result (normal)
        setResult(RESULT_CANCELED, callerResult);

        // Mark setup as done
        setupCalled = true;
    }

    /**
     * registerForActivityResult must run before the activity reaches STARTED. It is reached from
     * onCreate via setupActivity and setupDone. Results are ignored by the empty callback.
     */
    protected void setupResultLauncher() {
        // Preemptively create a result launcher; results are ignored
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                    }
                });
    }

    /**
     * Marks setup as done, then sets up the result launcher, the hook and the ActionBar.
     */
    protected void setupDone() {
        // Mark setup as complete
        setupDone = true;

        try {
            // Setup ResultLauncher for returning to calling activity properly
            setupResultLauncher();

            // HOOK
            setupHook();

            // Set up the actionbar
            setupActionBar2();

            // Showing values to assist with debugging
            showValuesDirectory();

        } catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".setupDone -- problem: ", e);
        }
    }

    protected void setupLayout(boolean revertToInitialState) {
        if(revertToInitialState) {
            // If has a layout, according to child class
            if(this.shouldLoadLayout()) {
                // Update the layout for the current configuration
                AppUtils.applyLayout(this);
            }
        }

        // Now, let child create the needed views
        //   - this is a CRITICAL step
        loadLayout();
    }

    private void showValuesDirectory() {
        try {

            // Show values-values, because that's tough to find at times
            if(CLogger.isLoggingEnabled()) {
                // Shown only in debug builds of the logger. Any failure is ignored.
                int res = R.string.values_from;
                String valuesFrom = getResources().getString(res);
                String infoFrom = "'values' from /" + valuesFrom + " ...";

                AppUtils.showToastFromFrontmost(infoFrom);
            }

        } catch (Exception e) {
            // ignored
        }
    }

    @SuppressWarnings("EmptyMethod")
    public void onActivityResultCompat(int resultCode, Intent data,
                                       boolean passThroughResults, String origin) {
        // By default, do nothing .... up to descendants
    }

    // --------------------- HOOK METHODS ---------------------

    @SuppressWarnings("EmptyMethod")
    protected void setupHook() {
        // Nothing currently
    }

    // HOOK in which descendants load their layout.
    protected abstract void loadLayout();
}
