package com.evledor.offshore.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evledor.mobile.android.menu.IconicMenuAdapter;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.RefreshActionBar;
import com.evledor.offshore.eventbus.RefreshMenu;

import app.menu.MainMenu;
import app.menu.PageRegistry;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <p>
 * Activity containing a navigation drawer with the menu, and the content of the
 * selected menu item.
 * </p>
 */
public class NavDrawerActivity extends MenuActivity {
    // -- constants...
    // tag for CLogger calls...
    private static final String TAG = NavDrawerActivity.class.getSimpleName(); // limited to 23 chars max.
    /**
     * Not referenced anywhere in this class.
     */
    private static final String EVENT_TAG = "NavDrawerActy.EventBus";
    
    /**
     * Both layout constants refer to the same resource, so loadLayout differs between orientations
     * only in the flag it records in SettingsManager.
     */
    private static final int LANDSCAPE_LAYOUT = R.layout.navdrawer_activity;
    private static final int PORTRAIT_LAYOUT = R.layout.navdrawer_activity;

    /**
     * 20 * 1000 = 20000 ms, so the open drawer's menu rows are refreshed every 20 seconds.
     */
    private static final long MENU_UPDATE_FREQ = 20*1000; // millisecond frequency to update the menu entries.
    
    // if true, then show logging on orientation changes; otherwise, suppress logging.
    private static final boolean SHOW_ORIENTATION_CHANGES = false;

    // see usage in 'updateBundleForSave'
    private static final String STATE_DRAWER_LOCKED = "com.evledor.offshore.menu.STATE_DRAWER_LOCKED";
    
    // flag to indicate if 'drawer' is closed, or locked 'open' ... true if locked/open, otherwise false...
    private volatile boolean drawerLocked = false;    
    
    /**
     * Static, so one updater is shared by every instance of this activity. A null value means
     * updates are stopped, and run() checks it before rescheduling.
     */
    private static Runnable menuUpdater;
    
    /**
     * Static lock shared by all instances; it serialises refreshMenuItems between the periodic
     * updater and RefreshMenu events.
     */
    private static final Object menuLock = new Object();    
    
	/**
	 * Attributes needed for drawer activity.
	 */
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private String mTitle;
	private FrameLayout mContentFrame;
	private boolean mToggleSetUp;

	private IconicMenuAdapter mMenuAdapter;

    /**
     * Sync the indicator state of the drawer toggle.
     * Use sparingly!
     */
	private void syncDrawerToggle() {
	    
	    // mToggleSetUp becomes true only at the end of setupDrawerToggle, so calls made before
	    // setup only log an error.
	    if (mToggleSetUp && (mDrawerToggle != null)) {
	        mDrawerToggle.syncState();
	    } else {
	        CLogger.logAtPriority(TAG, Log.ERROR, "syncDrawerToggle -- unable to sync. Setup not complete!");
	    }
	}
	
	private void refreshOptionsMenu() {
	        invalidateOptionsMenu();
	}
	
    /**
     * If createMenuAdapter fails, the field keeps its previous value, so an older adapter may be
     * bound again; with no adapter at all the list is left unbound.
     */
    private void bindMenuAdapter() {

        createMenuAdapter();
        if (mMenuAdapter != null) {
            mDrawerList.setAdapter(mMenuAdapter);
        }
    }
    
    private void addDrawerListener() {
        if ((mDrawerLayout != null) && (mDrawerToggle != null)) {
            mDrawerLayout.addDrawerListener(mDrawerToggle);
        } else {
            CLogger.logAtPriority(TAG, Log.ERROR, "problem in addDrawerListener -- either mDrawerLayout or mDrawerToggle is null! Exiting.");
        }        
    }
    
