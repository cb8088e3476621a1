/*
 * Hosts the download-method menu. Once the layout is set, onLayoutSetup attaches one
 * DownloadMethodFragment, reusing it by tag or creating it, and the fragment reports picks back
 * through onDownloaderSelected. A pick is saved as the "Download_DownloaderTab" setting and opens
 * DownloadListActivity through downloadListLauncher; a null pick saves "none" and closes the
 * screen. When the list returns a finish request, this activity passes it on to its own caller and
 * finishes. The firstRun flag and the fragment reference are static, so every instance shares
 * them: the constructor resets firstRun, saved state may restore it, and the first onResume clears
 * it.
 */
package com.evledor.offshore.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;

import app.menu.DownloadMethod;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.offshore.R;
import com.evledor.offshore.dwnld.DownloadListActivity;
import com.evledor.offshore.ported.BaseDownloader;

import actionbar.ActionBarManager;

/**
 * This class allows the user to select one of the download methods.
 */
public class DownloadMethodActivity extends PWFragmentActivityBase
        implements DownloadMethodFragment.DownloadMethodListener {

        //+ CONSTANTS
        private static final String TAG = DownloadMethodActivity.class.getSimpleName();

        /**
         * Default for firstRun: the constructor sets it, and onCreate falls back to it when the
         * saved state lacks STATE_FIRST_RUN.
         */
        private static final boolean REQUEST_INITIAL_DATA = true;
        //- CONSTANTS

        //+ KEYS FOR RESTORING STATE
        private static final String STATE_FIRST_RUN = "com.evledor.mobile.android.menu.STATE_FIRST_RUN";
        private static final String STATE_LANDSCAPE_LAYOUT = "com.evledor.mobile.android.menu.STATE_LANDSCAPE_LAYOUT";
        private static final String STATE_MENU_SELECTION = "com.evledor.mobile.android.menu.STATE_MENU_SELECTION";
        private static final String STATE_SPLITPANE_PERMITTED = "com.evledor.mobile.android.menu.STATE_SPLITPANE_PERMITTED";
        //- KEYS FOR RESTORING STATE

        // constants used as tags for the fragments managed by this activity
        private static final String TAG_MENU_FRAGMENT = "menuFragTag";

        // used to launch external activities and process the results
        private ActivityResultLauncher<Intent> startLauncher;

        //+ DATA MEMBERS
        private static boolean firstRun;

        /**
         * True when onCreate received no saved state, either from the system or from the intent's
         * "bundle" extra.
         */
        private boolean freshStart;
        /**
         * Static, so it is shared by all instances; addMenuFragment sets it, while
         * removeMenuFragment and onDestroy clear it.
         */
        private static DownloadMethodFragment menuFragment;

        /**
         * Must be registered by setupResultLauncher before launchDownloadList runs, since it stays
         * null until then.
         */
        private ActivityResultLauncher<Intent> downloadListLauncher;
        //- DATA MEMBERS

        /** Add the fragment(s) managed by this activity, only if necessary */
        private void addMenuFragment() {
            boolean added = false;

            try {
                FragmentManager fm = getSupportFragmentManager();
                // The fragment is looked up by tag first, so a fragment the FragmentManager
                // restored after re-creation is reused instead of a second one being added.
                menuFragment = (DownloadMethodFragment) fm.findFragmentByTag(TAG_MENU_FRAGMENT);

                if (menuFragment == null) {
                    int targetResId = R.id.m_menuitems_fragment;

                    // A fragment is created only when the current layout has the container view;
                    // otherwise menuFragment stays null and nothing is added.
                    if (findViewById(targetResId) != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(getActivityName());
                        sb.append(" -- addMenuFragment: creating new fragment");

                        menuFragment = new DownloadMethodFragment();
                        fm.beginTransaction().replace(targetResId, menuFragment, TAG_MENU_FRAGMENT).commit();

                        added = true;
                    }
                } else {

                    // ensure the fragment is visible!
                    StringBuilder sb = new StringBuilder();
                    sb.append(getActivityName());
                    sb.append(" -- addMenuFragment: fragment already existed");

                    // An existing fragment may have been hidden, so it is shown again rather than
                    // replaced.
                    fm.beginTransaction().show(menuFragment).commit();
                }

                String msg = added ? "created new menu fragment" : "showing existing menu fragment";

                CLogger.unconditionalInfo(TAG, "addMenuFragment -- " + msg);

            } catch (Exception e) {
                // Failures are logged and swallowed, so the activity keeps running without a menu.
                CLogger.unconditionalInfoWithThrowable(TAG, "Yikes unable to add menu fragment", e);
            }
        }

        /** Returns whether this activity is running for the first time. */
        private static boolean isFirstRun () {
            return firstRun;
        }

        /**
         * Each new instance resets the shared firstRun to true; onCreate may then overwrite it
         * from saved state.
         */
        public DownloadMethodActivity() {
            setFirstRun(REQUEST_INITIAL_DATA);
        }

        private void cleanUp() {
            removeMenuFragment();
        }

        private void removeMenuFragment() {
            String tag = "removeMenuFragment -- ";

            try {
                if (menuFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(menuFragment).commit();
                    new StringBuilder().append(tag).append("fragment removed");
                }
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append (tag);
                sb.append ("problem");
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, sb.toString(), e);
            }

            // The reference is cleared even when the removal throws, so a later call never reuses
            // the old fragment.
            menuFragment = null;

            CLogger.unconditionalInfo(TAG, tag + "done");
        }

        private static void setFirstRun(boolean firstRunFlag) {
            firstRun = firstRunFlag;
        }

        private void setFreshStart(boolean fsStart) {
            freshStart = fsStart;
        }

        private void launchDownloadList()
        {
            Intent intent = new Intent (getApplicationContext(), DownloadListActivity.class);
            intent.putExtra("com.evledor.offshore.EXTRA_CALLERNAME", getActivityName());
            // The result comes back to the downloadListLauncher callback registered in
            // setupResultLauncher.
            downloadListLauncher.launch(intent);
        }

        /** Primary focus is to change Action Bar back arrow ON */
        @Override
        protected void setupActionBarConfig(String title) {
            // Base configuration runs first; the calls below then override the back and summary
            // settings on top of it.
            super.setupActionBarConfig(title);

            // no sub-heading needed on this screen ...
            ActionBarManager abm;
            abm = ActionBarManager.getInstance();
            String TAG1 = TAG + ".actionbarConfig";

            // Without a manager the method logs and returns, leaving the base configuration in
            // place.
            if (abm == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, TAG1 + "ActionBarManager was null!");
                return;
            }

            // The back item is hidden while the back arrow is turned on.
            abm.setBackVisible(false);

            abm.setSummaryVisible(false);
            abm.setBackArrow(true, TAG1);
        }

    /**
     * Used to perform required configuration and setup at the time the layout is set
     */
    @Override
    protected void onLayoutSetup () {
        // The fragment is added here, after the layout is set, so that the container lookup in
        // addMenuFragment can find its view.
        try {
            addMenuFragment();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in addFragments: ", e);
        }
    }

    @Override
    public void onDownloaderSelected(DownloadMethod selDownloader) {
        final String methodName = ".onDownloaderSelected";
        final String THIS_METHOD_TAG = TAG + methodName;
        final String NO_TAB = "none";
        String downloader = null;

        // A null selection comes from the fragment's finishFragment or from a click on an
        // invalidated list, and means that nothing was picked.
        boolean nullMenu = (selDownloader == null);

        if (nullMenu) {
            downloader = NO_TAB;
        } else {
            downloader = selDownloader.getTab();
        }

        // The setting is written even for a null pick, stored as "none". For example, picking the
        // "iridiumexec" item stores "iridiumexec", resets the IridiumExec status and opens the
        // list.
        SettingsManager.addSettingNative("Download_DownloaderTab", downloader, THIS_METHOD_TAG);

        // Check if downloader is IE
        boolean downloaderIsIridiumExec = ("iridiumexec".equals(downloader));

        // The reset happens only when a downloader instance exists and the chosen tab is
        // "iridiumexec".
        BaseDownloader bd = BaseDownloader.getInstance();
        if ((bd != null) && downloaderIsIridiumExec) {
            bd.resetIridiumExecStatus();
        }

        // Check if none of the Tab(s) selected
        if (nullMenu) {
            // With nothing picked the screen closes and no list is opened.
            finish();
            return;
        }

        launchDownloadList();
    }

    @Override
    public String getDefaultTitle() {
        return "Select Mode";
    }

    @Override
    protected boolean shouldLoadLayout() {
        return false;
    }

    /** Called in onSaveInstanceState() to add "firstRun" status to the supplied bundle */
    protected Bundle addFirstRunToBundle (Bundle bundle) {

        // A null bundle is returned unchanged, with nothing added.
        if (bundle != null) {
            StringBuilder sb;
            sb = new StringBuilder();
            sb.append("updateBundleForSave -- Adding STATE_FIRST_RUN: ");
            sb.append(firstRun);

            // add 'firstRun'
            bundle.putBoolean(STATE_FIRST_RUN, firstRun);
        }

        return bundle;
    }

    @Override
    protected void reloadLayoutIfNeeded() {
        // Configuration changes do not reload the layout here; they only log a warning.
        CLogger.warn(TAG, "handleConfigurationChange -- no action... (hope that's good for you ;)");
    }

    @Override
    public void finish () {
        StringBuilder sb;
        sb = new StringBuilder();
        sb.append(getActivityName());
        sb.append(".finish -- cleaning up state...");

        // The menu fragment is removed and the static reference cleared before the base finish
        // runs.
        cleanUp();

        super.finish();
    }

    @Override
    protected void loadLayout() {
        setContentView(R.layout.activity_downloadmethod);
    }

    @Override
    public void onClick(View v) {
        int btn = v.getId();
        StringBuilder sb = new StringBuilder();
        sb.append("onClick -- unknown button with id: ");
        sb.append(btn);

        CLogger.infoWithTag(TAG, sb.toString());
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {

        // When no system state exists, a "bundle" extra in the intent is used as saved state, so a
        // caller can hand over the firstRun flag; getExtras is non-null here because hasExtra
        // returned true.
        if (getIntent().hasExtra("bundle") && (savedInstanceState == null))
            savedInstanceState = getIntent().getExtras().getBundle("bundle");

        setFreshStart(savedInstanceState == null);

        // check for saved state
        if (savedInstanceState != null) {
            // If the key is missing, firstRun falls back to true.
            setFirstRun(savedInstanceState.getBoolean(STATE_FIRST_RUN, REQUEST_INITIAL_DATA));

            StringBuilder sb;
            sb = new StringBuilder();
            sb.append ("onCreate -- restored mFirstRun: ");
            sb.append(isFirstRun());

            CLogger.infoWithTag(TAG, sb.toString());
        }

        // State is restored before the base onCreate, so anything the base runs during creation
        // sees the restored firstRun.
        super.onCreate(savedInstanceState);

        setupActionBar2();
    }

    @Override
    public void onDestroy () {
        // Clears the static reference so it does not outlive this instance.
        menuFragment = null;
        super.onDestroy ();
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Unlike onCreate, a missing key here defaults to false. For example, a system bundle
            // without STATE_FIRST_RUN gives true in onCreate, and then false here.
            savedInstanceState.setClassLoader(MenuActivity.class.getClassLoader());

            firstRun= savedInstanceState.getBoolean(STATE_FIRST_RUN);

            StringBuilder sb;
            sb = new StringBuilder();
            sb.append ("onRestoreInstanceState -- restored STATE_FIRST_RUN: ");
            sb.append(firstRun);

            CLogger.infoWithTag(TAG, sb.toString());
        }
    }

    @Override
    public void onResume () {
        super.onResume();

        refreshActionBar();

        String msg;

        msg = "** MenuActivity.onResume -- mFirstRun is: " + firstRun + " **";
        CLogger.logAtPriority(TAG, Log.VERBOSE, msg);

        // After the first resume the flag is false, so any state saved from then on records false.
        firstRun = false; // first time initializations are all done
    }

    /**
     * Augment the supplied bundle's data so this activity can be re-created with
     * the current first-run state intact.
     */
    @Override
    public void onSaveInstanceState (Bundle bundle) {
        // For a null bundle nothing is saved and the base method is not called.
        if (bundle != null) {

            // add first run flag to the supplied bundle's data
            bundle = addFirstRunToBundle(bundle);

            try {
                // An IllegalStateException from the base save is logged and swallowed, so saving
                // never aborts the caller.
                super.onSaveInstanceState(bundle);
            } catch (IllegalStateException e) {
                CLogger.unconditionalInfoWithThrowable(TAG, "onSaveInstanceState -- problem calling super", e);
            }
        }
    }

    /** Each result launcher must be declared. */
    @Override
    protected void setupResultLauncher () {

        // The base launchers are registered first; registering must happen before the activity
        // starts for the launchers to be usable.
        super.setupResultLauncher();

        // Shared launcher for (all) external activities
        startLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>()
                {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        try {
                            int resultCode = result.getResultCode();
                            Intent data = result.getData();
                            // Only RESULT_OK moves on to the download list; any other result code
                            // is ignored.
                            if (resultCode == Activity.RESULT_OK)
                            {
                                final String TAG1 = TAG;

                                // Continue to next step
                                launchDownloadList();
                            }
                        }
                        catch (Exception e)
                        {
                            StringBuilder sb = new StringBuilder();
                            sb.append ("<SharedLauncher>.onActivityResult -- problem: ");
                            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, sb.toString(), e);
                        }
                    }
                });

        // Launcher for downloaded list
        downloadListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>()
                {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        try {
                            int resultCode = result.getResultCode();
                            Intent data = result.getData();
                            if (resultCode == Activity.RESULT_OK)
                            {
                                final String TAG1 = TAG;

                                Bundle bundle = data.getExtras();
                                // A result without extras ends handling with no change.
                                if (bundle == null) {
                                    return;
                                }

                                // A nonzero flag chains the close upward. For example, if the list
                                // returns flag 2, this activity sets RESULT_OK with flag 1 for its
                                // own caller and finishes; a flag of 0 leaves this screen open.
                                int finishActivity = bundle.getInt("com.evledor.offshore.EXTRA_FINISH_ACTIVITY", 0);
                                if (finishActivity != 0)
                                {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("com.evledor.offshore.EXTRA_FINISH_ACTIVITY", 1);
                                    setResult(Activity.RESULT_OK, resultIntent);
                                    finish();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            StringBuilder sb = new StringBuilder();
                            sb.append ("<SharedLauncher>.onActivityResult -- problem: ");
                            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, sb.toString(), e);
                        }
                    }
                });
    }

    /** Resets the downloader tab to "none", then completes the base setup. */
    @Override
    protected void setupDone () {
        // The downloader tab is reset to none before the base setup completes, so each setup
        // starts with no method chosen.
        BaseDownloader.setTabNone();

        super.setupDone();
    }

}
