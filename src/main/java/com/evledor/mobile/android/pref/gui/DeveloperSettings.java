/*
 * Builds and runs the developer settings screen of the Android app. setupPrefs puts the
 * SettingsCommon base class into dynamic mode. buildDynamicPrefs then adds the test server list, a
 * logout button and the debug checkboxes at runtime, and fills in the version rows. Each add
 * method looks up its preference and its parent category by PrefKeys key. It creates the entry
 * only when the preference is absent and the category exists, and seeds checkboxes from
 * SettingsManager. The test server choice is copied into PwSettings and TestServerConfig, and
 * finish saves the shared and current settings before the screen closes.
 */
package com.evledor.mobile.android.pref.gui;

import com.evledor.util.LoginHelper;
import com.evledor.util.AlerterCallback;
import com.evledor.util.Alerter;
import com.evledor.mobile.android.util.AppUtils;
import android.app.Activity;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evledor.mobile.android.testserver.TestServerConfig;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingNotFoundException;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.pref.widget.PWCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.setn.PWSharedSettings;
import app.settings.PwSettings;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

/**
 * Settings activity whose dynamic content depends on call order in buildDynamicPrefs.
 * updateServerSelection and addLogoutButton both need the test server list that
 * addTestServerSelector creates under devTestserverindexKey, so that method must run first.
 */
public class DeveloperSettings extends SettingsCommon {

	/** class member data... **/

	private final static String TAG = "DevSetn";

	/**
	 * File name handed out by getGuiPrefFileName for storing this screen's preferences.
	 */
	public final static String DEV_PREF_FILENAME = "DevPrefsFile";
	public static final String KEY_DEVELOPER = "dev_prefs";

	// flag to mark settings accessed
	private static boolean sSettingsAccessed = false;

	/**
	 * Static, so callers can get the file name without an instance.
	 */
	public static String getGuiPrefFileName() {
		return DEV_PREF_FILENAME;
	}

	/** class methods ... **/

	/**
	 * Fills in the version name and version code preferences.
	 */
	private void updateAppInfo(PreferenceScreen prefScreen) {
		// Each row is filled in its own try, so a failure on the name row still lets the code row
		// be filled. The outer try catches failures in the lookups themselves, such as the
		// NullPointerException a null screen gives in findPreference.
		try {
			// first update the version name pref.
			Preference pref = getVersionNamePref( prefScreen );
			if (pref != null) {
				// The title shows the raw manifest version name and the summary only labels it.
				String versionNameStr = AppUtils.getVersionNameFromManifest();

				try {
					String description = "App version name is: " + versionNameStr;

					// trailing non-breaking space is appended to the title
					pref.setTitle( versionNameStr + "\u00a0" );

					pref.setSummary( "versionName (RAW)" );
					// Disabled and not selectable, so these rows only display information and
					// cannot be clicked or edited.
					pref.setEnabled( false );
					pref.setSelectable( false );
				}
				catch (Exception ex) {
					String errMsg = "Problem updating app version name";
					CLogger.errorWithThrowable( TAG, errMsg, ex );
				}
			}

			// next update the VersionCode pref
			pref = getVersionCodePref( prefScreen );
			if (pref != null) {
				// The version code is shown as a string title, with the same read-only setup as
				// the name row.
				String versionCodeStr = AppUtils.getVersionCodeAsString();

				try {
					String description = "App version code is: " + versionCodeStr;

					// trailing non-breaking space is appended to the title
					pref.setTitle( versionCodeStr + "\u00a0" );

					pref.setSummary( "versionCode" );
					pref.setEnabled( false );
					pref.setSelectable( false );
				}
				catch (Exception ex) {
					String errMsg = "Problem updating app version code";
					CLogger.errorWithThrowable( TAG, errMsg, ex );
				}
			}
		}
		catch (Exception ex) {
			String errMsg = "Problem in updateAppInfo";
			CLogger.errorWithThrowable( TAG, errMsg, ex );
		}
	}

