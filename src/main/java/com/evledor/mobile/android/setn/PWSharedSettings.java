/*
 * Persists the PwSettings singleton to an app-private SharedPreferences file and restores it,
 * inside an abstract activity base that ties both to lifecycle callbacks. Saving is incremental:
 * doSave takes the settings object's list of changed setter names, maps each name in writeASetting
 * to one preference key and typed value, commits synchronously, and then resets the change list.
 * Loading reads each stored key with a default, pushes the values back through the setters, and
 * saves again if that leaves the settings dirty. A static lock serialises saves and loads across
 * threads and activities, and loadPrefs first flushes any unsaved changes so stored values cannot
 * overwrite them.
 */
package com.evledor.mobile.android.setn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;

import app.settings.PwSettings;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.ConfigurationException;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.offshore.OffshoreApp;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Subclasses inherit a load in initActivity, setupResult and onResume and a save in onPause,
 * resetActivity and setupDone; the per-instance loaded flag limits only the init and setup loads
 * to once.
 */
public abstract class PWSharedSettings extends PWActivityBase
{
    private static final String TAG = "PWSharedSettings";

    private static final boolean UNSAVED_EXCEPTION_IF_UNSAVED_CHANGES = true;    // true => save unsaved settings before loading
    private static final boolean LOG_DETAILS = false;

    private static final String PW_PREF_FILENAME = "PWPrefsFile";    // !ALWAYS USE MODE_PRIVATE! ... better security
    /**
     * Key for the format number; doSave writes it as an int with each batch of changes, and
     * loadPrefs compares it with PW_PREF_CURRENT_VERSION_NUMBER.
     */
    private static final String PW_PREF_FORMAT = "pref_format";

    // the default version # (int) if there is no version # in prefs
    private static final int PW_PREF_FORMAT_DEFAULT = 0;
    /**
     * Raising this makes the next load on any install whose stored format is lower, but not 0,
     * replace the stored device id with the default "new"; each later save then writes the new
     * number.
     */
    private static final int PW_PREF_CURRENT_VERSION_NUMBER = 3;

    // global object to ensure threads do not step on one another
    private static final Object LOCK = new Object();

    /**
     * Per instance, so each activity loads once through initActivity or setupResult; resetActivity
     * clears it after a successful save so the next of those reloads.
     */
    private boolean loaded;    // true once prefs have been loaded for this activity
    /**
     * Static scratch buffer for logPrefsIf only; the TreeMap orders the logged lines by key, and
     * entries stay between calls and are overwritten in place.
     */
    private static TreeMap<String, String> pendingPrefs = new TreeMap<String, String>();

    public static void logPrefs()
    {
        // With LOG_DETAILS false this returns at once, so the calls from doSave and loadPrefs log
        // nothing unless that flag is turned on.
        logPrefsIf(LOG_DETAILS);
    }