    /**
     * Landscape only: the drawer is locked closed and the content margin is reset to 0, so the
     * content fills the width the drawer had taken.
     */
    private void closeDrawerMode() {
        if (isPortraitLayout()) { 
            // skip if in portrait mode
            return; 
        }
        
        lockUnlockDrawer(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setContentMargin(0); // set left margin to 0 ... to stay snapped to left-side of the screen
    }
    
    public void closeDrawerIfOpen() {
        if (isDrawerOpen()) {
            CLogger.logAtPriority(TAG, Log.DEBUG, "onMenuSelected -- drawer open");
            
            // In landscape the drawer stays open beside the content after a selection; only
            // portrait closes it.
            if (isPortraitLayout()) {
                
                // A locked drawer is switched to locked-closed first, which clears drawerLocked.
                // After closing, the user cannot swipe it open again until the mode is changed.
                if (isDrawerLocked()) {
                    lockUnlockDrawer(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);                    
                }
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        }
    }
	
	/**
	 * The runnable reschedules whatever getMenuUpdater() returns, not itself. Once stopMenuUpdates
	 * clears the field, the next run refreshes once more and then stops.
	 */
	private Runnable createMenuUpdater() {
	    setMenuUpdater(new Runnable() {
	        
            private static final String RTAG = "R-menuUpdater"; 
    
	           @Override
                public void run() {
        
                    Handler handler = createMainHandler();
                    if (handler == null) {
                        CLogger.logAtPriority(RTAG, Log.WARN, "run -- handler was null!");
                        return;
                    }
                    
                    refreshMenuItems();
                    Runnable runnable = getMenuUpdater();
                    if (runnable == null) {
                        return;
                    }
                    
                    handler.postDelayed(runnable, MENU_UPDATE_FREQ);
                }        
            });
	    return getMenuUpdater();	        
	}
	
	/**
	 * Help method to determine if the 'drawer' currently is 'open'.
	 */
    private boolean isDrawerOpen() {
        // Returns false when either view is missing, so callers treat an unset-up drawer as
        // closed.
        if ( (mDrawerLayout != null) && (mDrawerList != null) ) {
            return mDrawerLayout.isDrawerOpen(mDrawerList);
        }
        
        CLogger.warn(TAG, "WARNING: drawerOpen -- one of mDrawerLayout, or mDrawerList was null! Help...");
        return false; //default
    }
	
    /**
     * Factory method to provide specific class for this activity.
     * @return class definition for this type of activity.
     */    
    @SuppressWarnings("unchecked")
    public static Class<Activity> getActivityClass() {
        // for Android 6.0, use the 'OS6' version of activity.
    
        Class<?> act;
        // Android 6.0 (API 23, VERSION_CODES.M) gets the NavDrawerActivityOS6 subclass; every
        // other version uses this class.
        if (AppUtils.getSdkVersion() == Build.VERSION_CODES.M) {
            act = NavDrawerActivityOS6.class;
        } else {
            act = NavDrawerActivity.class;
        }
    
        // Unchecked cast: both candidates are subclasses of this class.
        return (Class<Activity>)act;
    }	
	
    
    /**
     * Get size of nav drawer.
     * @return size of the navdrawer shown in landscape mode.
     */
    private int getDrawerSize() {
        // getDimension returns pixels as a float; the cast truncates toward zero. onSetupComplete
        // compares the content's left margin with this value.
        return (int)getResources().getDimension(R.dimen.drawer_size);        
    }
    
    /**
     * Determine menu item to start display with - the last selected menu, or
     * an information page explaining the menu options when that menu has a native URL.
     */
    private MenuRow getStartMenuItem() {
        MenuRow mi = MainMenu.findMenu(SettingsManager.getCurrentPage());        
        if (mi.hasNativeUrl()) { 
            return new MenuRow(null, null, "file:///android_asset/html/choose_from_menu.html");
        }
        
        return mi;        
    }
    
    /**
     * Stores the drawer locked state in the bundle saved per instance.
	 */	
	@Override
	protected Bundle updateBundleForSave(Bundle bundle) {
	    // Saved under the same key that onCreate and onRestoreInstanceState read back. A null
	    // bundle is passed to super unchanged.
	    if (null != bundle) {
            bundle.putBoolean(STATE_DRAWER_LOCKED, drawerLocked);
            // SEE: similarly for onRestoreInstanceState

	    }
	    return super.updateBundleForSave(bundle);
	}

	private boolean isDrawerLocked() {
	    return drawerLocked;
	}
	
	/**
	 * Method to help in setting of 'availability' of drawer to user.
	 * @param mode either DrawerLayout.LOCK_MODE_UNLOCKED, DrawerLayout.LOCK_MODE_LOCKED_CLOSED or
	 * DrawerLayout.LOCK_MODE_LOCKED_OPEN
	 */
	private void lockUnlockDrawer(int mode) { 
	    // Only LOCK_MODE_LOCKED_OPEN sets drawerLocked. Both other modes, and any unexpected
	    // value, clear it.
	    final boolean forceOpen = (DrawerLayout.LOCK_MODE_LOCKED_OPEN == mode);    // lock and show 
	    
	    // The flag is updated before the null check, so it follows the requested mode even when
	    // mDrawerLayout is missing.
	    setDrawerLocked(forceOpen);
	    
	    if (mDrawerLayout == null) {
	        CLogger.warn(TAG, "WARNING: lockUnlockDrawer -- mDrawerLayout is null! Help...");
	        return;
	    }
	    
	    // availability of 'drawer' to user...
	    final boolean availableToUser = (DrawerLayout.LOCK_MODE_UNLOCKED == mode);
	    final boolean availableToUserClosed = (DrawerLayout.LOCK_MODE_LOCKED_CLOSED == mode); // to close drawer from user access

	    if (forceOpen) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, mDrawerList);           
            // A transparent scrim stops the content from being dimmed while the drawer is held
            // open beside it.
            mDrawerLayout.setScrimColor(Color.TRANSPARENT);
	    } else {
	        if (availableToUser) {
	            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mDrawerList); // make available to user to access or hide
	        } else { 
	            if (availableToUserClosed) {
	                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawerList); // not available to user to access
	            } else {
	                // For an unknown mode the flag is already cleared but the lock mode is left
	                // unchanged.
	                CLogger.error(TAG, "lockUnlockDrawer -- unexpected 'mode'!");
	            }
	        }
        }
	}
    
    /**
     * During periodic updates, refresh some entries of the drawer menu:
     * 1. the last menu item,
     * 2. GPS tracking menu item (if present)
     * 3. Download prefs menu item (if present)
     * 
     * This does not reload all the menu items, instead it replaces
     * those entries with freshly created ones.
     */
    private void refreshMenuItems() {
        // Rows are replaced in place: removed, then inserted at the same index, so the order of
        // the rows is kept. The last row is removed and re-added at the end.
        synchronized (menuLock) {
            if (mMenuAdapter == null) {
                return;
            }

            // replace the entry at end of menu list...
            final int lastIndex = mMenuAdapter.getCount() - 1;
            MenuRow mi = (MenuRow) mMenuAdapter.getItem(lastIndex);
            mMenuAdapter.remove(mi);
            mi = MainMenu.createFcastUpdateMenu();
            mMenuAdapter.add(mi);

            // refreshing GPS state entry if needed.
            final String gpsId = "GPSTracking";
            final int gpsIndex = MainMenu.indexOfMenu(gpsId);
            // The row at MainMenu.selectedIndex is never replaced, so the selected GPS or download
            // row is left as it is.
            if (MainMenu.selectedIndex != gpsIndex) {
                mi = (MenuRow) mMenuAdapter.getItem(gpsIndex);
                mMenuAdapter.remove(mi);
                mi = MainMenu.createBoatTrackingMenu();
                mMenuAdapter.insert(mi, gpsIndex);
            }

            // refresh download prefs menu entry if needed.
            final String dlId = "DownloadPrefs";
            final int dlIndex = MainMenu.indexOfMenu(dlId);
            if (MainMenu.selectedIndex != dlIndex) {
                mi = (MenuRow) mMenuAdapter.getItem(dlIndex);
                mMenuAdapter.remove(mi);
                mi = MainMenu.createDownloadMenu();
                mMenuAdapter.insert(mi, dlIndex);
            }

            // One notification after all the replacements, so the list redraws once per refresh.
            mMenuAdapter.notifyDataSetChanged();
        }
    }	
	    
	private void setDrawerMarginOpen() {
	    if (isPortraitLayout()) { 
            // skip if in portrait mode
            return; 
          }
	    // A margin equal to the drawer size is exactly what onSetupComplete reads as locked open
	    // on the next setup.
	    setContentMargin(getDrawerSize());
	}
	
    private void removeDrawerListener() {
        if ( (mDrawerLayout != null) && (mDrawerToggle != null) ) { 
            mDrawerLayout.removeDrawerListener(mDrawerToggle);
        } else {
            CLogger.logAtPriority(TAG, Log.ERROR, "problem in removeDrawerListener -- either mDrawerLayout or mDrawerToggle is null! Exiting.");
        }
    }
	
	private void restartActivity() {
	    // clean up and call finish()
	    
	    Bundle bundle = createSaveBundle();
	    Intent intent = new Intent(NavDrawerActivity.this,
	        getActivityClass());
	    // The saved state travels as the "bundle" extra; onCreate uses it only when the system
	    // supplies no saved state.
	    intent.putExtra("bundle", bundle);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

	    // finish() comes before startActivity. The zero-duration transitions after each call,
	    // together with FLAG_ACTIVITY_NO_ANIMATION, suppress both the exit and enter animations.
	    finish(); // finish before starting again

	    overridePendingTransition(0, 0);
	    
	    startActivity(intent);
	    overridePendingTransition(0, 0); 	        
	}
	
	private void setContentMargin(int margin) {
	    if (mContentFrame == null) { 
	        return;
	    }
	    
        // The cast assumes the content frame's parent gives it MarginLayoutParams. requestLayout
        // is needed for the new margin to be applied.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mContentFrame.getLayoutParams();
        layoutParams.leftMargin = margin;
        mContentFrame.requestLayout();
	}
	
	private void setDrawerLocked(boolean isLocked) {
	    drawerLocked = isLocked;
	}
	
	private static void setMenuUpdater(Runnable runner) {
	    menuUpdater = runner;
	}
	
	private void createMenuAdapter() {
	    boolean success = false;
	    try {
            if (MainMenu.menuItems != null) {               
                // The adapter gets its own list copy, so the remove, add and insert calls in
                // refreshMenuItems leave MainMenu.menuItems untouched.
                ArrayList<MenuRow> menuItemsCopy = new ArrayList<MenuRow>(MainMenu.menuItems);
                mMenuAdapter = new IconicMenuAdapter(NavDrawerActivity.this, menuItemsCopy);
                success = true;
            }
	        
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "setupAdpater -- problem setting up menu!", ex);
        
        } finally {
            // The warning covers both failure paths, a null MainMenu.menuItems and an exception.
            if (!success) {
                CLogger.warn(TAG, "setupAdpater -- failed to setup menu!");
            }
        }//finally	        
	}
    
	private void setupDrawerToggle() {
	    
        mDrawerToggle = new ActionBarDrawerToggle(this,
                        mDrawerLayout,
                        R.string.drawer_open,
                        R.string.drawer_close) 
        {
            /** Refreshes the options menu and starts periodic menu updates. */
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                refreshOptionsMenu();
                startMenuUpdates();
            }
        
            /** Refreshes the options menu and stops periodic menu updates. */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                refreshOptionsMenu();
                stopMenuUpdates();      
            }
        };  
    
        // Set once from the drawer state at setup time, or forced on by the resource flag.
        setDrawerIndicatorEnabled(isHamburgerIconVisible()); //set initially...
        
        // set the drawer listener...
        addDrawerListener();      
        
        // so we know we are setup to use drawer toggle
        mToggleSetUp = true;   
	}
       
    /**
     * Support method for 'drawer activity class' 
     * @param enable if true, set hamburger icon for user to move, otherwise not
     */
     private void setDrawerIndicatorEnabled(boolean enable) {
         if (mDrawerToggle == null) {
             return;
         }
         
         if (enable) { 
             mDrawerToggle.setDrawerIndicatorEnabled(true);
         } else {
             mDrawerToggle.setDrawerIndicatorEnabled(false);
         }
     }
	
    /**
     * Help method to start periodic menu updates in navigation drawer.
     */
    private void startMenuUpdates() {

        Handler handler = createMainHandler();
        if (handler == null) {
            CLogger.logAtPriority(TAG, Log.WARN, "startMenuUpdates -- handler was null!");
            return;
        }

        // The existing updater is reused if present. A zero delay runs the first refresh on the
        // next pass of the main loop rather than inline.
        Runnable runnable = getMenuUpdater();
        if (runnable == null) {
            runnable = createMenuUpdater();
        }
        handler.postDelayed(runnable, 0 /* no delay */);
        // note: repeating behavior controlled by the menu updater in 'run', and by 'stopMenuUpdates'
    }	
    
    /**
     * Help method to stop periodic menu updates in navigation drawer.
     */
    private void stopMenuUpdates() {
        Runnable runnable = getMenuUpdater();
        // The field is cleared before callbacks are removed, so a run already under way finds null
        // and does not reschedule. removeCallbacks drops every pending post of that runnable.
        setMenuUpdater(null);
        if (runnable == null) {
            return;
        }

        Handler handler = createMainHandler();
        if (handler == null) {
            CLogger.logAtPriority(TAG, Log.WARN, "stopMenuUpdates -- handler was null!");
            return;
        }
        
        handler.removeCallbacks(runnable);
    }
    
    @Override
    protected void onLayoutSetup() {
        addContentFragment();
        showMenuItem(getStartMenuItem());
    }
    
    /**
     * @return the default title when no current title exists.
     */
    @Override
    public String getDefaultTitle() {
        String title = PageRegistry.getPageLabel(SettingsManager.getCurrentPage());

        // The page label "Menu" is shown as "Offshore" instead.
        if ("Menu".equals(title)) {
            title = "Offshore";
        }
        return title;
    }
	 
    /**
	 * Called when the content/fragment layout of activity is finalized; sets up the drawer.
	 */
	@Override
	protected void onSetupComplete() {
        CLogger.logAtPriority(TAG, Log.WARN, "postAddFragments ... starting"); // major
        super.onSetupComplete();
        
        // -------------------------------------------------
        // Drawer views for NavDrawer Activity ...
        // -------------------------------------------------
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mContentFrame = (FrameLayout) findViewById(R.id.m_menuitem_content);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mTitle = getTitle().toString();
        
        if (mDrawerLayout == null) {
            CLogger.warn(TAG, "WARNING: postAddFragments -- mDrawerLayout is null! Help...");
            return;
        }
        if (mContentFrame == null) {
            CLogger.warn(TAG, "WARNING: postAddFragments -- mContentFrame is null! Help...");
            return;
        }
        if (mDrawerList == null) {
            CLogger.warn(TAG, "WARNING: postAddFragments -- mDrawerList is null! Help...");
            return;
        }
        
        //  lock drawer mode or not
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mContentFrame.getLayoutParams();
        int leftMarginCurr = layoutParams.leftMargin;
        int drawerSize = getDrawerSize();
        // drawer locked on screen when -> 'left margin' == 'drawer size' ...
        boolean isLocked = (leftMarginCurr == drawerSize);
        if (isLocked) {
            lockUnlockDrawer(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        }

    
        // ------------------
        // setup menu
        // ------------------
        bindMenuAdapter();

        // --------------------
        // setup toggle
        // --------------------
        setupDrawerToggle(); 
        
        // hide the selector, so it doesn't show when clicked outside of item
        mDrawerList.setSelector(new ColorDrawable(0));
                    
        Resources res = getResources();
        float drawerSize2 = res.getDimensionPixelOffset(R.dimen.drawer_size);
        float padding = res.getDimensionPixelOffset(R.dimen.drawer_content_padding);
        String msg = "postAddFragments -- drawer settings..." + 
                        "\n. drawer size: " + drawerSize2 + 
                        "\n. drawer_content_padding: " + padding;
        
        CLogger.warn(TAG, msg);
        CLogger.logAtPriority(TAG, Log.WARN, "postAddFragments ... done");
    }
    
    /**
     * Handle the user pressing the 'home' from the action bar, passing it to the drawer toggle.
     * 
     * @param item menu item presses.
     * @return true if the drawer toggle handled the item, otherwise false.
     */
    @Override
    public boolean handleHomeItem(MenuItem item) {
        // OK to allow for null 'mDrawerToggle', as returns false. Note: false required for processing to continue.
        return (mDrawerToggle != null) && mDrawerToggle.onOptionsItemSelected(item);
    }
	
    @Override
    protected void reloadLayoutIfNeeded() {
        // Without split pane there is only one layout, so no restart is needed.
        if (!splitPanePermitted) {
            return; // nothing we can do here...
        }
        
        // Order matters: the fragment and the drawer listener are removed, and an open drawer is
        // closed, before the activity finishes and restarts.
        removeContentFragment();
        
        // remove drawer listener and close drawer if open, prior to restarting the activity
        removeDrawerListener();
        stopMenuUpdates();

        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawers();
        }        

        restartActivity();
    }
    
    @Override
    public void onBackToRoot() {
        showHideDrawer();
    }    
	
	/**
	 * Refreshes the drawer toggle and options menu. Only has effect once the drawer toggle has been set up.
	 */
	public void refreshDrawerState() {
	    if (mToggleSetUp) {
	        syncDrawerToggle();
	        refreshOptionsMenu();
	    } 
	}

	    /**
	     * Loads one of two layout types - for 'portrait' and 'landscape' layout types.
	     */
	    @Override
	    protected void loadLayout() {    
	        // Must run first, because the static splitPanePermitted flag is read on the next line.
	        setSplitPaneAllowed();
	        
	        // determine layout ...
	        boolean isPortrait = !MenuActivity.splitPanePermitted || !determineLandscapeLayout();
	                        
	        // determine correct layout
	        int layoutId = (isPortrait ? PORTRAIT_LAYOUT : LANDSCAPE_LAYOUT);
	        if (isPortrait) {
	            setContentView(layoutId);
	            SettingsManager.setSplitPaneMode(false);
	        } else {
	            setContentView(layoutId);
	            SettingsManager.setSplitPaneMode(true); // set correctly initially ...	        
	        }
	    }
	

	public Runnable getMenuUpdater() {
	    return menuUpdater;
	}

    protected boolean isHamburgerIconVisible() {
        // The icon is shown while the drawer is closed; the force_show_hamburger_menu resource
        // overrides this and always shows it.
        boolean visible = isDrawerOpen();
        
        // local var -> allows 'force hamburger visible' based on other criteria
        visible = !visible;
        
        boolean oursTablet = getResources().getBoolean(R.bool.force_show_hamburger_menu);
        if (oursTablet) {
            visible = true; // always show when forced by resources
        }            
                
        return visible;
    }
	
    @Override
    public void onMenuSelected(MenuRow mi) {
        closeDrawerIfOpen();  
        
        final String menuId = mi.getMenuId();      
        // "Version" is handled here and never passed on to super.onMenuSelected.
        if ("Version".equals(menuId)) {
            onVersionTapped();
            // SEE: MenuActivity.onVersionTapped()
            return;                
        }
                
        super.onMenuSelected(mi);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    // The toggle is null until onSetupComplete has built it.
	    if (mDrawerToggle != null) {
	        mDrawerToggle.onConfigurationChanged(newConfig);
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // System-saved state takes precedence; the "bundle" extra from restartActivity is used
	    // only when there is none.
	    if (getIntent().hasExtra("bundle") && savedInstanceState == null) {
	            savedInstanceState = getIntent().getExtras().getBundle(
	                    "bundle");
	    }
	    
	    // common processing of 'onCreate' ...
	    super.onCreate(savedInstanceState);
	    
	    // Read after super.onCreate, so the saved value overrides any lock state set during that
	    // call.
	    if (null != savedInstanceState) {
	        boolean isDrawerLocked = savedInstanceState.getBoolean(STATE_DRAWER_LOCKED);
	        setDrawerLocked(isDrawerLocked);
	    }  
	    
        if (AppUtils.isDebugEnabled()) {
            SettingsManager.dumpAllSettings(TAG + ".onCreate");
        }
	}
	
    /**
     * Process 'RefreshActionBar' event.
     * @param event refresh action bar event instance.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshActionBar event) {
        refreshActionBar();
    }
	
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {  
        super.onPostCreate(savedInstanceState);
        
        CLogger.unconditionalInfo(TAG, "onPostCreate -- about to call syncDrawerToggle");
        // Runs after onCreate has finished, so the toggle should exist by now; otherwise
        // syncDrawerToggle only logs an error.
        syncDrawerToggle(); // syncing the state of the drawer toggle so that "hamburger" shown appropriately
        
        refreshActionBarNow();
    }
	
    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {   
        super.onRestoreInstanceState(savedInstanceState);
	    
        if (null != savedInstanceState) {	       
	        drawerLocked = savedInstanceState.getBoolean(STATE_DRAWER_LOCKED);
        }
	}
	
    @Override
    public void onPause() {
        // stop menu updates; onResume starts them again while the drawer is open.
        stopMenuUpdates();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();    
        
        // refresh menu items while the drawer is open.
        if (isDrawerOpen()) {
            startMenuUpdates();
        }
    }
   
    @Override
    public void onStart() {
        super.onStart();
        
        // register for event bus events.
        BusHelper.register(this);
    }
    
    @Override
    public void onStop() {    
        // unregister from event bus events.
        BusHelper.unregister(this);        
        super.onStop();
    }
    
    // Use by subclasses to show and hide drawer.
    public void showHideDrawer() {
        final String RTAG = "NDA-showHideDrawer -- ";
       
       // Posted to the content frame so it runs on the main thread after the current pass; any
       // exception is logged, not thrown.
       Runnable showHide = new Runnable() {
            public void run() {

                try {
                    if (mDrawerLayout == null) {
                        CLogger.logAtPriority(RTAG, Log.WARN, "showHideDrawer -- WARNING: mDrawerLayout is null! Help...");
                        return;
                    }
    
                    boolean drawerOpen = isDrawerOpen();
                    if (drawerOpen) {
                        // In portrait closeDrawerMode does nothing, so the lock mode and margin
                        // stay as they were.
                        closeDrawerMode();
                        mDrawerLayout.closeDrawers();
    
                    } else {
                        // show
                        lockUnlockDrawer(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                        setDrawerMarginOpen();
                        mDrawerLayout.openDrawer(mDrawerList);
                    }
                    
                    // toggles...
                    if (mDrawerToggle != null) {
                        mDrawerToggle.syncState();
                    }
                 
                } catch(Exception ex) {
                    CLogger.logAtPriorityWithThrowable(RTAG, Log.ERROR, "showHideDrawer -- problem updating drawer: ", ex);
                }
            }
        };
        
        if (mContentFrame != null) {
            mContentFrame.postDelayed(showHide, 0); // post the update to the main content view
        } else {
            CLogger.logAtPriority(TAG, Log.ERROR, "showHideDrawer -- WARNING: mContentFrame is null!");
        }
    }
    
    /**
     * Process 'RefreshMenu' event.
     * @param event refresh menu event instance.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMenu event) {
        refreshMenuItems();
    }
    
} // -- end NavDrawerActivity class declaration