	/**
	 * <p>
	 * Applies the test server checkbox and list values to the server
	 * settings, if both preferences exist.
	 */
	private void updateServerSelection(PreferenceScreen prefScreen) {
		try {
			CheckBoxPreference useBuiltIn = getTestServerEnabledPref( prefScreen );
			ListPreference whichBuiltIn = getTestServerIndexPref( prefScreen );

			// Both preferences must be present. If addTestServerSelector did not create the list,
			// no server setting is copied at all.
			if ((useBuiltIn != null) && (whichBuiltIn != null)) {
				// The live-site flag is set to the inverse of the box, so a checked box turns the
				// live site off.
				boolean isChecked = useBuiltIn.isChecked(); // checked ->
															// "use built
															// in server"
				PwSettings.getInstance().setLiveSite( !isChecked );

				try {
					// The list value is the selected entry's value string, parsed as a decimal
					// int; for example "2" gives index 2. A null or non-numeric value throws and
					// is logged here, which leaves TestServerConfig unchanged while the live-site
					// flag set above stays applied.
					String serverStr = whichBuiltIn.getValue();
					String description = "Current Test Server value is: " + serverStr;
					int serverIdx = Integer.parseInt( serverStr );

					// need to transfer server idx to TestServerConfig too!
					TestServerConfig.setServerIndex( serverIdx );

					description = "Set Test Server Index to: " + serverIdx;
				}
				catch (Exception ex) {
					String errMsg = "Problem converting test server setting into an index";
					CLogger.errorWithThrowable( TAG, errMsg, ex );
				}
			}
		}
		catch (Exception ex) {
			String errMsg = "Problem in updateServerSelection";
			CLogger.errorWithThrowable( TAG, errMsg, ex );
		}
	}

	/**
	 * Simple method to get the value of the refresh webview preference.
	 * 
	 * @return return true if the preference is set to TRUE.
	 */
	public static boolean isBundleRequired() {
		// Starts false, so a missing setting (SettingNotFoundException, silent) and any other read
		// failure (logged) both return false.
		boolean bEnabled = false;
		// The same key backs the refresh checkbox that addRefreshWebview creates, so that box
		// shows what this method returns.
		String key = PrefKeys.devDebugWebviewrefreshKey();

		try {
			bEnabled = SettingsManager.getSettingAsBoolean( key );
		}
		catch (SettingNotFoundException ex) {
			// no stored value: treat as disabled
		}
		catch (Exception ex) {
			CLogger.error( TAG, "webviewRefreshEnabled -- unable to get value for: " + key );
		}

		return (bEnabled);
	}

	/**
	 * Returns null for a null screen, a null key or a key that is not found; only the first two
	 * are logged here. Callers treat null as "category missing" and log their own error.
	 */
	private PreferenceCategory getDevCategory( PreferenceScreen prefScreen, String key ) {
		String methodTag = "getPref_Dev_Category -- ";
		PreferenceCategory pref = null;
		String description;

		if (prefScreen == null) {
			description = methodTag + "prefScreen is null!";
			CLogger.error( TAG, description );
		}
		else {
			if (key == null) {
				description = methodTag + "categoryKey is null!";
				CLogger.error( TAG, description );
			}
			else {
				// The cast assumes the key names a PreferenceCategory in the screen.
				pref = (PreferenceCategory) prefScreen.findPreference( key );
				if (pref == null) {
					description = "Didn't find the expected Category: " + key + " ... exiting!";
				}
			}
		}

		return (pref);
	}

	/**
	 * Adds the debug webview checkbox at most once. If the screen already has it, or the debug
	 * category is missing, it only logs an error.
	 */
	private void addDebugWebview( PreferenceScreen prefScreen ) {
		Preference pref = null;
		String key = null;
		String description = null;
		PreferenceCategory prefCategory = null;
		boolean currentValue = false;

		// The key first names the debug category and is reassigned to the setting key once the
		// checkbox is to be created.
		key = PrefKeys.devDebugCategoryKey();
		pref = getDebugWebviewPref( prefScreen );
		prefCategory = getDevCategory( prefScreen, key );

		if ((pref == null) && (prefCategory != null)) {
			Resources res = getResources();
			key = PrefKeys.devDebugWebviewKey();
			description = res.getString( R.string.dev_debug_webview__label );

			try {
				// If the read fails, currentValue keeps its false default, so the box starts
				// unchecked.
				currentValue = SettingsManager.getSettingAsBoolean( key );
			}
			catch (Exception ex) {
				CLogger.error( TAG, "addDebugWebview -- unable to get value for: " + key );
			}

			// A null result from addCheckBoxPreference ends the method quietly. Otherwise
			// setChecked sets the shown state to the value read above.
			pref = addCheckBoxPreference( this, prefCategory, key, description, currentValue, null );
			if (pref == null) {
				return;
			}

			((CheckBoxPreference) pref).setChecked( currentValue );
		}
		else {
			CLogger.error( TAG, "addDebugWebview -- unexpected initial conditions" );
		}
	}