    /**
     * Snapshots the current in-memory values, not what is on disk, turning each into a string
     * under the key doSave uses; logged_in is not part of the snapshot.
     */
    public static void logPrefsIf(boolean force)
    {
        if (!force)
            return;

        // Records the version doSave would write, not the one read from the file.
        pendingPrefs.put(PW_PREF_FORMAT, String.valueOf(PW_PREF_CURRENT_VERSION_NUMBER));

        PwSettings ps = PwSettings.getInstance();

        String tempString;
        boolean temp;
        int tempInt;
        long tempLong;

        tempString = ps.getUserToken();
        pendingPrefs.put("user_token", tempString);
        tempString = ps.getUserEmail();
        pendingPrefs.put("user_email", tempString);
        tempString = ps.getUserRegistration();
        pendingPrefs.put("user_reg", tempString);
        tempString = ps.getAvailableProducts();
        pendingPrefs.put("available_products", tempString);
        tempString = ps.getSessionId();
        pendingPrefs.put("session_id", tempString);
        tempString = ps.getCookies();
        pendingPrefs.put("cookie_storage", tempString);
        temp = ps.getIsFirstLogin();
        pendingPrefs.put("first_login", Boolean.toString(temp));
        tempString = ps.getDeviceId();
        pendingPrefs.put("device_id", tempString);
        tempString = ps.getUserAgent();
        pendingPrefs.put("user_agent", tempString);
        temp = ps.getIsLandroid();
        pendingPrefs.put("live", Boolean.toString(temp));
        tempInt = ps.getTestServerIndex();
        pendingPrefs.put("test_index", Integer.toString(tempInt));
        temp = ps.getHasPageTimers();
        pendingPrefs.put("page_timeouts_enabled", Boolean.toString(temp));
        temp = ps.getGPSEnabled();
        pendingPrefs.put("gps_enabled", Boolean.toString(temp));
        temp = ps.getBackgroundLocationTrackingEnabled();
        pendingPrefs.put("background_gps", Boolean.toString(temp));
        tempString = ps.getUserId();
        pendingPrefs.put("user_id", tempString);
        tempString = ps.getPurchaseJson();
        pendingPrefs.put("purchase_json", tempString);
        tempLong = ps.getPurchaseTime();
        pendingPrefs.put("purchase_time", Long.toString(tempLong));
        tempLong = ps.getBillingLastChecked();
        pendingPrefs.put("billing_checked", Long.toString(tempLong));
        tempLong = ps.getSubscriptionExpiry();
        pendingPrefs.put("subscription_expiry", Long.toString(tempLong));
        temp = ps.getMarketAvailable();
        pendingPrefs.put("market_available", Boolean.toString(temp));
        temp = ps.getUpdateServer();
        pendingPrefs.put("billing_update", Boolean.toString(temp));
        temp = ps.getUpdateProducts();
        pendingPrefs.put("product_update", Boolean.toString(temp));
        temp = ps.getExpiryAllowed();
        pendingPrefs.put("expiry_allowed", Boolean.toString(temp));

        String key, val;
        // Iteration follows key order, so for example "available_products" is logged before
        // "background_gps".
        for (Map.Entry<String,String> entry : pendingPrefs.entrySet())
        {
            key = entry.getKey();
            val = entry.getValue();
            CLogger.debug(TAG, " - " + key + " = " + val);
        }
        // The dirty list holds the setter names the next doSave will translate into writes.
        CLogger.debug(TAG, "PWSharedSettings.logPrefs() -- dirty list: " + ps.getChangedKeys().toString());
    }

    public static void savePrefs()
    {
        Context ctx = OffshoreApp.getContext();
        if (ctx == null)
        {
            // Thrown before the try, so it is not logged here and reaches the caller as is.
            throw new ConfigurationException("PWSharedSettings.savePrefs - context is null!");
        }

        try
        {
        	// Holding the lock keeps a save from interleaving with another save or with the
        	// read-and-restore in loadPrefs.
        	synchronized (LOCK)
        	{
        	    doSave(ctx);
        	}
        }
        catch (RuntimeException ex)
        {
            // Runtime exceptions are logged and rethrown, so the caller still sees them.
            CLogger.errorWithThrowable(TAG, "savePrefs -- runtime exception: ", ex);
            throw ex;
        }
        catch (Exception ex)
        {
            // Checked exceptions are logged and swallowed, and savePrefs returns normally.
            CLogger.errorWithThrowable(TAG, "savePrefs -- exception: ", ex);
        }
    }

