package com.evledor.mobile.android.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import actionbar.ActionBarHelper;
import com.evledor.mobile.android.setn.PWSharedSettings;
import app.settings.PwSettings;

/**
 * Base for the app's fragments. Attach registers with the host's back handler, onCreateView()
 * inflates getId_layout(), onViewCreated() runs the setupFragment() chain, and onDetach() undoes
 * what attach set up.
 */
public abstract class PWFragmentBase extends Fragment implements BackKeyListener, PageNameUtils {

    // -----------------------
    //
    // -- statics & consts
    //
    // -----------------------

    public static final String DIE = "f!!";

    private static final String TAG = PWFragmentBase.class.getSimpleName();

    private static final Object REFRESH_LOCK = new Object(); // to lock start/stop updates

    private ItemListener                mBackButtonHandler;
    /**
     * Computed from the runtime class, so each subclass logs under its own short name.
     */
    private String                      mClassname = CLogger.shortClassName(getClass().getName()); // shortName
    private boolean                     mFinishFragmentCalled;
    private Handler                     mHandler;
    private boolean                     mIsAttached;
    private PWFragmentActivityBase      mParentActivity;
    private Runnable                    mMenuRefreshRunnable;
    private boolean                     mSetupFragmentCalled;
    /**
     * Volatile because the refresh runnable reads it on the main looper while start and stop write
     * it under REFRESH_LOCK.
     */
    private volatile boolean            mStopRunnable = false;