	/**
	 * Adds the logout button to the server settings category only when both test server
	 * preferences exist and no logout button is there yet. So when creating the test server list
	 * fails, the button is left out too.
	 */
	private void addLogoutButton( PreferenceScreen prefScreen ) {
		Preference pref = null;
		String key = null;
		String title = null;
		PreferenceCategory prefCategory = null;

		CheckBoxPreference useBuiltInPref = getTestServerEnabledPref( prefScreen );
		ListPreference builtInServerPref = getTestServerIndexPref( prefScreen );
		prefCategory = getDevCategory( prefScreen, PrefKeys.devServersettingsCategoryKey() );

		pref = getLogoutButtonPref( prefScreen );
		// An existing logout button counts as an error condition, so a second call logs instead of
		// adding a duplicate.
		if ((useBuiltInPref == null) || (builtInServerPref == null) || (prefCategory == null) || (pref != null)) {

			// error
			CLogger.error( TAG, "addLogoutButton -- unexpected initial conditions" );
		}
		else {
			Resources res = getResources();
			key = PrefKeys.devCommandLogoutKey();
			title = res.getString( R.string.dev_command_logout__label );
			String summary = res.getString( R.string.dev_command_logout__summary );

			// The button gets the dev_logout_button_preference layout and the devCommandLogoutKey
			// key, which getLogoutButtonPref and getMappingName also use.
			pref = addButtonPreference( this, prefCategory, key, title, summary, null,
					R.layout.dev_logout_button_preference );
			if (pref == null) {
				return;
			}
		}
	}

	/**
	 * Entry to enable/disable map-downloading capability, defaults to
	 * enabled.
	 */
	private void addMapDownloads( PreferenceScreen prefScreen ) {
		String methodTag = "addMapDownloads -- ";
		String description = methodTag + "...";
		Preference pref = null;
		String key = null;
		PreferenceCategory prefCategory = null;
		// Unlike the other debug checkboxes this one starts at true. If the stored setting cannot
		// be read, the box starts checked and the failure is logged only as a warning.
		boolean currentValue = true;

		key = PrefKeys.devDebugCategoryKey();
		pref = getMapDownloadsPref( prefScreen );
		prefCategory = getDevCategory( prefScreen, key );

		if ((pref == null) && (prefCategory != null)) {
			Resources res = getResources();
			key = PrefKeys.devEnableMaptiledownloadKey();
			description = res.getString( R.string.dev_enable_maptiledownload__label );

			try {
				currentValue = SettingsManager.getSettingAsBoolean( key );
			}
			catch (Exception ex) {
				CLogger.logAtPriority( TAG, Log.WARN, methodTag + "unable to get value for: " + key ); // don't crash
			}

			// After creation the box is checked from the stored value, and its summary is replaced
			// with a notice about Release builds.
			pref = addCheckBoxPreference( this, prefCategory, key, description, currentValue, null );
			if (pref == null) {
				description = methodTag + "failed to create debug mapdownloads checkbox pref";
				return;
			}

			((CheckBoxPreference) pref).setChecked( currentValue );
			((CheckBoxPreference) pref).setSummary( ">> WARNING: Changes ignored for Release builds! <<" );
		}
		else {
			description = methodTag + "unexpected initial conditions";
			CLogger.error( TAG, description );
		}

		description = methodTag + "done";
	}