    /**
     * Maps one setter name to the key and type its getter's value is stored under; the getter is
     * read now, so a setter called several times writes only its latest value. Null editor or
     * settings, or a null or empty name, is logged and skipped. A getter that throws is logged and
     * only that setting is skipped; a name with no branch throws DataException, which aborts the
     * caller's loop before commit, so none of that batch's edits reach the file.
     */
    private static void writeASetting(SharedPreferences.Editor editor, PwSettings settings, String methodName)
    {
        if ((editor == null) || (settings == null))
        {
            CLogger.warn(TAG, "writeASetting -- editor or settings were null. Ignoring...");
            return;
        }

        if ((methodName == null) || (methodName.length() == 0))
        {
            CLogger.warn(TAG, "writeASetting -- methodName is null. Ignoring...");
            return;
        }

        // Deferring the throw until after the try keeps the catch block, which logs and returns,
        // from swallowing the unknown-name error.
        boolean known = true;
        try
        {
            CLogger.debug(TAG, " . attempting to write value set with: '" + methodName + "'");

            // TODO Pretty vile -- much to clean up, I'm sure...
            if (methodName.equals("setUserToken"))
            {
                editor.putString("user_token", settings.getUserToken());
            }
            else if (methodName.equals("setUserEmail"))
            {
                editor.putString("user_email", settings.getUserEmail());
            }
            else if (methodName.equals("setUserRegistration"))
            {
                editor.putString("user_reg", settings.getUserRegistration());
            }
            else if (methodName.equals("setAvailableProducts"))
            {
                editor.putString("available_products", settings.getAvailableProducts());
            }
            else if (methodName.equals("setSessionId"))
            {
                editor.putString("session_id", settings.getSessionId());
            }
            else if (methodName.equals("clearSessionId"))
            {
                // Stores whatever getSessionId returns afterwards, under the same key as
                // setSessionId.
                editor.putString("session_id", settings.getSessionId());
            }
            else if (methodName.equals("setLoggedIn"))
            {
                editor.putBoolean("logged_in", settings.getLoggedIn());
            }
            else if (methodName.equals("setIsFirstLogin"))
            {
                editor.putBoolean("first_login", settings.getIsFirstLogin());
            }
            else if (methodName.equals("storeCookies"))
            {
                editor.putString("cookie_storage", settings.getCookies());
            }
            else if (methodName.equals("setDeviceId"))
            {
                // The two names after this one are accepted but store nothing, so they neither
                // throw nor persist; loadPrefs sets the user agent afresh on each load.
                editor.putString("device_id", settings.getDeviceId());
            }
            else if (methodName.equals("setDeviceToken"))
            {
            	// nothing to write
            }
            else if (methodName.equals("setUserAgent"))
            {
            	// nothing to write
            }
            else if (methodName.equals("setLiveSite"))
            {
                // The stored key is "live" though the getter is getIsLandroid; loadPrefs reads
                // that key back into setLiveSite.
                editor.putBoolean("live", settings.getIsLandroid());
            }
            else if (methodName.equals("setTestServerIndex"))
            {
                // Stored with putInt, so loadPrefs must read it with getInt; SharedPreferences
                // throws ClassCastException when a key is read as a different type than it was
                // written.
                editor.putInt("test_index", settings.getTestServerIndex());
            }
            else if (methodName.equals("setHasPageTimers"))
            {
                editor.putBoolean("page_timeouts_enabled", settings.getHasPageTimers());
            }
            else if (methodName.equals("setGPSEnabled"))
            {
                editor.putBoolean("gps_enabled", settings.getGPSEnabled());
            }
            else if (methodName.equals("setBackgroundLocationTrackingEnabled"))
            {
                editor.putBoolean("background_gps", settings.getBackgroundLocationTrackingEnabled());
            }
            else if (methodName.equals("setUserId"))
            {
                editor.putString("user_id", settings.getUserId());
            }
            else if (methodName.equals("setPurchaseJson"))
            {
                editor.putString("purchase_json", settings.getPurchaseJson());
            }
            else if (methodName.equals("setPurchaseTime"))
            {
                // These three values are longs; loadPrefs reads them with getLong and a default of
                // 0.
                editor.putLong("purchase_time", settings.getPurchaseTime());
            }
            else if (methodName.equals("setBillingLastChecked"))
            {
                editor.putLong("billing_checked", settings.getBillingLastChecked());
            }
            else if (methodName.equals("setSubscriptionExpiry"))
            {
                editor.putLong("subscription_expiry", settings.getSubscriptionExpiry());
            }
            else if (methodName.equals("setMarketAvailable"))
            {
                editor.putBoolean("market_available", settings.getMarketAvailable());
            }
            else if (methodName.equals("setUpdateServer"))
            {
                editor.putBoolean("billing_update", settings.getUpdateServer());
            }
            else if (methodName.equals("setUpdateProducts"))
            {
                editor.putBoolean("product_update", settings.getUpdateProducts());
            }
            else if (methodName.equals("setExpiryAllowed"))
            {
                editor.putBoolean("expiry_allowed", settings.getExpiryAllowed());
            }
            else
            {
                known = false;
            }
        }
        catch (Exception ex)
        {
            CLogger.unconditionalInfoWithThrowable(TAG, "problem writing setting with " + methodName, ex);
            return;
        }

        if (!known)
        {
            // unknown method -- cannot write out a proper setting
            String msg = "PWSharedSettings.writeASetting -- unknown methodName: " + methodName;
            CLogger.warn(TAG, "About to throw runtime exception for this:" + msg);
            throw new DataException(msg);
        }
    }

