/*
 * Settings activity that hosts PreferencesFragment and ties it to the shared-preference change
 * flow. setupSettings swaps a new fragment into the preferences container, runs the base setup,
 * switches to dynamic mode and resets the rebuild and child-pane state. Every preference change
 * except the rebuild key is passed to the base handler and then written or discarded. NoNetwork
 * events arrive from the EventBus and appear as a snackbar, and each resume resets the socket
 * factory.
 */
package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.material.snackbar.Snackbar;
import com.evledor.mobile.android.pref.gui.DeveloperShim;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.NoNetwork;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings screen hosting the {@link PreferencesFragment}.
 */
public class PreferencesSettings extends DeveloperShim {

    public static final String TAG = PreferencesSettings.class.getSimpleName();

    // ------------------------------------------------------------------------------------------------------------------------------  Methods -- private
    private boolean isRebuildPrefsKey(String key) {
        if (key == null) return true;// a null key skips the change handling
        return key.equals("Internal_RebuildPrefs");
    }

    // ------------------------------------------------------------------------------------------------------------------------------  Methods -- protected
    @Override
    protected void setupSettings() {
        final String methodName = "setup -- ";
        try {
            // The fragment is marked unattached first; commit() only schedules the replace, so the
            // new fragment attaches after this method has moved on.
            setFragmentAttached(false);
            getSupportFragmentManager().beginTransaction().replace(R.id.preferences, new PreferencesFragment()).commit();
            lockSettings();
            CLogger.logAtPriority(TAG, Log.ERROR, methodName + "called setBundleArgsOptional...");
            super.setupSettings();
            // Switches to dynamic mode after the base setup, then clears the forced-rebuild flag
            // and pending child-pane changes so the new screen starts from a reset state.
            setFragmentMode(SettingsBase.FragmentMode.DYNAMIC);
            setRebuildForced(false);
            clearChildpaneChanges();
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName + "problem: ", e);
        }
        // Runs even when setup throws, so the result starts as RESULT_CANCELED unless later code
        // sets another.
        setResult(RESULT_CANCELED);
        CLogger.logAtPriority(TAG, Log.ERROR, methodName + "setup()... done");
    }

    // ----------------------------------------------------------------------------------------------------------------------------  Event Bus
    /**
     * Shows the network error message received from the EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(NoNetwork event) {
        // MAIN_ORDERED delivers the event on the main thread in posting order, which the snackbar
        // needs.
        AppUtils.makeSnackbar(this, event.getMessage(), Snackbar.LENGTH_LONG);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //  Android Override & Listeners
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    @Override
    protected void onResume() {
        super.onResume();
        resetSocketFactory();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Changes to the rebuild key, and null keys, are ignored entirely; any other key goes to
        // the base handler and is then written or discarded.
        if (isRebuildPrefsKey(key)) return;
        super.onSharedPreferenceChanged(prefs, key);
        writeOrDiscardChanges();
    }

    @Override
    protected String getScreenSubtitle() {
        return null;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.pref_general_title);
    }
}