	/**
	 * Entry to enable/disable NativeBridge Logs, defaults to disabled.
	 */
	private void addNativeBridgeLogs( PreferenceScreen prefScreen ) {
		// Same create-once pattern as addDebugWebview, stored under devEnableNativebridgelogsKey
		// with a false default when the read fails.
		Preference pref = null;
		String key = null;
		String description = null;
		PreferenceCategory prefCategory = null;
		boolean currentValue = false;

		key = PrefKeys.devDebugCategoryKey();
		pref = getNativeBridgeLogsPref( prefScreen );
		prefCategory = getDevCategory( prefScreen, key );

		if ((pref == null) && (prefCategory != null)) {
			Resources res = getResources();
			key = PrefKeys.devEnableNativebridgelogsKey();
			description = res.getString( R.string.dev_enable_nativebridgelogs__label );

			try {
				currentValue = SettingsManager.getSettingAsBoolean( key );
			}
			catch (Exception ex) {
				CLogger.error( TAG, "addNativeBridgeLogs -- unable to get value for: " + key );
			}

			pref = addCheckBoxPreference( this, prefCategory, key, description, currentValue, null );
			if (pref == null) {
				return;
			}

			((CheckBoxPreference) pref).setChecked( currentValue );
		}
		else {
			CLogger.error( TAG, "addNativeBridgeLogs -- unexpected initial conditions" );
		}
	}

	/**
	 * Entry to enable/disable Javascript Logs, defaults to disabled.
	 */
	private void addJSLogs( PreferenceScreen prefScreen ) {
		// Same create-once pattern, stored under devDebugJslogsKey. A failed read leaves the box
		// unchecked.
		Preference pref = null;
		String key = null;
		String description = null;
		PreferenceCategory prefCategory = null;
		boolean currentValue = false;

		key = PrefKeys.devDebugCategoryKey();
		pref = getJsLogsPref( prefScreen );
		prefCategory = getDevCategory( prefScreen, key );

		if ((pref == null) && (prefCategory != null)) {
			Resources res = getResources();
			key = PrefKeys.devDebugJslogsKey();
			description = res.getString( R.string.dev_debug_jslogs__label );

			try {
				currentValue = SettingsManager.getSettingAsBoolean( key );
			}
			catch (Exception ex) {
				CLogger.error( TAG, "addJSLogs -- unable to get value for: " + key );
			}

			pref = addCheckBoxPreference( this, prefCategory, key, description, currentValue, null );
			if (pref == null) {
				return;
			}

			((CheckBoxPreference) pref).setChecked( currentValue );
		}
		else {
			CLogger.error( TAG, "addJSLogs -- unexpected initial conditions" );
		}
	}

	/**
	 * Entry to enable/disable Native Logs, defaults to disabled.
	 */
	private void addNativeLogs( PreferenceScreen prefScreen ) {
		// Same create-once pattern, stored under devDebugNativeLogsKey. A failed read leaves the
		// box unchecked.
		Preference pref = null;
		String key = null;
		String description = null;
		PreferenceCategory prefCategory = null;
		boolean currentValue = false;

		key = PrefKeys.devDebugCategoryKey();
		pref = getNativeLogsPref( prefScreen );
		prefCategory = getDevCategory( prefScreen, key );

		if ((pref == null) && (prefCategory != null)) {
			Resources res = getResources();
			key = PrefKeys.devDebugNativeLogsKey();
			description = res.getString( R.string.dev_debug_nativelogs__label );

			try {
				currentValue = SettingsManager.getSettingAsBoolean( key );
			}
			catch (Exception ex) {
				CLogger.error( TAG, "addNativeLogs -- unable to get value for: " + key );
			}

			pref = addCheckBoxPreference( this, prefCategory, key, description, currentValue, null );
			if (pref == null) {
				return;
			}

			((CheckBoxPreference) pref).setChecked( currentValue );
		}
		else {
			CLogger.error( TAG, "addNativeLogs -- unexpected initial conditions" );
		}
	}
	/**
	 * Entry to enable/disable Network Logs, defaults to disabled.
	 */
	private void addNetworkLogs( PreferenceScreen prefScreen ) {
		// Same create-once pattern. The network logs checkbox is stored under
		// devDebugNativenetworklogsKey and is found by getNetworkLogsPref.
		Preference pref = null;
		String key = null;
		String description = null;
		PreferenceCategory prefCategory = null;
		boolean currentValue = false;

		key = PrefKeys.devDebugCategoryKey();
		pref = getNetworkLogsPref( prefScreen );
		prefCategory = getDevCategory( prefScreen, key );

		if ((pref == null) && (prefCategory != null)) {
			Resources res = getResources();
			key = PrefKeys.devDebugNativenetworklogsKey();
			description = res.getString( R.string.dev_debug_nativenetworklogs__label );

			try {
				currentValue = SettingsManager.getSettingAsBoolean( key );
			}
			catch (Exception ex) {
				CLogger.error( TAG, "addNetworkLogs -- unable to get value for: " + key );
			}

			pref = addCheckBoxPreference( this, prefCategory, key, description, currentValue, null );
			if (pref == null) {
				return;
			}

			((CheckBoxPreference) pref).setChecked( currentValue );
		}
		else {
			CLogger.error( TAG, "addNetworkLogs -- unexpected initial conditions" );
		}
	}