    /**
     * Entries are setter names; null ones and those starting with "*", "(" or "#" are skipped.
     * Example: ["setGPSEnabled", "#x", null, "setTestServerIndex"] writes gps_enabled and
     * test_index and skips the other two. A name listed twice is written twice with the same
     * value, leaving one entry; an empty list writes nothing beyond the format key.
     */
    private static void writeChangedSettingValues(SharedPreferences.Editor editor, PwSettings settings)
    {
        ArrayList<String> dirty = settings.getChangedKeys();

        int numDirty = dirty.size();
        String key;
        for (int ii = 0; ii < numDirty; ii++)
        {
            key = dirty.get(ii);
            if ((key == null) || key.startsWith("*") || (key.startsWith("(")) || key.startsWith("#"))
            {
                // ignore this chunk of data
                if (key != null)
                    CLogger.debug(TAG, "writeChangedSettingValues -- ignoring this method: " + key);
            }
            else
            {
                writeASetting(editor, settings, key);
            }
        }
    }

    /**
     * Callers hold the lock; savePrefs and loadPrefs both call this inside their synchronized
     * block. commit rather than apply means the write has finished before reset clears the change
     * list and before a following load reads the file.
     */
    @SuppressLint("ApplySharedPref")    // commit synchronously
    @Keep
    private static void doSave(Context ctx)
    {
	    PwSettings settings = PwSettings.getInstance();

	    // Nothing dirty means the file is not opened and the format key is not rewritten.
	    if (!settings.isDirty())
	    {
		    return;
	    }

	    settings.setPendingReset(true);
	    final SharedPreferences settingsPrefs = ctx.getSharedPreferences(PW_PREF_FILENAME, Context.MODE_PRIVATE);
	    final SharedPreferences.Editor editor = settingsPrefs.edit();

	    // Rewritten on each save that passes the dirty check, so after the first save even an
	    // older file reports the current version.
	    editor.putInt(PW_PREF_FORMAT, PW_PREF_CURRENT_VERSION_NUMBER);

	    PWSharedSettings.writeChangedSettingValues(editor, settings);

	    // If anything above throws, the edits are dropped and reset is never reached, so the
	    // change list stays intact for the next save.
	    editor.commit();

	    // only reset when keys written
	    settings.reset();

	    PWSharedSettings.logPrefs();
    }

