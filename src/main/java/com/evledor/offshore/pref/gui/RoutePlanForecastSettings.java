/*
 * Settings screen for route-plan forecast options that hosts a RoutePlanForecastFragment and
 * listens to the app's settings manager as an Observer. While the activity is started, it is
 * registered with OffshoreSettingsManager. Setting updates arrive through onUpdate and are reduced
 * to plain keys in handleUpdatedSettings. A change to the routing start date, the start time or a
 * cleared start-now flag makes the fragment refresh its date and time. Local preference edits go
 * through onSharedPreferenceChanged and are written or discarded at once, while resume and pause
 * switch the routing sync state on and off and each resume also requests a rebuild.
 */
package com.evledor.offshore.pref.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import app.files.Subject;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.utils.Observer;
import com.evledor.offshore.utils.SourceType;

import java.util.ArrayList;

//------------------------------------------------------------------------------

public class RoutePlanForecastSettings extends RefreshableSetnBase implements Observer {

    public static final String TAG = "RoutePlanFcastSetn";

    /**
     * Static, so the update handling of every instance of this screen is serialized on one
     * monitor.
     */
    private static final Object lock = new Object();

    /**
     * Set only by checkSubject and shared by all instances; it only ever holds a non-null Subject
     * accepted for SourceType.SETTING.
     */
    private static Subject subject = null;

    //--------------------------------------------------------------------------

    public RoutePlanForecastSettings() { super(); }

    //--------------------------------------------------------------------------

    @Override
    protected String getScreenTitle() {
        return getString(R.string.pref_routeplanfcast_title);
    }

    //--------------------------------------------------------------------------

    @Override
    protected String getScreenSubtitle() {
        return null;
    }

    //--------------------------------------------------------------------------

    @Override
    protected void setupSettings() {

        // create the fragment (preferences) and add it to our layout
        setFragmentAttached(false);

        // The fragment is swapped into the preferences container before the base setup runs; a
        // FragmentTransaction commit is scheduled rather than run at once, so the fragment may not
        // be attached yet while the rest of this method executes.
        getSupportFragmentManager().beginTransaction().replace(R.id.preferences, new RoutePlanForecastFragment()).commit();

        lockSettings();

        String dbgTag = "setup -- ";
        CLogger.logAtPriority(TAG, Log.ERROR, dbgTag + "called setBundleArgsOptional...");

        // setup the base class
        super.setupSettings();

        // set the fragment to recreate when a data change occurs
        setFragmentMode(FragmentMode.DYNAMIC);
        setRebuildForced(true);

        // changes are saved immediately
        setSaveAction(SaveAction.SAVE);

        // setup the Activity result to a default
        setResult(Activity.RESULT_CANCELED);

        CLogger.logAtPriority(TAG, Log.ERROR, dbgTag + "setup()... done");
    }

    //--------------------------------------------------------------------------

    @Override
    public void finish() {

        final String mthdName = "finish";
      
        // Sync state is turned off here as well as in onPause, so it is already false before the
        // preference file is dumped and the base finish runs.
        setRoutingSyncState(false);  // next onResume sets it true again
        SettingsPrefs.dumpPrefFileDefault();

        super.finish();

        StringBuilder sb = new StringBuilder();
        sb.append(getLogName()).append("." + mthdName + "() ... done.");
    }

    //--------------------------------------------------------------------------

    // required by Subject
    @Override
    public String getName() {
        // The Observer name is the activity's log name.
        return getLogName();
    }

    //--------------------------------------------------------------------------

    @Override
    public void checkSubject(Subject sbjt, SourceType srcType) {

        // A null subject is rejected with a DataException rather than ignored.
        if (null == sbjt) {
            throw new DataException(TAG + " -- Cannot set a 'Null' Subject");
        }

        boolean matchesSourceType = false;
        if (SourceType.SETTING.equals(srcType)) { matchesSourceType = true; }

        // Only SETTING is accepted; any other source type, null included, throws DataException and
        // leaves the stored subject unchanged.
        if (!matchesSourceType) {
            throw new DataException(TAG + " -- Unsupported SourceType: " + srcType);
        }

        if (SourceType.SETTING.equals(srcType)) {
            subject = sbjt;
        }
    }

    //--------------------------------------------------------------------------

    @Override // required by Observer
    public void onUpdate(SourceType srcType, ArrayList<String> updatedSettings) {

        // Updates from other source types and null key lists are dropped; only a non-null list
        // from SETTING reaches handleUpdatedSettings.
        if (SourceType.SETTING.equals(srcType)) {
            String usStr = "-null-";
            if (null != updatedSettings) {
                usStr = updatedSettings.toString();
                new StringBuilder().append("SM Update received: ").append(usStr);

                handleUpdatedSettings(updatedSettings);
            }
        }
    }

    //--------------------------------------------------------------------------

    private boolean isIgnoredKey(String key) {

        // A null key counts as ignored, so onSharedPreferenceChanged returns without passing it
        // on.
        if (key == null) return true;

        String keysToFilter = "Internal_RebuildPrefs";
        return key.equals(keysToFilter);
    }

    //--------------------------------------------------------------------------

    @Override
    protected void onStart() {
        // Registration happens before super.onStart and removal happens before super.onStop, so
        // setting updates arrive only between those two points; a failure is logged, not thrown,
        // and the lifecycle call continues.
        addObserver();  // observer of SettingsManager (our Subject)
        super.onStart();
    }

    //--------------------------------------------------------------------------

