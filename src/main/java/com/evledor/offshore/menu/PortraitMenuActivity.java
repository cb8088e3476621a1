package com.evledor.offshore.menu;

/**
 * <p>
 * Activity for Portrait mode, containing the selected menu. Split pane is not allowed.
 * </p>
 */
public class PortraitMenuActivity extends MenuActivity {

    @Override
    protected boolean shouldLoadLayout() {
        // Always false for this activity.
        return false;
    }

    @Override
    protected void setSplitPaneAllowed() {
        // This is a static shared flag, so it also affects NavDrawerActivity's layout choice.
        MenuActivity.splitPanePermitted = false;
    }
    
} // -- end class PortraitMenuActivity