    @Keep
    public static void loadPrefs()
    {
        Context ctx = OffshoreApp.getContext();
        // The context is used here, outside the try, so a failure at this point reaches the caller
        // instead of being logged.
        CLogger.infoWithTag(TAG, "Loading prefs for: " + CLogger.shortClassName(ctx.getClass().getName()) + "...");
        try
        {
	        // synchronized -- only one thread does these operations at a time
	        synchronized (LOCK)
	        {
		        PwSettings settings = PwSettings.getInstance();
		        // The constant is true, so unsaved changes are flushed first; reading the file now
		        // would otherwise hand stale stored values to the setters and overwrite the
		        // pending in-memory ones.
		        if (UNSAVED_EXCEPTION_IF_UNSAVED_CHANGES)
		        {
			        if (settings.isDirty())
			        {
				        ArrayList<String> dirty = settings.getChangedKeys();
				        if (dirty.size() > 0)
				        {
					        // if the caller hasn't saved their prefs, save for them
					        CLogger.unconditionalInfo(TAG, "WARNING: There were unsaved settings, which should have been saved before loading!");
					        CLogger.unconditionalInfo(TAG, "WARNING: unsaved setting include: " + dirty.toString());
					        // doSave takes no lock of its own and relies on the one already held
					        // here.
					        PWSharedSettings.doSave(ctx);
					        CLogger.unconditionalInfo(TAG, "Values have been saved");
				        }
			        }
		        }

		        // When the settings object is not ready, nothing is read and its in-memory values
		        // stand.
		        if (!settings.isReady())
		        {
			        PWSharedSettings.logPrefs();
			        return;
		        }

                final SharedPreferences settingsPrefs = ctx.getSharedPreferences(PW_PREF_FILENAME, Context.MODE_PRIVATE);

                boolean reGenerateDeviceId = false;

                // Example: a missing key gives 0 and the stored device id is kept; a stored 2 sets
                // regeneration because 3 > 2; a stored 4 is only logged and the stored device id
                // is used.
                int prefVersion = settingsPrefs.getInt(PW_PREF_FORMAT, PW_PREF_FORMAT_DEFAULT);
                if (prefVersion == 0)
                {
                    CLogger.infoWithTag(TAG, "No pref version # -- newly created perhaps?");
                }
                else if (PW_PREF_CURRENT_VERSION_NUMBER != prefVersion)
                {
                    CLogger.infoWithTag(TAG, "Version # (" +  prefVersion + ") < > current version: (" + PW_PREF_CURRENT_VERSION_NUMBER + ") -- upgrading?");
                    if (PW_PREF_CURRENT_VERSION_NUMBER > prefVersion)
                    {
                        CLogger.infoWithTag(TAG, "requesting regeneration of device id");
                        reGenerateDeviceId = true;
                    }
                }

                String temp;
                // Defaults used when a key is absent; a fresh install, for example, gets live site
                // true, test server index 2, market availability false, and "{}" for products and
                // cookies.
                final String BOGUS_USER_TOKEN = "BOGUS TOKEN";
		        final String BOGUS_USER_EMAIL = "BOGUS EMAIL";
		        final String BOGUS_USER_REGISTRATION = "BOGUS REGISTRATION";
		        final String BOGUS_AVAILABLE_PRODUCTS = "{}";
		        final String DEFAULT_DEVICE_ID = "new";
		        final String BOGUS_USER_AGENT = "BOGUS USER AGENT";
		        final boolean DEFAULT_LIVE_SITE = true;
		        final boolean DEFAULT_HAS_PAGE_TIMERS = true;
		        final int DEFAULT_TEST_SERVER_INDEX = 2;
		        final boolean DEFAULT_IS_GPS_ENABLED = true;
		        final boolean DEFAULT_IS_BACKGROUND_GPS_ENABLED = true;
		        final boolean DEFAULT_UPDATE_SERVER = true;
		        final boolean DEFAULT_UPDATE_PRODUCTS = true;
		        final boolean DEFAULT_EXPIRY_ALLOWED = true;
		        final boolean DEFAULT_MARKET_AVAILABLE = false;

		        // settings parameters
		        String sessionId = settingsPrefs.getString("session_id", "");
		        boolean loggedIn = settingsPrefs.getBoolean("logged_in", false);

		        String availableProducts = settingsPrefs.getString("available_products", BOGUS_AVAILABLE_PRODUCTS);
		        String cookies = settingsPrefs.getString("cookie_storage", "{}");
		        boolean isFirstLogin = settingsPrefs.getBoolean("first_login", false);

		        String userToken = settingsPrefs.getString("user_token", BOGUS_USER_TOKEN);
		        String userEmail = settingsPrefs.getString("user_email", BOGUS_USER_EMAIL);
		        String userRegistration = settingsPrefs.getString("user_reg", BOGUS_USER_REGISTRATION);
		        String deviceId = settingsPrefs.getString("device_id", DEFAULT_DEVICE_ID);
		        boolean hasPageTimers = settingsPrefs.getBoolean("page_timeouts_enabled", DEFAULT_HAS_PAGE_TIMERS);
		        boolean isLiveSite = settingsPrefs.getBoolean("live", DEFAULT_LIVE_SITE);
		        int testServerIndex = settingsPrefs.getInt("test_index", DEFAULT_TEST_SERVER_INDEX);
		        boolean isGPSEnabled = settingsPrefs.getBoolean("gps_enabled", DEFAULT_IS_GPS_ENABLED);
		        boolean isBackgroundGPSEnabled = settingsPrefs.getBoolean("background_gps", DEFAULT_IS_BACKGROUND_GPS_ENABLED);
		        boolean updateServer = settingsPrefs.getBoolean("billing_update", DEFAULT_UPDATE_SERVER);
		        boolean updateProducts = settingsPrefs.getBoolean("product_update", DEFAULT_UPDATE_PRODUCTS);
		        boolean expiryAllowed = settingsPrefs.getBoolean("expiry_allowed", DEFAULT_EXPIRY_ALLOWED);
		        boolean marketAvailable = settingsPrefs.getBoolean("market_available", DEFAULT_MARKET_AVAILABLE);

		        // user ID specific settings
		        String userId = settingsPrefs.getString("user_id", "BOGUS USER ID");
		        long purchaseTime = settingsPrefs.getLong("purchase_time", 0);
		        long billingLastChecked = settingsPrefs.getLong("billing_checked", 0);
		        long subscriptionExpiry = settingsPrefs.getLong("subscription_expiry", 0);

		        // general settings
		        settings.setUserToken(userToken);
		        settings.setUserEmail(userEmail);
		        settings.setUserRegistration(userRegistration);
		        settings.setAvailableProducts(availableProducts);
		        settings.setSessionId(sessionId);
		        settings.setLoggedIn(loggedIn);
		        settings.setIsFirstLogin(isFirstLogin);
		        settings.restoreCookies(cookies);
		        // on upgrade, fall back to the default device id
		        settings.setDeviceId(reGenerateDeviceId ? DEFAULT_DEVICE_ID : deviceId);
		        // The user agent is never read from the file; each load passes this placeholder
		        // together with the context.
		        settings.setUserAgent(BOGUS_USER_AGENT, ctx);
		        settings.setLiveSite(isLiveSite);
		        settings.setTestServerIndex(testServerIndex);
		        settings.setHasPageTimers(hasPageTimers);
		        settings.setGPSEnabled(isGPSEnabled);
		        settings.setBackgroundLocationTrackingEnabled(isBackgroundGPSEnabled);

		        settings.setUserId(userId);

		        temp = settingsPrefs.getString("purchase_json", "{}");
		        // The setter is called only for a non-null string; the "{}" default covers a
		        // missing key.
		        if (temp != null)
			        settings.setPurchaseJson(temp);

		        // premium/in-app billing
		        settings.setPurchaseTime(purchaseTime);
		        settings.setBillingLastChecked(billingLastChecked);
		        settings.setSubscriptionExpiry(subscriptionExpiry);
		        settings.setMarketAvailable(marketAvailable);
		        settings.setUpdateServer(updateServer);
		        settings.setUpdateProducts(updateProducts);
		        settings.setExpiryAllowed(expiryAllowed);

		        // Any dirty state still present after setConstructing triggers savePrefs; that
		        // call re-enters the lock, which Java allows for the thread already holding it,
		        // and a runtime exception it rethrows is caught and logged below.
		        settings.setConstructing();
		        PWSharedSettings.logPrefs();

		        if (settings.isDirty())
		        {
			        CLogger.infoWithTag(TAG, "Loading prefs... request to save un-saved changes");
			        PWSharedSettings.savePrefs();
		        }

	        }
        }
        catch (Exception ex)
        {
            // Exceptions in the body are logged and swallowed, so setters that ran before the
            // failure keep their new values and later ones keep the old.
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "loadPrefs -- exception occurred", ex);
        }
    }

    /** Loads the prefs once, when the activity is initialised **/
    @Override
    protected void initActivity()
    {
        // The base class initialises first, then the one-time load runs.
        super.initActivity();
        if (!loaded)
        {
            // Example on a fresh activity: initActivity loads and sets the flag, onResume loads
            // again regardless of it, and onPause saves.
            loadPrefs();
            CLogger.debug(TAG, "PWSharedSettings.init [" + getActivityName() + "] -- settings loaded.");
            loaded = true;
        }
    }


    /** Handler to indicate that we've moved to the PAUSED state **/
    @Override
    protected void onPause()
    {
        // The file is written before the base class handles the pause.
        savePrefs();
        super.onPause();
	    CLogger.debug(TAG, "onPause[PWSharedSettings](" + getActivityName() + ") -- settings saved.");
    }

    @Override
    protected void onResume()
    {
        // Not guarded by the loaded flag, so each resume reloads; loadPrefs itself flushes pending
        // changes first.
        loadPrefs();
        super.onResume();
	    CLogger.debug(TAG, "onResume[PWSharedSettings](" + getActivityName() + ") -- settings (re)loaded?");
    }

    /** Saves the prefs and marks them for reloading **/
    @Override
    protected void resetActivity()
    {
        try
        {
            savePrefs();
            // Reached only if savePrefs did not throw; on failure the flag stays true, the error
            // is logged, and super.resetActivity still runs.
            loaded = false;
        }
        catch (Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "PWSharedSettings.reset -- problem; incomplete: ", ex);
        }
        super.resetActivity();       // better occur AFTER prefs saved
    }

    @Override
    protected void setupResult()
    {
        super.setupResult();
        // Same once-only guard as initActivity, so whichever of the two runs first does the load.
        if (!loaded)
        {
            loadPrefs();
            CLogger.debug(TAG, "PWSharedSettings.setup [" + getActivityName() + "] -- settings loaded.");
            loaded = true;
        }
    }

    @Override
    protected void setupDone()
    {
        super.setupDone();
        // Saves after the base class's setupDone, so any changes it makes are included.
        savePrefs();
	    CLogger.debug(TAG, "PWSharedSettings.setupDone [" + getActivityName() + "] -- settings saved.");
    }

}