	/**
	 * Entry to enable/disable webview refreshes, initialised from the
	 * stored setting.
	 */
	private void addRefreshWebview(PreferenceScreen prefScreen) {
		String methodTag = "addRefreshWebview -- ";
		String description = methodTag + "starting...";

		Preference pref = null;
		String key = null;
		PreferenceCategory prefCategory = null;
		boolean currentValue = false;

		key = PrefKeys.devDebugCategoryKey();
		pref = getWebviewRefreshPref( prefScreen );
		prefCategory = getDevCategory( prefScreen, key );

		if ((pref == null) && (prefCategory != null)) {
			Resources res = getResources();
			key = PrefKeys.devDebugWebviewrefreshKey();
			description = res.getString( R.string.dev_debug_webviewrefresh__label );
			// Reads through isBundleRequired, so both a missing setting and a read error give an
			// unchecked box.
			currentValue = isBundleRequired();

			pref = addCheckBoxPreference( this, prefCategory, key, description, currentValue, null );
			if (pref == null) {
				return;
			}

			((CheckBoxPreference) pref).setChecked( currentValue );
		}
		else {
			description = methodTag + "unexpected initial conditions";
			CLogger.error( TAG, description );
		}

		description = methodTag + "done";
	}

	/**
	 * Creates the test server list in the server settings category. The checkbox must already
	 * exist and the list must not, so a second call only logs an error.
	 */
	private void addTestServerSelector(PreferenceScreen prefScreen) {
		PWCheckBoxPreference pref = getTestServerEnabledPref( prefScreen );
		PWListPreference listPref = getTestServerIndexPref( prefScreen );
		PreferenceCategory prefCategory = getDevCategory( prefScreen, PrefKeys.devServersettingsCategoryKey() );

		if (pref != null && listPref == null && prefCategory != null) {

			Resources res = getResources();
			String captionKey = PrefKeys.devTestserverindexKey();
			String keyId = PrefKeys.devUsetestserverKey();

			String title = res.getString( R.string.dev_testserverindex__label );
			String dialogTitle = res.getString( R.string.general_dialog_list__title );

			// The list is stored under devTestserverindexKey, which getTestServerIndexPref and
			// updateServerSelection read. The checkbox key is passed as the last argument.
			PWListPreference serverListPref = addListPreference( this, prefCategory, captionKey, title, dialogTitle, keyId );
			if (serverListPref == null) {
				return;
			}

			if (serverListPref != null) {
				try {
					// Entries and values come from paired array resources. setValue then selects
					// the entry whose value string equals the stored index; for example index 1
					// selects the entry valued "1". A failure here leaves the list without a
					// selection.
					serverListPref.setEntries( R.array.ps_test_servers );
					serverListPref.setEntryValues( R.array.ps_test_servers_values );
					// select the last valid test server index
					serverListPref.setValue( String.valueOf( PwSettings.getInstance().getTestServerIndex() ) );
				}
				catch (Exception ex) {
					// list is left without a selection
				}
			}

		}
		else {
			// error
			CLogger.error(TAG, "addTestServerSelector -- unexpected initial conditions");
		}
	}

	/**
	 * Like the other static getters, this throws NullPointerException for a null screen and
	 * returns null when the key is absent.
	 */
	public static Preference getVersionCodePref( PreferenceScreen prefScreen ) {
		return (prefScreen.findPreference( PrefKeys.devAppversioncodeKey() ));
	}

	public static Preference getVersionNamePref( PreferenceScreen prefScreen ) {
		return (prefScreen.findPreference( PrefKeys.devAppversionnameKey() ));
	}

