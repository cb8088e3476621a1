/*
 * Abstract base for the app's fragments that ties each one to its hosting PWFragmentActivityBase
 * and runs setup in a fixed order. onAttach registers the fragment with the activity as an
 * ItemListener, onCreateView inflates the subclass layout, and onViewCreated runs setupFragment,
 * checks that the super chain ran, calls setupDone and only then stores the parent reference.
 * onDetach unregisters through that parent and cleanupFragment clears the handler, parent and
 * attach state so a later attach starts fresh. A lazily created main-looper Handler also carries
 * an optional action bar refresh that repeats every 60 seconds until stopped.
 */
package com.evledor.mobile.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import actionbar.ActionBarHelper;
import app.settings.PwSettings;

import com.evledor.mobile.android.setn.PWSharedSettings;

// NOTE: fragments exist *only* as children of activities -- so we need to make sure we can always 
//        get the parent activity reference -- since <Activity>BaseFragment is useless w/o it (almost all 
//        APIs in BaseFragment access methods in the parent activity...

public abstract class BaseFragment extends Fragment implements BackKeyListener
{
	private static final String TAG = "p";

	public static final String DIE = "f!!";
	
	/**
	 * Layout resource id that onCreateView inflates; each subclass supplies its own.
	 */
	protected abstract int getId_layout();
	
    //----------------------------------------------------------------------------------------------
    private ItemListener mBackButtonHandler;
    /**
     * Set by doAttach and cleared by cleanupFragment, so onAttach runs doAttach once per attach
     * cycle.
     */
    private boolean mIsAttached;				// did we go through onAttach...
    
    /**
     * Created on the first getHandler call and dropped in cleanupFragment; the refresh task is
     * posted to it.
     */
    private Handler mHandler;
    
    /**
     * Set only in BaseFragment.setupFragment; testSetupFragmentChain reads it to detect an
     * override that skipped super.
     */
    private boolean mSetupFragmentCalled;
    
    /**
     * Filled by saveParentRef after setup in onViewCreated, or by setParentActivity; null before
     * the first view creation and after cleanupFragment.
     */
    private PWFragmentActivityBase mParentActivity;
    /**
     * Set by finishFragment and not cleared in this class; fragmentIsFinishing reports it.
     */
    private boolean mFinishFragmentCalled;
    private String mClassname;
    
    //----------------------------------------------------------------------------------------------
    private volatile boolean mStopRunnable     = false;
    /**
     * Static, so every BaseFragment instance serializes its refresh start and stop on this one
     * lock.
     */
    private static final Object REFRESH_LOCK   = new Object();
    /**
     * Pending refresh task, kept so it can be removed from the handler before a new one is posted
     * or when refresh stops.
     */
    private Runnable mMenuRefreshRunnable;
    
    
    //----------------------------------------------------------------------------------------------
    public BaseFragment()
    {
		super();
		
		// Uses the runtime class, so log lines name the concrete subclass rather than
		// BaseFragment.
		mClassname = CLogger.shortClassName(getClass().getName());
    }
 
    
    //----------------------------------------------------------------------------------------------
    private void doSetup(final View view)
    {
    	// If setupFragment throws (for example when settings are not ready) or the chain check
    	// fails, the exception is logged here and setupDone is skipped; onViewCreated still saves
    	// the parent reference afterwards.
    	try {
    		setupFragment(view);
    		// Must follow setupFragment: an override that never reached super.setupFragment leaves
    		// the flag false and this throws.
    		testSetupFragmentChain();
    		setupDone();
    	}
    	catch (Exception e) {
    		CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in doSetup: ", e);
    	}
    }
    
    
    //----------------------------------------------------------------------------------------------
    private void saveParentRef(final String caller)
    {
    	// The cast throws ClassCastException if the host is another activity type; a null activity
    	// is still stored, after the warning.
    	PWFragmentActivityBase activityRef = (PWFragmentActivityBase)getActivity();
    	if (null == activityRef) {
    		CLogger.logAtPriority(TAG, Log.WARN, caller + " -- WARNING: activity is null!");
    	}
    	setParentActivity(activityRef);
    }
    
    
    //----------------------------------------------------------------------------------------------
    private void testSetupFragmentChain()
    throws BaseRuntimeException
    {
        if (! mSetupFragmentCalled) {
            throw new BaseRuntimeException(TAG + ".setupFragment() [" + getClassname() + "] was not called. Did you forget to call super.setupFragment() ?");
        }
    }
	
    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity; returns
     * null for a null context or a chain that ends without one.
     */
    private Activity toActivity(final Context context)
    {
    	if (null == context) {
    		return null;
    	}
    	
    	if (context instanceof ContextWrapper) {
    		if (context instanceof Activity) {
    			return (Activity) context;
    		}
    		else {
    			return toActivity(((ContextWrapper) context).getBaseContext());
    		}
    	}
    	
    	return null;
    }
    
