package com.evledor.offshore.menu;

/** 
 * <p>
 * Variant of NavDrawerActivity used on Android 6.0. See NavDrawerActivity.getActivityClass().
 * </p>
 * 
 */
public class NavDrawerActivityOS6 extends NavDrawerActivity {
    /**
     * Separate log tag only; the class otherwise behaves as NavDrawerActivity.
     */
    private static final String TAG = NavDrawerActivityOS6.class.getSimpleName();
}