	/**
	 * The cast throws ClassCastException if the key names a preference of another type. The same
	 * holds for the other casting getters.
	 */
	public static PWCheckBoxPreference getDebugWebviewPref(PreferenceScreen prefScreen) {
		return ((PWCheckBoxPreference) (prefScreen.findPreference( PrefKeys.devDebugWebviewKey() )));
	}

	public static Preference getDevOptionPref( PreferenceScreen prefScreen ) {
		return (prefScreen.findPreference( PrefKeys.devOptionsKey() ));
	}

	public static Preference getDevInfoPref( PreferenceScreen prefScreen ) {
		return (prefScreen.findPreference( PrefKeys.devAppinfoCategoryKey() ));
	}

	/**
	 * Looks up the same key as getLogoutButtonPref.
	 */
	public static Preference getLogoutPref( PreferenceScreen prefScreen ) {
		return (prefScreen.findPreference( PrefKeys.devCommandLogoutKey() ));
	}

	/**
	 * Finds the button stored under devCommandDumpprefsKey.
	 */
	public static Preference getDumpPrefsButtonPref( PreferenceScreen prefScreen ) {
		return (prefScreen.findPreference( PrefKeys.devCommandDumpprefsKey() ));
	}

	/**
	 * Get Javascript Logs preference, should be a CheckBoxPreference
	 * object
	 */
	public static PWCheckBoxPreference getJsLogsPref( PreferenceScreen prefScreen ) {
		return ((PWCheckBoxPreference) (prefScreen.findPreference( PrefKeys.devDebugJslogsKey() )));
	}

	/**
	 * Get MapDownloads preference, should be a CheckBoxPreference
	 * object
	 */
	public static PWCheckBoxPreference getMapDownloadsPref( PreferenceScreen prefScreen ) {
		return ((PWCheckBoxPreference) (prefScreen.findPreference( PrefKeys.devEnableMaptiledownloadKey() )));
	}

	/**
	 * Get NativeBridge Debug Logger preference, should be a CheckBoxPreference
	 * object
	 */
	public static PWCheckBoxPreference getNativeBridgeLogsPref( PreferenceScreen prefScreen ) {
		return ((PWCheckBoxPreference) (prefScreen.findPreference( PrefKeys.devEnableNativebridgelogsKey() )));
	}

	/**
	 * Get Native Logs preference, should be a CheckBoxPreference object
	 */
	public static PWCheckBoxPreference getNativeLogsPref( PreferenceScreen prefScreen ) {
		return ((PWCheckBoxPreference) (prefScreen.findPreference( PrefKeys.devDebugNativeLogsKey() )));
	}

	/**
	 * Get NativeNetwork Logs preference, should be a CheckBoxPreference
	 * object
	 */
	public static PWCheckBoxPreference getNetworkLogsPref( PreferenceScreen prefScreen ) {
		return ((PWCheckBoxPreference) (prefScreen.findPreference( PrefKeys.devDebugNativenetworklogsKey() )));
	}

	public static PWCheckBoxPreference getWebviewRefreshPref(PreferenceScreen prefScreen) {
		return ((PWCheckBoxPreference) (prefScreen.findPreference( PrefKeys.devDebugWebviewrefreshKey() )));
	}

	/**
	 * Returns null until addTestServerSelector has added the list, unless the screen already had
	 * one under this key.
	 */
	public static PWListPreference getTestServerIndexPref(final PreferenceScreen prefScreen) {
		return ((PWListPreference) (prefScreen.findPreference( PrefKeys.devTestserverindexKey() )));
	}

	/**
	 * addTestServerSelector, addLogoutButton and updateServerSelection all require this checkbox
	 * to exist.
	 */
	public static PWCheckBoxPreference getTestServerEnabledPref(final PreferenceScreen prefScreen) {
		return ((PWCheckBoxPreference) (prefScreen.findPreference( PrefKeys.devUsetestserverKey() )));
	}

	/**
	 * Given a PreferenceScreen this will return the Logout button pref...
	 */
	public static Preference getLogoutButtonPref(
			PreferenceScreen prefScreen) {
		return (prefScreen.findPreference( PrefKeys.devCommandLogoutKey() ));
	}