    @Override
    protected void onStop() {
        removeObserver(); // observer of SettingsManager (our Subject)
        super.onStop();
    }

    //--------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Sync is enabled after the base resume, and a rebuild is requested every time the screen
        // comes back to the foreground.
        setRoutingSyncState(true);
        requestRebuild();
    }

    //--------------------------------------------------------------------------

    @Override
    protected void onPause() {
        // Disabled before the base pause, mirroring the order in onResume.
        setRoutingSyncState(false);  // next onResume sets it true again
        super.onPause();
    }

    //--------------------------------------------------------------------------

    // Called when one of the shared preferences change.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences ssp, String key) {

        // For example, a change to "Internal_RebuildPrefs" returns here, so neither the base
        // handler nor writeOrDiscardChanges runs for it.
        if (isIgnoredKey(key)) return;

        super.onSharedPreferenceChanged(ssp, key);

        // Runs after every change that is not ignored, matching the SAVE action chosen in
        // setupSettings.
        writeOrDiscardChanges();
    }

    //--------------------------------------------------------------------------

    private void handleUpdatedSettings(ArrayList<String> updatedSettingsWithTODO) {
        final String mthdName = "updatedSettings";

        new StringBuilder().append(mthdName).append(" -- waiting for lock...");
        // The shared static lock is held for the whole pass, so updates from several threads or
        // instances are handled one at a time.
        synchronized (lock) {
            new StringBuilder().append(mthdName).append(" -- Got Lock. Starting...");

            // A null list is treated as empty.
            int updatedCnt = (null == updatedSettingsWithTODO) ? 0 : updatedSettingsWithTODO.size();
            ArrayList<String> updatedSettings = new ArrayList<String>();

            String fromKey = "";
            String key = "";
            String sepKey = "^";
            int sepIdx = -1;

            // compound keys are "key^notifier"; keep only the key part
            for (int i = 0; i < updatedCnt; i++) {
                key = updatedSettingsWithTODO.get(i);
                // indexOf finds the first '^', so "Routing_StartNow^SM" gives key
                // "Routing_StartNow" and notifier "SM", and "A^B^C" gives key "A" with notifier
                // "B^C"; a key without '^' is kept whole.
                sepIdx = key.indexOf(sepKey);
                if (-1 != sepIdx) {
                    fromKey = key.substring(sepIdx + 1);
                    key = key.substring(0, sepIdx);
                    new StringBuilder().append(mthdName).append(" -- compound key; notifier: ").
                            append(fromKey).append(" ; key: ").append(key);
                }
                updatedSettings.add(key);
            }

            int nbrUpdated = updatedSettings.size();
            // Returning here leaves the synchronized block, so the lock is released when there is
            // nothing to scan.
            if (nbrUpdated == 0) {
                return;
            }

            final String ROUTING_STARTTIME_DATE = "Routing_StartTimeDate";
            final String ROUTING_STARTTIME_TIME = "Routing_StartTimeTime";
            final String ROUTING_STARTNOW = "Routing_StartNow";

            boolean refreshDateAndTime = false;
            String dateOrTimeKey = "";
            String curKey = "";

            // scan keys; set a boolean
            for (int i = 0; i < nbrUpdated; i++) {
                curKey = updatedSettings.get(i);
                // Because && binds tighter than ||, the boolean read applies only to
                // Routing_StartNow: the date and time keys always match, while start-now matches
                // only when its stored value converts to false.
                if (curKey
                       .equals(ROUTING_STARTTIME_DATE)
                    ||
                   curKey
                      .equals(ROUTING_STARTTIME_TIME)
                    ||
                   curKey
                      .equals(ROUTING_STARTNOW)
                        &&
                        !SettingsManager.getSettingAsBooleanWithConversion(curKey)
                   ) {
                    refreshDateAndTime = true;
                    dateOrTimeKey = curKey;
                    // Only the first matching key is kept; later keys in the list are not
                    // examined.
                    break;
                }
            }

            // if one of our Date & Time keys was updated, update the fragment
            if (refreshDateAndTime) {
                PWPreferenceFragmentBase pf = getFragment();
                // If the current fragment is null or not a RoutePlanForecastFragment, nothing is
                // refreshed.
                if (pf instanceof RoutePlanForecastFragment) {
                    ((RoutePlanForecastFragment) pf).updateDateAndTime(dateOrTimeKey);
                }
            }

            new StringBuilder().append(mthdName).append(" -- Done.");
        }       
    }

    //--------------------------------------------------------------------------

    private void addObserver() {
        try {
            // A null instance is turned into a DataException so that the same catch logs it as any
            // other failure, and onStart still continues.
            SMNotifyChanges notifier = OffshoreSettingsManager.getInstance();
            if (null==notifier) {
                throw new DataException(TAG + " Unable to setup observer -- OffshoreSettingsManager not setup!");
            }
            notifier.addObserver(this);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addObserver -- failed to add observer", ex);
        }
    }

    //--------------------------------------------------------------------------

    private void removeObserver() {
        // Same pattern as addObserver: a missing manager or a failed removal is logged, and onStop
        // proceeds.
        try {
            SMNotifyChanges notifier = OffshoreSettingsManager.getInstance();
            if (null==notifier) {
                throw new DataException(TAG + " Unable to remove observer -- OffshoreSettingsManager not setup!");
            }
            notifier.removeObserver(this);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "removeObserver -- failed to remove observer", ex);
        }
    }

    //--------------------------------------------------------------------------
}
