/*
 * Turns the splash-style activity into a static help screen that shows the email help layout and
 * an options menu. The setup hook creates a menu provider, registers it on the activity as its own
 * menu host, and then invalidates the menu so the provider's create callback runs. That callback
 * inflates the help menu and hides its open-email item. Item selection either finishes this screen
 * or calls finishAndCloseParent for the close-help item.
 */
package com.evledor.offshore.email;

import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.core.view.MenuHost;

import com.evledor.mobile.android.intro.SplashActivity;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

public class EmailInstructions extends SplashActivity {

    private static final String TAG = EmailInstructions.class.getSimpleName();

    // ---------
    // local fields

	protected final int noMenuId = -1;
    /**
     * Set by createMenuProvider during setupHook; null until then.
     */
    private MenuProvider menuProvider = null;
	private static final String TITLE = "Email Forecast Help";

    // ============= class methods ============================================

    // ----------
    // private methods

	private MenuProvider createMenuProvider() {
		menuProvider = new MenuCallbacks();
		return menuProvider;
	}

    /**
     * Returns the activity itself, so the result is never null, but the throws clause makes every
     * caller wrap it in try/catch.
     */
    private MenuHost getMenuHost() throws Exception {
        MenuHost menuHost = this;
        return menuHost;
    }

	private int getMenuResId() {
		return R.menu.email_help;
	}  // end -- getMenuResId

	/**
	 * Invalidating makes the host call onCreateMenu again; any failure is logged at error level
	 * rather than thrown.
	 */
	private void invalidateMenuHost() {
        try {
            MenuHost menuHost = getMenuHost();
            if (menuHost == null)
                return;
            menuHost.invalidateMenu();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "invalidateMenu -- problem: ", e);
        }
    }  // end -- invalidateMenuHost

	// The open-email item is always hidden here, whatever 'hide' says
	private void hideOpenEmailItem(Menu menu, boolean hide) {
		// A menu resource without this id is logged as an error instead of failing.
		MenuItem openEmailMI = menu.findItem(R.id.menu_open_email_client);
		if (openEmailMI != null) {
			StringBuilder s = (new StringBuilder()).append("Open Email menu is now: ").append("Inv").append("isible");
			openEmailMI.setVisible(false);
		} else
			CLogger.error(TAG, "Unable to find open email menu item!");
	}  // end -- hideOpenEmailItem

    // ============= overridden methods ========================================

    // ---------
    // common protected methods

	@Override
	public String getDefaultTitle() {
		return TITLE;
	}  // end -- getDefaultTitle

	/**
	 * These three overrides have empty bodies, so the parent's init task and delay steps do
	 * nothing for this screen.
	 */
	@Override
	protected void runInitTask() {
    }

    @Override
    protected void startDelayThread() {
    }

    @Override
    protected void onDelayFinished() {
    }

	@Override
	protected void loadLayout() {
		setContentView(R.layout.activity_emailhelp);
	}

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        EmailInstructions.this.finish();
        super.onBackPressed();
    }

	private class MenuCallbacks implements MenuProvider {

		public boolean onMenuItemSelected(MenuItem item) {
            int itemId = item.getItemId();

            // Home leaves only this screen, while the close item also asks to close the parent.
            if (android.R.id.home == itemId) {
                EmailInstructions.this.finish();
                return true;
            }

            if (R.id.menu_close_email_help == itemId) {
                EmailInstructions.this.finishAndCloseParent();
                return true;
            }

            // Returning false leaves other handlers free to process the item.
            return false;
        }

        public void onPrepareMenu(@NonNull Menu menu) {
        }

        public void onCreateMenu(@NonNull Menu menu, MenuInflater menuInflater) {
            // Clearing first keeps items from being added twice when invalidation rebuilds the
            // menu.
            menu.clear();
			final int menuId = getMenuResId();
			if (noMenuId != menuId) {
                menuInflater.inflate(menuId, menu);
				hideOpenEmailItem(menu, false);
			}
		}

        public void onMenuClosed(@NonNull Menu menu) {
        }
    }  // end -- MenuCallbacks

	@Override
    protected void setupHook() {
        final String tag = TAG + ".setupMenuHost -- ";

        menuProvider = createMenuProvider();
        if (menuProvider == null) return;

        try {
            final MenuHost mh = getMenuHost();
            if (mh != null)
                mh.addMenuProvider(menuProvider);

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, tag + "problem: ", e);

        } finally {
            // Runs even when registration throws, so the menu is always rebuilt.
            invalidateMenuHost();
        }

    }  // end -- setupHook

} // end -- class EmailInstructions