	/**
	 * Shows a logout confirmation dialog. Both callbacks remove the logout key from the dirty
	 * list, so the key ends up off the list whichever way the user answers.
	 */
	public void getMappingName() {
		final String TITLE = "Logout";
		final String MESSAGE = "Do you really want to logout?";

		Alerter.showConfirm(this, TITLE, MESSAGE, new AlerterCallback() {
			@Override
			public void onAction() {
				DeveloperSettings.this.removeKeyFromDirtyList(PrefKeys.devCommandLogoutKey());
				// Only the confirm path ends the session, passing this activity and a caller label
				// to LoginHelper.finishLogin.
				LoginHelper.finishLogin(DeveloperSettings.this, "DeveloperSettings.logout");
			}
		}, new AlerterCallback() {
			@Override
			public void onAction() {
				DeveloperSettings.this.removeKeyFromDirtyList(PrefKeys.devCommandLogoutKey());    // op cancelled, remove from list of changed keys!
			}
		});
	}

	/** standard Activity class methods ... **/

	@Override
	protected void buildDynamicPrefs(PreferenceScreen prefScreen) {
		String methodTag = "buildDynamicPrefsForActivity -- ";
		String description = methodTag + "prefScreen: " + prefScreen;

		if (prefScreen == null) {
			description = methodTag + "prefScreen is null. Help!!!";
			CLogger.error(TAG, description);
			// All the add and update steps below would fail on a null screen, so the method stops
			// here.
			return; // require valid prefScreen
		}

		addTestServerSelector(prefScreen); // dynamically adds a test server
										   // selector

		updateServerSelection(prefScreen);

		// Placed after the selector, because it refuses to add the button when the test server
		// list is missing.
		addLogoutButton(prefScreen);

		addRefreshWebview(prefScreen);

		addDebugWebview(prefScreen);

		// Each add method checks for an existing entry first, so a repeated build logs one error
		// per entry instead of adding duplicate rows.
		addNativeBridgeLogs(prefScreen);
		addJSLogs(prefScreen);
		addMapDownloads(prefScreen);
		addNativeLogs(prefScreen);
		addNetworkLogs(prefScreen);

		// Runs last, after all dynamic entries are in place. It is independent of them and touches
		// only the version rows.
		updateAppInfo(prefScreen); // handle updating dynamic info (e.g.
								   // application version info)
	}

	@Override
	protected int getLayoutResId() {
		return (R.xml.dev_headers);
	}
	
	@Override
	protected void setupPrefs() {
		// Called before the base class setup runs.
		markBundleNotRequired();

		super.setupPrefs();

		// Switches the base class to dynamic mode after its own setup has finished.
		setPrefMode(SettingsCommon.PrefMode.DYNAMIC);

		// The static flag makes the Sentry info message fire once while the class stays loaded,
		// not on every opening of the screen.
		if (!sSettingsAccessed) {
			SentryLogger.unconditionalInfo("DevSetn", "Dev Settings Accessed");
			sSettingsAccessed = true;
		}
	}

	@Override
	protected void returnChangedPrefs() {
		// Always reports RESULT_OK to the caller, whether or not any preference changed.
		setResult(Activity.RESULT_OK);
	}

	@Override
	protected boolean shouldRefreshOnChange() {
		// Changes here never make the base class refresh the screen.
		return (false);
	}

	@Override
	protected boolean isKnownFragment(String fragName) {
		// Only DeveloperFragment's fully qualified class name is accepted. Any other name,
		// including null, gives false.
		return (DeveloperFragment.class.getName().equals( fragName ));
	}

	@Override
	protected String getActionBarTitle() {
		return null;
	}

	@Override
	protected String getMappingKey() {
		// The mapping key is the localized pref_dev_title string, so it follows the device
		// language.
		return (getString(R.string.pref_dev_title));
	}

	@Override
	public void finish() {
		final String methodTag = ".finish() ... ";

		// Saves the shared settings, then the current settings with a tag naming this class and
		// method, before the base class closes the activity.
		PWSharedSettings.savePrefs();

		SettingsPrefs.saveCurrentSettingsToStorage(TAG + methodTag);

		super.finish();

		String description = getLogTag() + methodTag + "done.";
	}
}
