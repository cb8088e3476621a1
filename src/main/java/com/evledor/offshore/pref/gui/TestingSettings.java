/*
 * Settings activity for testing preferences: it hosts a TestingFragment in dynamic mode and reacts
 * to setting changes from two sources. Between onStart and onStop it is registered both as an
 * observer of the settings manager and on the event bus. Observer updates are reduced to plain
 * keys, and a rebuild is requested when any key looks like an on/off or size setting. Event-bus
 * SettingUpdate messages only show a toast. Shared-preference changes, apart from the internal
 * rebuild key, go to the superclass and are then written or discarded.
 */
package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.MenuItem;

import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.SettingUpdate;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.utils.Observer;
import com.evledor.offshore.utils.SourceType;

import app.files.Subject;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

public class TestingSettings extends SettingsBase implements Observer {

    private static final String EVENT_TAG = "TestingSettings.EventBus";

    public static final String KEY_TESTING = "testing_prefs";

    public static final String TAG = "TestingSettings";

    /**
     * Static, so one lock is shared by every instance and update lists from the settings manager
     * are handled one at a time.
     */
    private static final Object lock = new Object();

    /**
     * Static and set only by checkSubject, so the most recent subject is shared by all instances.
     */
    private static Subject subject;

    // ----------------------------------------------------------------
    //  PRIVATE
    // ----------------------------------------------------------------
    private void addObserver() {

        // A missing manager is turned into a DataException that is caught and logged right here,
        // so a failed registration never breaks onStart.
        try {
            SMNotifyChanges smgr;
            smgr = OffshoreSettingsManager.getInstance();
            if (smgr == null) {
                throw new DataException("Unable to setup observer -- OffshoreSettingsManager not setup!");
            }
            smgr.addObserver(this);
        } catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addObserver -- failed to add observer", e);
        }

    } // addObserver

    private void removeObserver() {

        // Mirrors addObserver: failures are only logged, so onStop always completes.
        try {
            SMNotifyChanges smgr;
            smgr = OffshoreSettingsManager.getInstance();
            if (smgr == null) {
                throw new DataException("Unable to remove observer -- OffshoreSettingsManager not setup!");
            }
            smgr.removeObserver(this);
        } catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "removeObserver -- failed to remove observer", e);
        }

    } // removeObserver

    private boolean shouldIgnoreKey(String key) {
        // Null keys are ignored along with the internal rebuild key, so neither reaches the
        // superclass or triggers a write.
        if (key== null) { return true; }
        return key.equals("Internal_RebuildPrefs");
    }

    private void handleUpdatedSettings(ArrayList<String> updatedSettings) {

        synchronized (lock) {

            // A null list counts as zero settings, which leaves the key list empty and returns
            // early below.
            final int numSettings = ((updatedSettings==null)? 0 : updatedSettings.size());
            ArrayList<String> a = new ArrayList<>();

            String setting, sub;

            for (int i=0; i<numSettings; i++) {

                setting = updatedSettings.get(i);

                // Only the part before the first '^' is kept as the key. For example, "Map_Size^x"
                // becomes "Map_Size".
                int idx = setting.indexOf("^");
                if (-1 != idx) {
                    // its a compound key - extract the 'real' key and notifier...
                    sub     = setting.substring(idx+1);
                    setting = setting.substring(0, idx);
                }

                a.add(setting);

            } // for

            // With no keys there is nothing to check, so the finishing state is never read.
            if (a.size() == 0) {
                return;
            }

            // ********** Determine if app should rebuild preferences **********
            boolean rebuild         = false;
            final int numKeys       = a.size();

            for (int i=0; i < numKeys; i++) {
                setting = a.get(i);

                // The first matching key is enough, so the loop breaks. For example, ["Units",
                // "Map_Size"] sets rebuild on "Map_Size".
                if (    (setting.endsWith("Enabled")) ||
                        (setting.endsWith("Size")) ||
                        (setting.startsWith("Download_CurrentsEnabled")))
                {
                    rebuild = true;
                    break;
                }

            } // for

            boolean finishing = isActivityFinishing();

            // No rebuild is requested while the activity is finishing.
            if ((rebuild) && (!finishing)) {
                requestRebuild();
            }

        } // synchronized

    } // handleUpdatedSettings


    @Override
    protected void setupSettings() {

        // The fragment is marked unattached before the replace is committed. The commit runs
        // later, not at this call.
        setFragmentAttached(false);

        getSupportFragmentManager().beginTransaction().replace(R.id.preferences, new TestingFragment()).commit();

        // ********** Lock Settings (no changes until setup complete) **********
        lockSettings();

        CLogger.logAtPriority(TAG, Log.ERROR, "setup -- " + "called setBundleArgsOptional...");

        // The superclass setup runs while settings are locked, and the fragment mode is set after
        // it so the superclass value is replaced.
        super.setupSettings();
        // ********** Override superclass mode with Dynamic Mode **********
        setFragmentMode(FragmentMode.DYNAMIC);

        // ********** Clear any Child Pane changes **********
        clearChildpaneChanges();

        // ********** Result is 'cancelled' by default **********
        setResult(RESULT_CANCELED);

        CLogger.logAtPriority(TAG, Log.ERROR, "setup -- " + "setup()... done");

    } // setupSettings

    @Override
    protected boolean didHandleMenuSelection(MenuItem item) {

        // Only the close item is consumed. Any other item returns false and is left to the caller.
        if (R.id.menu_close_testing_settings == item.getItemId()) {
            finish();
            return true;
        } // if

        return false;
    } // didHandleMenuSelection

    @Override
    public String getName() {
        return getLogName();
    }

    @Override
    public void checkSubject(Subject subject, SourceType information) {

        // Null subjects and any source other than SETTING are rejected with a DataException, so
        // only a SETTING subject is ever stored.
        if (subject == null) {
            throw new DataException("TestingSettings -- Cannot set a 'Null' Subject");
        } else if(SourceType.SETTING != information) {
            throw new DataException("TestingSettings -- Unsupported SourceType: "+information);
        }

        if (information == SourceType.SETTING) {
            TestingSettings.subject = subject;
        }

    } // checkSubject

    @Override
    public void onUpdate(SourceType from, ArrayList<String> updatedSettings) {

        // Updates from other sources are dropped, and a null list never reaches
        // handleUpdatedSettings.
        if ((from != SourceType.SETTING)) return;

        String msg = ((updatedSettings==null)? "-null-" : updatedSettings.toString());

        if (updatedSettings != null) {
            handleUpdatedSettings(updatedSettings);
        }

    } // onUpdate

    /**
     * MAIN_ORDERED delivers the event on the main thread through a queue, so the poster never
     * waits for the toast.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(SettingUpdate su) {

        if (su == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, "TestingSettings.onMessageEvent [SettingUpdate]" + " -- got null!");
            return;
        }

        final String fmt = "Pref change: %s";
        // A fixed locale keeps the text format the same on every device. The update appears
        // through its string form.
        final String txt = String.format(Locale.US, fmt, su);

        AppUtils.showToastFromFrontmost(txt);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Ignored keys return before the superclass sees them, so they never cause a write or
        // discard.
        if (shouldIgnoreKey(key)) return;

        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Runs after the superclass has handled the change, so it sees that change.
        writeOrDiscardChanges();

    } // onSharedPreferenceChanged

    // ----------------------------------------------------------------
    //  ACTIVITY LIFECYCLE
    // ----------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();

        // Registration here is paired with unregistration in onStop, so bus events and observer
        // updates arrive only while the activity is started.
        BusHelper.register(this);
        addObserver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        BusHelper.unregister(this);
        removeObserver();
    }

    // ----------------------------------------------------------------
    //  BASE CLASS API SPEC
    // ----------------------------------------------------------------
    @Override
    protected int getMenuResId() {
        return (R.menu.testing_settings);
    } // getMenuResId

    @Override
    protected String getScreenTitle() {
        return getString(R.string.pref_testing_title);
    }

    @Override
    protected String getScreenSubtitle() {
        return null;
    }

}