    // -----------------------
    //
    // -- private mems only
    //
    // -----------------------
    private void doSetup(View v) {
        // Any exception from subclass setup, a missing super call or missing settings is logged
        // here and not rethrown. The view stays up, but setupDone() is skipped.
        try {
            setupFragment(v);           // notify subclass
            // Must follow setupFragment(), since the base setupFragment() is what sets the flag.
            testSetupFragmentChain();   // throws if super.setupFragment() wasn't called
            setupDone();
        }
        catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "problem in doSetup", e);
        }
    }

    // ---------------------------------------------------------------------------------
    /**
     * implement ~abstract method test
     */
    private void testSetupFragmentChain() throws NotOverriddenException {

        // The flag is set only after the base settings check passes. Missing settings therefore
        // fail with SettingsException before this check is reached.
        if ( !mSetupFragmentCalled )
            throw new NotOverriddenException(TAG + ".setupFragment() [" + getClassname() + "] was not called. " +
                                             "Did you forget to call super.setupFragment() ?");
    }

    /**
     * Unwraps the given context to its Activity, if there is one.
     */
    private Activity toActivity(Context context) {
        // Walks ContextWrapper base contexts until an Activity is found; a null or non-wrapper
        // context yields null.
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            return context instanceof Activity ? (Activity)context : toActivity(((ContextWrapper)context).getBaseContext());
        }

        return null;
    }

    // ---------------------------------------------------------------------------------

    /**
     * Called in response to this fragment detaching, to clean up any resources
     * setup when attaching, etc. Overrides MUST call super, preferably first. :)
     * This call is the inverse of {@link #doAttach()}.
     *
     * NB: the member vars are purposely set to null, leaving the fragment
     * half-baked until {@link #doAttach()} has been called again.
     *
     * @see #onDetach()
     */
    protected void cleanupFragment() {

        // -- log some info about this detach
        try {
            // The parent activity is null before onActivityCreated(); the resulting exception is
            // only logged.
            String activityName = getParentActivity().getClass().getName();
            CLogger.warn(TAG, "cleanupFragment -- starting cleanup! Owning Activity is: " + activityName);
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.DEBUG, "cleanupFragment -- problem logging activity name", e);
        }

        // -----------------

        CLogger.debug( TAG, TAG + ".cleanupFragment -- starting..." );

        // Must run before mHandler is cleared. removeCallbacks() only matches messages posted
        // through the same Handler, so a fresh one from getHandler() would leave the pending
        // refresh queued.
        stopRegularActionbarRefresh();
        mHandler = null;
        mParentActivity = null; // use getActivity() for access
        mBackButtonHandler = null;
        // Cleared so the next onAttach() runs doAttach() again.
        mIsAttached = false;

        CLogger.debug( TAG, TAG + ".cleanupFragment -- done" );
    }

    /**
     * Set any instance vars for operation. This is not final, just abstracting these out of {@link #onAttach(Activity)}
     * so they can both be called. Overrides must call super, preferably first.
     * This call is the inverse of {@link #cleanupFragment()}.
     */
    protected void doAttach() {

        // -- common stuff everyone needs
        try {
            // Registers once per attach cycle. The host activity must implement ItemListener;
            // a failed cast is logged and leaves the field null.
            if ( mBackButtonHandler == null ) {

                FragmentActivity parentAct = getActivity();
                if( parentAct != null ){
                    mBackButtonHandler = (ItemListener)parentAct;
                    mBackButtonHandler.onItemAdded(this);
                } else {
                    CLogger.warn(TAG, "doAttach -- getActivity returned null!" );
                }
            }
        } catch ( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "onAttach(fragment) -- problem setting BackButtonHandlerInterface", e );
        }

        // Set even when registration failed, so onAttach() will not retry it.
        mIsAttached = true;
    } // doAttach

    //--------------------------------------------------------------------
    //
    //  Public methods
    //
    //--------------------------------------------------------------------

    /**
     * Hides this fragment and stops the regular action bar refresh.
     */
    public void finishFragment() {

        CLogger.debug(TAG, getClassname() + "finishFragment -- starting..." );

        try {
            // mParentActivity is set only in onActivityCreated(). Before that the hide is skipped,
            // but the finishing flag and the refresh stop still apply.
            FragmentActivity activity = getParentActivity();
            if ( activity != null )
                activity.getSupportFragmentManager().beginTransaction()
                                                    .hide( this )
                                                    .commit();
        }
        catch ( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "problem hiding UI", e );
        }

        mFinishFragmentCalled = true;

        stopRegularActionbarRefresh();

        CLogger.debug(TAG, getClassname() +  "finishFragment -- done" );
    }

    protected boolean fragmentIsFinishing() { return mFinishFragmentCalled; }

    public String getClassname() { return mClassname; }

    /**
     * Lazily creates a handler on the main looper.
     */
    public Handler getHandler() {

        // Recreated on demand after cleanupFragment() clears it.
        if ( mHandler == null )
            mHandler = new Handler(Looper.getMainLooper());

        if ( mHandler == null )
            CLogger.warn( TAG, "WARNING: getHandler is returning null!" );

        return mHandler;
    }

    /**
     * Owning activity.
     * @return activity managing this fragment, null if too early
     */
    public PWFragmentActivityBase getParentActivity() { return mParentActivity; }

    protected boolean haveAttached() {
        return mIsAttached;
    }

    // --------------------
    //
    // -- callbacks | internals
    //
    // --------------------

    /**
     * Loads the server settings and the shared default settings.
     */
    protected void loadSettingsForFragment() {
        PwSettings.getInstance();
        PWSharedSettings.loadPrefs();
    }

    /**
     * Used to change the descriptive menu title appearing below the app name.
     * Defaults to classic "Offshore". See {@link  #setupFragment(View)}
     *
     * @return fragment-specific menu title, defaults to super impl
     */
    protected String getMenuTitle() { return "Offshore"; }

    /**
     * Layout resource inflated by onCreateView().
     */
    protected abstract int getId_layout();

    /**
     * For ActionBar trailing text.
     *
     * @return optional summary description, defaults to null
     */
    public String actionbarSummary() {  return null; }

    protected boolean hasHomeIcon() {
        return false;
    }

    protected boolean hasBackIcon() {
        return false;
    }

    public void onHide() {
    }

    public void onShow() {

        setupActionBar();
    }

    protected void refreshMenuForFragment() {

        try {
            // A null parent activity (before onActivityCreated() or after detach) makes this a
            // logged no-op.
            getParentActivity().invalidateOptionsMenu();
        }
        catch ( NullPointerException npe ) {
            CLogger.infoWithTag( TAG, "refreshMenuForFragment -- parent activity is null!" );
        }
    }

    /**
     * Runs on every onShow() and once a minute while the periodic refresh is active.
     */
    protected void setupActionBar() {
        boolean hasHomeIcon = hasHomeIcon();
        boolean hasBackIcon = hasBackIcon();
        ActionBarHelper.configureFromFragment(this, getMenuTitle(), actionbarSummary(), hasHomeIcon, hasBackIcon, TAG + ".setupActionBar");
        refreshMenuForFragment();
    }

    protected void setParentActivity( PWFragmentActivityBase parentActivity ) { mParentActivity = parentActivity; }

    /**
     * Override in subclass to set whatever UI hassles exist in the particular fragment.
     * Call super(v) first.
     * @param v Root view, passed in from the child fragment generally. Just in case you need to do findViewById()
     * @see #setupDone()
     */
    protected void setupFragment(View v) {

        // check missing settings
        if ( !PwSettings.getInstance().isReady() ) {
            // Settings must already be loaded by the host activity, see loadSettingsForFragment().
            // The exception is caught in doSetup(), so setupDone() does not run.
            CLogger.error( TAG, "ERROR: fragment needs to be contained in an activity that loads settings!" );
            throw new SettingsException( "ERROR: fragment needs to be contained in an activity that loads settings!" );
        }

        mSetupFragmentCalled = true;
    }

    /**
     * Callback to indicate setupFragment is complete.
     */
    protected void setupDone() {
        // noop callback -- implement in subclass if necessary
    }

    /**
     * Regular periodic refresh of ActionBar properties, repeated once a minute
     * via the fragment's Handler until {@link #stopRegularActionbarRefresh()} is called.
     */
    protected void startRegularActionbarRefresh() {

        // The lock is static, so start and stop calls from every fragment instance serialize on
        // it.
        synchronized ( REFRESH_LOCK ) {

            if ( !mStopRunnable ) {

                // The runnable re-arms itself by calling this method again, giving a refresh every
                // minute until stopped.
                if ( mMenuRefreshRunnable != null )
                    getHandler().removeCallbacks(mMenuRefreshRunnable);
                mMenuRefreshRunnable = new Runnable() {

                    private static final String TASK_TAG = "FB-regularMenuRefresh";

                    @Override
                    public void run() {
                        // Rechecked at run time because the runnable may already be queued when
                        // stop is requested.
                        if (!mStopRunnable) {   // check in case we've been cancelled

                            setupActionBar();

                            startRegularActionbarRefresh();
                        }
                    } // run
                }; // runnable

                Handler h = getHandler();
                if ( h != null )
                    h.postDelayed(mMenuRefreshRunnable, 60000L );

                mStopRunnable = false; // mark we started it
            }
        }
    } // startRegularActionbarRefresh

    // ---------------------------------------------------------------------------------

    /**
     * Clean up action bar's runnable, remove enqueued elems.
     * Call at end of cleanup of any fragment that uses
     * {@link #startRegularActionbarRefresh()}.
     */
    protected void stopRegularActionbarRefresh() {

        // mStopRunnable is reset to false once any pending runnable has been removed, so later
        // starts work again.
        synchronized ( REFRESH_LOCK ) {

            // cancel pending timer
            mStopRunnable = true;

            if ( mMenuRefreshRunnable != null ) {

                Handler h = getHandler();
                if ( h != null )
                    h.removeCallbacks(mMenuRefreshRunnable);

                mMenuRefreshRunnable = null;
            }
            mStopRunnable = false;
        }
    }

    // --------------------
    //
    // -- callbacks
    //
    // --------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must extend PWFragmentActivityBase, otherwise this cast throws.
        PWFragmentActivityBase activity = (PWFragmentActivityBase) getActivity();
        if ( activity == null ) {
            CLogger.logAtPriority( TAG, Log.WARN, "WARNING: onActivityCreated -- activity is null! _NOT_ starting webview!" );
            return;
        }

        // The parent activity is set here rather than on attach, so getParentActivity() stays null
        // until now.
        setParentActivity(activity);
        activity.onFragmentActivityCreated();
    }

    @Override
    public void onAttach( Activity activity ) {

        super.onAttach(activity);

        getClassname();

        // The support Fragment's onAttach(Context) also calls onAttach(Activity), so both
        // overloads can run for one attach. This guard keeps doAttach() to a single call.
        if ( !haveAttached() )
            doAttach();
    }

    @Override
    @TargetApi( 23 )
    public void onAttach( Context context ) {

        super.onAttach(context);

        getClassname();

        if ( !haveAttached() )
            doAttach();
    }

    /**
     * Default back handling: finishes this fragment.
     *
     * @return true if handled here in the fragment
     */
    @Override
    public boolean onBackKey() {

        finishFragment();
        return true; // handled here
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View v = null;

        try {

            String startMsg = "onCreateView(" + getClassname() + ") -- starting...";

            // attachToRoot is false because the fragment manager adds the view to the container
            // itself. On failure null is returned and the fragment has no view.
            v = inflater.inflate( getId_layout(), container, false );

        } catch ( Exception e ) {
            CLogger.warnWithThrowable(TAG, "problem in onCreateView", e);
        }

        return v;
    }   // onCreateView

    // ---------------------------------------------------------------------------------
    @Override
    public void onDetach() {

        // -- common stuff everyone needs
        try {
            // Unregisters through the parent activity rather than the stored handler;
            // PWFragmentActivityBase is itself an ItemListener.
            if ( mBackButtonHandler != null ) {

                PWFragmentActivityBase parentAct = getParentActivity();
                if ( parentAct != null ) {
                    mBackButtonHandler = parentAct;
                    mBackButtonHandler.onItemRemoved( this );
                } else {
                    CLogger.warn(TAG, "onDetach -- getParentActivity returned null!" );
                }
            }
        } catch ( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "onDetach(fragment) -- problem removing BackButtonHandlerInterface", e );
        }

        // -----------------
        cleanupFragment();

        super.onDetach();
    } // onDetach

    // ---------------------------------------------------------------------------------
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden)
            onHide();
        else
            onShow();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Setup runs once the view exists, so subclasses can look up child views in v.
        doSetup(v);
    }

}
