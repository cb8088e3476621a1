package com.evledor.mobile.android.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.setn.PWSharedSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class PWFragmentActivityBase extends PWSharedSettings
        implements ItemListener {
    private static final String TAG = "PWFragmentActivityBase";

    // for when title doesn't/can't be retrieved elsewhere
    protected static final String DEFAULT_TITLE = "Menu";

    /**
     * Listeners are held weakly, so they can be collected without being removed. Cleared
     * references stay in the list and are skipped.
     */
    private ArrayList<WeakReference<BackKeyListener>> backKeyListeners =
            new ArrayList<WeakReference<BackKeyListener>>();
    private boolean finishRequestedByResult;

    /**
     * Listeners are asked in registration order, and the first one returning true consumes the
     * key.
     */
    private boolean dispatchBackKey() {
        if( backKeyListeners != null ) {
            for (WeakReference<BackKeyListener>  listenerRef : backKeyListeners) {
                BackKeyListener listener = listenerRef.get();
                if( listener != null ) {
                    if( listener.onBackKey()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean isFinishRequestedByResult() {
        return finishRequestedByResult;
    }
    
    // ----------------------- HOOK METHODS ---------------------------

    protected void onLayoutSetup() {
        // No layout by default
    }

    /**
     * Called by a hosted PWFragmentBase once this activity has been created under it.
     */
    public void onFragmentActivityCreated() {
        // Nothing by default
    }
    
    // ---------------------------- Public -----------------------------

    @Override
    public String getDefaultTitle() {
        // Title used when no other can be determined
        return DEFAULT_TITLE;
    }

    // ---------------------- Backkey listeners ----------------------------
    
    /**
     * Adds a listener that is offered the back key first.
     */
    @Override
    public void onItemAdded(BackKeyListener item) {
        // Null is ignored. Duplicates are kept, and each copy is asked separately.
        if( item == null ) {
            return;
        }
        
        // add it
        backKeyListeners.add(new WeakReference<BackKeyListener>(item));
    }
    
    /**
     * Removes every reference to the given listener.
     */
    @Override
    public void onItemRemoved(BackKeyListener item) {
        if( item == null ) {
            return;
        }

        // Removing through the iterator avoids ConcurrentModificationException and drops every
        // copy of the listener.
        Iterator<WeakReference<BackKeyListener>> iterator = backKeyListeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == item) {
                iterator.remove();
            }
        }
    }

    public void onBackToRoot() {
        // nothing by default
    }

    // ----------------------------- Loading-and-Setting-Up -----------------------------


    @Override
    protected void loadLayout() {
        CLogger.debug(TAG, "loadLayout -- NO layout");
    }

    @Override
    public void onBackPressed() {
        // pass to listeners
        boolean backKeyTaken = dispatchBackKey();
        if( backKeyTaken  ) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        // If 'result' indicates need to finish this activity, then do so
        if (isFinishRequestedByResult()) {
            requestFinish();
        }

        super.onResume();
    }

    /**
     * Lets descendants who have layouts set themselves up.
     */
    @Override
    protected void setupResult() {
        // Let parent do its thing for result intent
        try {

            // Super sets the default result and setupCalled first. The layout hook is skipped once
            // finishing has started or been requested.
            super.setupResult();

            // If 'result' indicates need to finish this activity, then do so
            if (isFinishingOrRequested()) {
                // No point in doing anything further
                return;
            }

            // Hook so descendants can setup their layouts, etc.
            onLayoutSetup();

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".setup -- problem: ", e);
        }
    }

    @Override
    protected void setupResultLauncher() {
        // Preemptively create a result launcher
        super.setupResultLauncher();
    }

    /**
     * This method provides the way clients can do their own custom setup stuff.
     */
    @Override
    protected void setupDone() {
        try {
            // onSetupComplete is skipped when finishing, even though the base setup has already
            // run.
            super.setupDone();

            // If 'result' indicates need to finish this activity, then do so
            if (isFinishingOrRequested()) {
                // No point in doing anything further, it might break things!
                return;
            }

            // Call hook now that stuff done
            onSetupComplete();

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".setupDone -- problem: ", e);
        }
    }

    /**
     * Called when the setup has been completed.
     */
    @SuppressWarnings("EmptyMethod")
    protected void onSetupComplete() {
        // Nothing by default
    }

    public void refreshActionBarNow() {
        // Mark actionbar to be refreshed
        refreshActionBar();
    }

    // ----------------------- HOOK METHODS ---------------------------

    /**
     * Lets descendants handle a menu item.
     */
    public boolean handleHomeItem(MenuItem item) {
        // default is no handling
        return false;
    }

    // -------------------------- Finishing and Closing ---------------------------

    @Override
    public void finish() {
        // Saving settings state
        String tag = TAG + ".finish -- ";
        // Settings are saved before super.finish(), which runs the base cleanup.
        SettingsPrefs.saveCurrentSettingsToStorage(tag);

        super.finish();

        // Done
        String message = tag + "done.";
    }


    /**
     * Check the result-intent for our extra so we know whether to close this child activity or not.
     *
     * @param resultIntent Intent received as the result of a launched activity.
     * @return True if this activity should be force-closed.
     */
    protected boolean checkResultIntentForClose(Intent resultIntent) {

        // This activity
        String cn = getActivityName();

        // Check result-data to see if we have the extra that indicates this activity should finish too!
        if (resultIntent == null) {
            CLogger.logAtPriority(cn, Log.WARN, "checkResultIntentForClose - intent is null. Ignoring...");
            return false;
        }

        BaseBundle extras = resultIntent.getExtras();
        if (extras == null) {
            // nothing to do
            String message = "checkResultIntentForClose -- no 'extras'. Ignoring...";
            CLogger.logAtPriority(cn, Log.WARN, message);
            return false;
        }

        // Any non-zero value is a request to finish this activity
        int finishCurrentActivity = extras.getInt("com.evledor.offshore.EXTRA_FINISH_ACTIVITY", 0);

        boolean shouldQuitNow = false;
        if (finishCurrentActivity != 0) {
            shouldQuitNow = true;
            CLogger.infoWithTag(cn, "checkResultIntentForClose -- got request to 'finish'");
        }

        // NOTIFY
        if (shouldQuitNow) {
            finishRequestedByResult = true;
        }


        // Done
        return shouldQuitNow;
    }

    protected void finishAndCloseParent() {
        try {
            // This means stop current activity and signal parent to stop
            Intent intent = new Intent();

            // Make sure it get the message
            intent.putExtra("com.evledor.offshore.EXTRA_FINISH_ACTIVITY", 1);
            // The result must be set before finish() so the parent receives it.
            setResult(RESULT_OK, intent);

            finish();
        } catch(Exception e) {
            // Can't really do anything
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "finishAndCloseParentActivity -- problem: ", e);
        }
    }

    /**
     * A null or empty name counts as not granted.
     */
    protected boolean isPermissionGranted(String permission) {
        // Preconditions
        if(TextUtils.isEmpty(permission)) {
            // Cannot say it is granted
            return false;
        }

        // Body
        boolean granted = false;

        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }

        // Done
        return granted;
    }

    /**
     * Returns the permissions not yet granted, dropping null and empty entries. A null input gives
     * an empty array.
     */
    protected String[] filterUngrantedPermissions(String[] ungrantedPermissions) {
        String[] resultPermissions;

        ArrayList<String> permissions = new ArrayList<>();

        // body
        if(ungrantedPermissions != null) {
            for (String permission : ungrantedPermissions) {
                if (!TextUtils.isEmpty(permission)) {
                    if (!isPermissionGranted(permission)) {
                        permissions.add(permission);
                    }
                }
            }
        }

        // done
        resultPermissions = permissions.toArray(new String[0]);
        return resultPermissions;
    }
}