    //----------------------------------------------------------------------------------------------
    public String actionbarSummary()
    {
    	// Overrides of this method can use this for an explanatory text line under the actionbar title
    	return null;	// base implementation returns nothing -- subclasses can provide something specific
    }
    
    
    //----------------------------------------------------------------------------------------------
    public void cleanupFragment()
    {
    	try {
    		// Logging of the owning activity has its own try so a failure there cannot stop the
    		// cleanup below.
    		String parentClassName = "-null-";
	    	PWFragmentActivityBase parent = getParentActivity();
	    	if (null != parent) {
	    		parentClassName = parent.getClass().getName();
	    	}
	    	CLogger.unconditionalInfo(TAG, "cleanupFragment -- starting cleanup! Owning Activity is: " + parentClassName);
    	}
    	catch (Exception e) {
    		CLogger.logAtPriorityWithThrowable(TAG, Log.DEBUG, "cleanupFragment -- problem logging activity name", e);
    	}
    	
        CLogger.infoWithTag(TAG, TAG + ".cleanupFragment -- starting...");

        // Runs before mHandler is cleared so the pending task is removed from the same handler it
        // was posted to; after clearing, getHandler would build a new one.
        stopRegularActionbarRefresh();

        mHandler = null;
        mParentActivity = null;
        mBackButtonHandler = null;
        // Clearing this lets the next onAttach run doAttach again and register with the new
        // activity.
        mIsAttached = false;
        
        CLogger.infoWithTag(TAG, TAG + ".cleanupFragment -- done");
    }
    
