/*
 * Unlocks a hidden developer mode by counting calls to refreshLayout in static state shared by
 * every instance. Five calls before a ten-second reset fires set the activated flag and post a
 * request to rebuild the options menu. The settings cog menu item opens the developer options
 * screen. handleExtraMenu reports the cog as an extra item only until activation.
 */
package com.evledor.mobile.android.pref.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.gui.RefreshableSetnBase;

@SuppressWarnings("unused")
public abstract class DeveloperShim extends RefreshableSetnBase {
    public static final String MAXWELL_SMART_SUFFIX = ".86";
    /**
     * Length of the counting window: the reset is posted this many milliseconds after the first
     * counted call.
     */
    private static final int ACTIVATION_DURATION_MS = 10 * 1000;
    private static final int ACTIVATION_ROTATIONS = 5;
    private static final String TAG = "DevShim";

    /**
     * These three fields are static, so every instance and subclass reads and writes the same flag
     * and count.
     */
    private static boolean activated;
    private static int rotationCount;
    private static boolean resetScheduled;

    public DeveloperShim() {
        resetRotationCount();
    }
    private void setUpShim() {
    }
    private synchronized int getRotationCount() {
        return (rotationCount);
    }
    private synchronized void incrementRotationCount() {
        rotationCount++;
    }
    /**
     * Runs on the main handler when the counting window ends; it zeroes the count and clears
     * resetScheduled so that the next refreshLayout call opens a new window.
     */
    private Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            @SuppressWarnings("unused")
            Thread t = Thread.currentThread();
            // The thread is renamed only while the task runs, and the old name is put back at the
            // end.
            String previousName = t.getName();
            t.setName("R-DevShim");

            resetRotationCount();
            resetScheduled = false;
            t.setName(previousName);
        }
    };

    private Runnable refreshMenuTask = new Runnable() {
        @Override
        public void run() {
            @SuppressWarnings("unused")
            Thread t = Thread.currentThread();
            String previousName = t.getName();
            t.setName("R-DevShim");

            try {
                StringBuilder sb = new StringBuilder();
                sb.append(getLogName()).append(" -- refreshMenuForActivity: requesting refresh");
                // Makes the activity rebuild its options menu so handleExtraMenu is asked again
                // after activation; an exception is logged rather than thrown out of the posted
                // task.
                invalidateOptionsMenu();
            } catch (Exception ex) {
                CLogger.errorWithThrowable("R-DevShim", "Problem refreshing menu", ex);
            }
            t.setName(previousName);
        }
    };

    private void openSettings() {
        launchDevOptions(null);
    }

    private synchronized void resetRotationCount() {
        rotationCount = 0;
        CLogger.infoWithTag(TAG, "Rotation count reset!");
    }

    public void refreshMenuForActivity() {
        Handler handler = getMainHandler();
        if (null != handler) {
            // The refresh is posted with a short delay to the main handler rather than run inline.
            handler.postDelayed(refreshMenuTask, 10);
        } else {
            CLogger.warn(TAG, "refreshMenuForActivity -- handler is null!");
        }
    }

    @Override
    protected boolean didHandleMenuSelection(MenuItem item) {
        if (R.id.menu_settings_cog == item.getItemId()) {
            // Opening the settings returns true so the caller treats the selection as consumed.
            openSettings();
            return (true);
        }
        return (false);
    }

    protected boolean shouldUpdateActionBar() {
        return (false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpShim();
        StringBuilder sb = new StringBuilder();
        sb.append("onCreate(").append(getLogName()).append(").... done.");
    }

    @Override
    protected int getMenuResId() {
        return (R.menu.settings);
    }

    @Override
    protected boolean shouldRebuildSettings() {
        return (false);
    }

    @Override
    protected void refreshLayout() {
        // After activation, further calls neither count nor schedule resets.
        if (activated)
            return;

        incrementRotationCount();
        // Only one reset is pending at a time, so a burst of calls shares one ten-second window
        // that starts at its first call.
        if (!resetScheduled) {
            Handler h = getMainHandler();
            // Without a handler no reset is scheduled and resetScheduled stays false, so the next
            // call tries again.
            if (h != null) {
                h.postDelayed(resetTask, ACTIVATION_DURATION_MS);
                resetScheduled = true;
            }
        }
        // Equality fires exactly once, on the fifth call; for example, calls at 0 s, 1 s, 2 s, 3 s
        // and 4 s reach a count of 5 before the reset at 10 s.
        if (ACTIVATION_ROTATIONS == getRotationCount()) {
            activated = true;
            refreshMenuForActivity();
        }
    }

    @Override
    protected boolean handleExtraMenu(MenuItem item) {
        if (R.id.menu_settings_cog == item.getItemId()) {
            // The cog counts as an extra item only while developer mode is not activated.
            return (!activated);
        }
        return(false);
    }
}