    /**
     * Called from onAttach once per attach cycle; registration happens only while no ItemListener
     * is held.
     */
    protected void doAttach()
    {
        try {
        	FragmentActivity activity = getActivity();
            // A null activity skips registration but still sets up result callbacks; a held
            // listener skips both, so a repeated call does not register twice.
            if (mBackButtonHandler == null) {
                if (activity != null) {
                    // The host must implement ItemListener; otherwise the cast throws, is logged
                    // below, and the fragment still counts as attached.
                    mBackButtonHandler = (ItemListener)activity;
                    mBackButtonHandler.onItemAdded(this);
                }
                setupFragmentResultCallbacks();
            }
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "onAttach(fragment) -- problem: ", e);
        }        
        // Set even when registration failed, so onAttach will not retry until cleanupFragment
        // clears it.
        mIsAttached = true;
    }
    

    //----------------------------------------------------------------------------------------------
    protected void finishActivity()
    {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    
    //----------------------------------------------------------------------------------------------
    public void finishFragment()
    {
        CLogger.infoWithTag(TAG, getClassname() + "finishFragment -- starting...");

    	try {
            // Null while no parent reference is stored, in which case nothing is removed but the
            // fragment is still marked finishing.
            FragmentManager fm = getSupportFragmentManager();
            if (null != fm) {
            	// commit schedules the removal on the fragment manager rather than running it at
            	// once.
            	fm.beginTransaction().remove(this).commit();
            }
    	}
    	catch (Exception e) {
    		// log it but continue on...
    		CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem hiding UI", e);
    	}
    	
    	// Set even when the removal failed or no fragment manager was available.
    	mFinishFragmentCalled = true;
        
        stopRegularActionbarRefresh();

        CLogger.infoWithTag(TAG, getClassname() + "finishFragment -- done");
    }

    
    //----------------------------------------------------------------------------------------------
    protected boolean fragmentIsFinishing()
    {
        return mFinishFragmentCalled;
    }

    
    //----------------------------------------------------------------------------------------------
    public String getClassname()
    {
    	return mClassname;
    }
    

    //----------------------------------------------------------------------------------------------
    public Handler getHandler()
    {
    	// Bound to the main looper, so posted tasks run on the UI thread whichever thread calls
    	// this.
    	if (null == mHandler) {
    		Looper looper = Looper.getMainLooper();
    		mHandler = new Handler(looper);
    	}
    	
    	if (null == mHandler) {
    		CLogger.unconditionalInfo(TAG, "WARNING: getHandler is returning null!");
    	}
    	
    	return mHandler;
    }


   //----------------------------------------------------------------------------------------------
    protected String getMenuTitle() {
        // Default action bar title used by setupActionBar; subclasses override to supply their
        // own.
        return "Offshore";
    }
    
    
    //----------------------------------------------------------------------------------------------
    public PWFragmentActivityBase getParentActivity()
    {
    	return mParentActivity;
    }


    //----------------------------------------------------------------------------------------------
    public FragmentManager getSupportFragmentManager()
    {
		// Goes through the stored parent, not getActivity, so this is null until a parent has been
		// saved and again after cleanupFragment.
		FragmentActivity activity = getParentActivity();
		return activity == null ? null : activity.getSupportFragmentManager();
	}


    //----------------------------------------------------------------------------------------------
    protected boolean hasBackIcon()
    {
        return false;
    }
    
    
    //----------------------------------------------------------------------------------------------
    protected boolean hasHomeIcon()
    {
        return false;
    }
        
    
    //----------------------------------------------------------------------------------------------
    protected boolean haveAttached()
    {
        return mIsAttached;
    }

    
    //----------------------------------------------------------------------------------------------
	protected void loadSettingsForFragment() {
		// make sure that settings are loaded now
		PwSettings.getInstance().clearConstructing();
		PWSharedSettings.loadPrefs();
	}
	
	
    @Override
    @CallSuper
    public void onAttach( final Context context )
    {
        super.onAttach( context );

        getClassname();

        // Guards against a second doAttach within one attach cycle; the flag resets only in
        // cleanupFragment.
        if (! haveAttached()) {
	        doAttach();
        }
    }


    @Override
    public boolean onBackKey()
    {
        // Removal and refresh stop go through finishFragment; returning true tells the caller the
        // key is handled.
        finishFragment();
        return true;
    }
    
    
    //----------------------------------------------------------------------------------------------
    @Override
    @CallSuper
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = null;
        
        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself; on failure the error is logged and null is returned.
            view = inflater.inflate(getId_layout(), container, false);
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in onCreateView: ", e);
        }

        return view;
    }

    
    //----------------------------------------------------------------------------------------------
    @Override
    @CallSuper
    public void onDetach()
    {
    	// Errors while unregistering are logged so that cleanupFragment and super.onDetach still
    	// run.
    	try {
    		if (mBackButtonHandler != null) {
    			// Unregistration uses the stored parent, so it only happens after onViewCreated
    			// saved one; otherwise it is only logged.
    			ItemListener oldListener = getParentActivity();
    			if (oldListener != null) {
    				mBackButtonHandler = oldListener;
    				oldListener.onItemRemoved(this);
    			}
    			else {
    				CLogger.unconditionalInfo(TAG, "onDetach -- getParentActivity returned null!");
    			}
    		}
    	}
    	catch(Exception e) {
    		CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "onDetach(fragment) -- problem removing BackButtonHandlerInterface", e);
    	}
        
    	// Cleanup runs before super.onDetach, while the fragment is still attached.
    	cleanupFragment();

        super.onDetach();
    }
    
     
    //----------------------------------------------------------------------------------------------
    @CallSuper
    @Override
    public void onHiddenChanged(final boolean hidden)
    {
    	super.onHiddenChanged(hidden);
    	
    	// Showing goes through onShow, which reconfigures the action bar; subclasses hook onHide
    	// and onShow rather than this method.
    	if (hidden) {
    		onHide();
    	}
    	else {
    		onShow();
    	}
    }
    
    
    
    //----------------------------------------------------------------------------------------------
    public void onHide()
    {
    	// this default implementation does nothing... may be overridden by child classes...
    }
    
    
    //----------------------------------------------------------------------------------------------
    public void onShow()
    {
    	setupActionBar();
    	
    	// this default implementation does not provide anything additional over setupActionBar();
        // may be overridden by child classes and they should call the 
    	// super implementation (e.g. super.onShow(); ) in order to automatically get the actionbar 
    	// configured during processing...
    }
    
     
    //----------------------------------------------------------------------------------------------
    @CallSuper
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Setup runs before the parent is saved, so getParentActivity is still null inside
        // setupFragment and setupDone on a first view creation unless setParentActivity ran
        // earlier.
        doSetup(view);
        saveParentRef("onViewCreated");
    }
    

    //----------------------------------------------------------------------------------------------
    protected void refreshMenuForFragment()
    {
    	// The parent activity reference may already have been nulled, so guard against that
    	try {
    		// A null parent surfaces as a NullPointerException that is only logged, so the menu
    		// refresh is skipped.
    		getParentActivity().invalidateOptionsMenu();
    	}
    	catch (NullPointerException npe) {
    		CLogger.warn(TAG, "refreshMenuForFragment -- parent activity is null!");
    	}
    }
    
    
    //----------------------------------------------------------------------------------------------
    protected void setParentActivity(final PWFragmentActivityBase parentActivity)
    {
    	mParentActivity = parentActivity;
    }
    

    //----------------------------------------------------------------------------------------------
    protected void setupActionBar()
    {        
    	// The local TAG shadows the class constant so output from the helper is labelled with this
    	// method name.
    	String TAG = BaseFragment.TAG + ".setupActionBar";

        boolean hasHomeIcon = hasHomeIcon();
        boolean hasBackIcon = hasBackIcon();
        
        // Title, summary and icon flags all come from overridable hooks, so subclasses change the
        // bar by overriding those.
        ActionBarHelper.configureFromFragment(this, getMenuTitle(), actionbarSummary(), hasHomeIcon,
                hasBackIcon, TAG);

        refreshMenuForFragment();
    }
    
    
    //----------------------------------------------------------------------------------------------
    protected void setupDone()
    {
    	// Hook for child classes; doSetup calls this after setupFragment has completed.
    }
    
    
    //----------------------------------------------------------------------------------------------
    protected void setupFragment(final View view)
    {
    	// Settings must be ready before any fragment setup; the exception thrown here is caught
    	// and logged by doSetup.
    	PwSettings settings = PwSettings.getInstance();
    	
    	if (! settings.isReady()) {
    		CLogger.error(TAG, "ERROR: fragment needs to be contained in an activity that loads settings!");
    		throw new SettingsException("ERROR: fragment needs to be contained in an activity that loads settings!");
    	}
    		
        // Set last, so the flag stays false when the settings check throws.
        mSetupFragmentCalled = true;
    }
    
       
    //----------------------------------------------------------------------------------------------
    protected void setupFragmentResultCallbacks() {
        // no action taken in base implementation
    }
    
 
    //----------------------------------------------------------------------------------------------
    protected void startRegularActionbarRefresh()
    {
    	synchronized(REFRESH_LOCK) {
    		if (! mStopRunnable) {
    			if (mMenuRefreshRunnable != null) {
    				// Removing any pending task first keeps at most one refresh queued per
    				// fragment when start is called again.
    				getHandler().removeCallbacks(mMenuRefreshRunnable);
    			}
    			// Each run reconfigures the action bar and then reschedules itself through this
    			// method, giving a refresh every 60 seconds until stopRegularActionbarRefresh
    			// removes it.
    			mMenuRefreshRunnable = new Runnable() {
    				private static final String TASK_TAG = "FB-regularMenuRefresh";

    				@SuppressWarnings("synthetic-access")
    				@Override
    				public void run() {
    					if (! mStopRunnable) {
    						setupActionBar();
    						startRegularActionbarRefresh();
    					}
    				}
    			};
    			Handler handler = getHandler();
    			if (handler != null) {
    				// 60*1000 ms is one minute between refreshes.
    				handler.postDelayed(mMenuRefreshRunnable, 60*1000);
    			}
    			mStopRunnable = false;
    		}
    	}
    }
    

    //----------------------------------------------------------------------------------------------
    protected void stopRegularActionbarRefresh()
    {
    	synchronized(REFRESH_LOCK) {
	        mStopRunnable = true;
	        
			if (mMenuRefreshRunnable != null) {
				Handler handler = getHandler();
				if (handler != null) {
					handler.removeCallbacks(mMenuRefreshRunnable);
				}
				// Nulling the field lets a later start schedule afresh with no stale task to
				// remove.
				mMenuRefreshRunnable = null;
			}
			mStopRunnable = false;
    	}
    }
    
    
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
}
