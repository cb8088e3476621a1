package app.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.util.UiHelper;

import app.constants.AppConstants;

import java.util.ArrayList;

import org.json.JSONObject;


/**
 * Singleton holding cached settings values and the keys changed since the last reset.
 */
public class PwSettings extends SettingsBase2 {

    private static final String TAG = "PWSettingsSingleton";

    // -----------------------------------------------------------------------------------------
    // all application preferences used by PW, and their default values (if absent):
    // -----------------------------------------------------------------------------------------

    private static final String NOT_DIFFERENT = " -- New value matches previous value!";

    private static final String SESSION_COOKIE_KEY = "sessionid";

    public static final String PREF_TEST_SERVER_INDEX = "test_index";
    public static final int PREF_TEST_SERVER_INDEX_DEFAULT = 2;
    private static int testServerIndex;

    /**
     * Whether the live server is used rather than the test servers (key "live").
     */
    private static boolean liveSite = true;

    /**
     * Device id key and defaults.
     *
     * ! Can be "new" meaning no valid device id is known yet.
     */
    public static final String PREF_DEVICE_ID = "device_id";
    public static final String PREF_DEVICE_ID_DEFAULT = "new";
    public static final String PREF_DEVICE_ID_NEW = "new";
    private static String deviceId;

    /**
     * Key for the JSON list of available products.
     */
    public static final String PREF_AVAILABLE_PRODUCTS = "available_products";
    private static String availableProducts;
    public static final String PREF_AVAILABLE_PRODUCTS_DEFAULT = "{}";
    private static JSONObject cookies;
    private static ArrayList<String> changedKeys = new ArrayList<String>();
    /**
     * KEY for Preference to store (Serialized) cookies.
     */
    public static final String PREF_COOKIESTORE_ID = "cookie_storage";
    public static final String PREF_COOKIESTORE_ID_DEFAULT = "{}";

    /**
     * Key for the user token.
     */
    public static final String PREF_USER_TOKEN = "user_token";
    public static final String PREF_USER_TOKEN_DEFAULT = "BOGUS TOKEN";
    private static String userToken;

    /**
     * Key for the user ID.
     */
    public static final String PREF_USER_ID = "user_id";
    public static final String PREF_USER_ID_DEFAULT = "BOGUS USER ID";
    private static String userId;

    /**
     * Key for the user's email.
     */
    public static final String PREF_USER_EMAIL = "user_email";
    public static final String PREF_USER_EMAIL_DEFAULT = "BOGUS EMAIL";
    private static String userEmail;

    /**
     * Key for the user's registration ID.
     */
    public static final String PREF_USER_REGISTRATION = "user_reg";
    public static final String PREF_USER_REGISTRATION_DEFAULT = "BOGUS REGISTRATION";
    private static String userRegistration;

    /**
     * Keep track of JSON list of purchases
     */
    public static final String PREF_PURCHASE_JSON = "purchase_json";
    private static String purchaseJson;
    public static final String PREF_PURCHASE_JSON_DEFAULT = "{}";
    /**
     * Keep track of billing state (enum)
     */
    public static final String PREF_BILLING_STATE = "billing_state";
    public enum BillingState {
        UNKNOWN(0);

        public final int code;
        BillingState(int value) {
            code = value;
        }
        /**
         * fromCode indexes values() by the code, so each constant's code must equal its ordinal.
         * Negative or too-large codes map to UNKNOWN instead of throwing.
         */
        public static BillingState fromCode(int value) {
            BillingState[] values = BillingState.values();
            if (value < 0 || value >= values.length) {
                return BillingState.UNKNOWN;
            }
            return values[value];
        }
    }
    public static final int PREF_BILLING_STATE_DEFAULT = BillingState.UNKNOWN.code;
    private static int billingState;
    /**
     * Keep track of billing last checked (long)
     */
    public static final String PREF_BILLING_LAST_CHECKED = "billing_checked";
    public static final long PREF_BILLING_LAST_CHECKED_DEFAULT = 0;
    private static long billingLastChecked;
    /**
     * Keep track of expiration time (long)
     */
    public static final String PREF_SUBSCRIPTION_EXPIRY = "subscription_expiry";
    public static final long PREF_SUBSCRIPTION_EXPIRY_DEFAULT = 0;
    public static final long PREF_SUBSCRIPTION_NO_EXPIRY = -1;       // value should never expire
    private static long subscriptionExpiry;
    /**
     * Keep track of expiry allowed
     */
    public static final String PREF_EXPIRY_ALLOWED = "expiry_allowed";
    public static final boolean PREF_EXPIRY_ALLOWED_DEFAULT = true;       // any subscription CAN expire
    private static boolean expiryAllowed;
    /**
     * Cache purchase time
     */
    public static final String PREF_PURCHASE_TIME = "purchase_time";
    public static final long PREF_PURCHASE_TIME_DEFAULT = 0;
    public static final long PREF_PURCHASE_TIME_MISSING = -1;
    private static long purchaseTime;

    /**
     * Keep track of sessionID
     */
    public static final String PREF_SESSION_ID = "session_id";
    public static final String PREF_SESSION_ID_DEFAULT = "";
    private static String sessionId;


    /** preference key: whether we perform GPS location fixes */
    public static final String PREF_GPS_ENABLED = "gps_enabled";
    public static final boolean PREF_GPS_ENABLED_DEFAULT = true;
    private static boolean gpsEnabled;
    private static boolean backgroundLocationTrackingEnabled;

    /**
     * Keep track of logged-in status
     */
    public static final String PREF_LOGGED_IN = "logged_in";
    public static final boolean PREF_LOGGED_IN_DEFAULT = false;
    private static boolean loggedIn;

    /**
     * Keep track of whether we can access market
     */
    public static final String PREF_MARKET_AVAILABLE = "market_available";
    public static final boolean PREF_MARKET_AVAILABLE_DEFAULT = false;
    private static boolean marketAvailable;


    // page timeouts setting
    public static final String PREF_PAGE_TIMEOUTS_ENABLED = "page_timeouts_enabled";
    public static final boolean PREF_PAGE_TIMEOUTS_ENABLED_DEFAULT = true;
    private static boolean hasPageTimers;

    public static final String PREF_UPDATE_PRODUCTS = "product_update";
    public static final boolean PREF_UPDATE_PRODUCTS_DEFAULT = true;
    private static boolean updateProducts;

    public static final String PREF_UPDATE_SERVER = "billing_update";
    public static final boolean PREF_UPDATE_SERVER_DEFAULT = true;
    private static boolean updateServer;

    public static final String PREF_USER_AGENT = "user_agent";
    public static final String PREF_USER_AGENT_DEFAULT = "BOGUS USER AGENT";
    public static final String PREF_USER_AGENT_NEW = "";
    public static final String PREF_USER_AGENT_BOGUS = "BOGUS USER AGENT";
    private static String userAgent;

    /**
     * Keep track of first login status
     */
    public static final String PREF_FIRST_LOGIN = "first_login";
    public static final boolean PREF_FIRST_LOGIN_DEFAULT = false;
    private static boolean isFirstLogin;

    /**
     * Key for background GPS setting
     */
    public static final String PREF_BACKGROUND_GPS = "background_gps";
    public static final boolean PREF_BACKGROUND_GPS_DEFAULT = true;


    public final static String IMPLICIT_MARKER = "*";
    public final static String CHAINED_MARKER = "(";
    public final static String UNSAVED_MARKER = "#";

    /**
     * Unique-prefix delimiter for multi-host (API server) cookie storage scheme.
     * (Appended to the server name to build the storage key.)
     */
    public final static String COOKIE_KEY_SEPARATOR = ":X:";


    /**
     * getters called with checking enabled throw unless this flag is set
     */
    private static boolean constructing;

    /**
     * true if this singleton object has changed!
     */
    private static boolean dirty = false;

    /**
     * true if this singleton object has pending reset
     */
    private static boolean pendingReset = false;

    private static boolean dirtyNeedsSaving = false;

    /** default checking for cached values */
    private static boolean checkInitialized = true;

    /**
     * Static singleton instance of settings singleton
     */
    private final static PwSettings mSingleton = new PwSettings();


    /**
     * This is the primary access method to the Singleton Settings Manager.
     * @return PwSettings singleton
     */
    public static PwSettings getInstance() {
        // mSingleton can only be null while PwSettings is still being statically initialized, for
        // example if the constructor or something it calls reaches getInstance().
        if (null == mSingleton) {
            throw new DataException("PWSettingsSingleton.mSingleton is null!! Is there nesting in <ctor>?");
        }
        return mSingleton;
    }


    /**
     * Private constructor -- set defaults for uninitialized values.
     */
    private PwSettings() {
        // defaults for uninitialized values...
        userAgent = PREF_USER_AGENT_DEFAULT;
        // The static starts as false, so setting the true default registers as a change here.
        setHasPageTimers(PREF_PAGE_TIMEOUTS_ENABLED_DEFAULT);

        // null, rather than the empty default, is what setLoggedIn and getLoggedIn treat as "no
        // session".
        sessionId = null;   // default to NULL, not "..._DEFAULT"

        // force this flag to TRUE
        setUpdateServer(PREF_UPDATE_SERVER_DEFAULT);

        setUpdateProducts(PREF_UPDATE_PRODUCTS_DEFAULT);

        deviceId = PREF_DEVICE_ID_DEFAULT;  // for uninitialized values

        // The setter calls above record their keys and set dirty, because every static starts at
        // false or null and so each default counts as a change. reset() discards that, so a new
        // instance reports no pending changes. This works only because changedKeys and the flag
        // initializers are declared before the singleton field; static fields initialize in
        // textual order.
        reset();        // clear dirty state and changed keys

        endConstruction();
    }


    private void recordChange(String param) {

        // Duplicates are skipped, so the list keeps the order of first change. Entries are setter
        // names such as "setUserToken", not preference keys.
        if (!changedKeys.contains(param)) {
            changedKeys.add(param);
        }
    }


    private void logNoChange(String name) {
        CLogger.infoWithTag(TAG, name + NOT_DIFFERENT);
    }

    private String buildCookieKey(String domain) {
        // The server name is read each time it is called, so switching servers changes which
        // stored cookie a domain maps to.
        return AppConstants.getServerNameSetting() + COOKIE_KEY_SEPARATOR + domain;
    }


    private void endConstruction() {
        constructing = false;
    }


    // -----------------------------------------------------------------------------------------
    // Public methods to get current value of each preference:
    //
    // each getter with a flag throws SettingsStateException when the flag is true and the
    // settings are not ready (see isReady()).
    // -----------------------------------------------------------------------------------------

    public String getCookies() {
        // Created lazily, so with no cookies this returns "{}" and never null.
        if (null == cookies) {
            cookies = new JSONObject();
        }
        return cookies.toString();
    }

    public void restoreCookies(String cookieString) {
        // An empty or null string leaves the existing cookies and the dirty state untouched.
        if (TextUtils.isEmpty(cookieString)) {
            CLogger.warn(TAG, "restoreCookiesFromString" + " -- no cookies!");
            return;
        }
        try {
            // Clearing happens before parsing. If the string is not valid JSON, the cache ends up
            // empty rather than keeping the previous cookies, and it is still marked dirty by
            // clearCookies.
            clearCookies();
            cookies = new JSONObject(cookieString);
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "problem in " + "restoreCookiesFromString", ex);
        }
    }

    /**
     * Delete all items from the cookie storage
     */
    public void clearCookies() {
        cookies = new JSONObject();
        recordChange("storeCookies");
        dirty = true;
    }

    /**
     * This method replaces the named cookie with another that has exact same name, but has its
     * value set to "", and expires set to Thu, 01 Jan 1970 00:00:00 GMT.
     * @param cookieDomain name of the cookie to expire
     */
    private void removeCookie(String cookieDomain) {

        // When no cookie object exists yet, nothing is marked dirty or recorded.
        if (null == cookies) {
            return;     // no cookie to remove!
        }

        String expiredCookie = cookieDomain + "=; expires=Thu, 01 Jan 1970 00:00:00 GMT";
        try {

            // This builds the same key that updateSessionCookie stores under, server name + ":X:"
            // + name. removeCookie(SESSION_COOKIE_KEY) therefore overwrites the stored session
            // entry rather than adding a new one. The entry is replaced with an expired cookie,
            // not deleted from the object.
            String cookieKey = buildCookieKey(cookieDomain);
            cookies.put(cookieKey, expiredCookie);
            this.dirty = true;
            this.recordChange("storeCookies");
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in removeNamedCookie", ex);
        }

    }

    /**
     * Stores the session cookie for the current server.
     * @return true if success
     */
    public boolean updateSessionCookie(String rpcBody) {
        boolean ok = false;

        try {
            String works = rpcBody;
            // prefix the cookie name if only the value was given
            if (!rpcBody.startsWith(SESSION_COOKIE_KEY)) {
                // A bare value "abc" becomes "sessionid=abc", which storeCookies can parse. A null
                // rpcBody throws inside the try and the method returns false.
                works = SESSION_COOKIE_KEY + "=" + rpcBody;
            }

            // The session cookie is keyed by the current server name, so each server keeps its own
            // session entry.
            ok = storeCookies(AppConstants.getServerNameSetting(), works);

        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in updateSessionCookie", ex);
        }
        return ok;
    }

    /**
     * Caches the cookie string in the cookie JSONObject, keyed by domain and the name of the
     * first cookie.
     * @return true if success
     */
    public boolean storeCookies(String domain, String sessionCookieValues) {

        if (TextUtils.isEmpty(sessionCookieValues)) {
            CLogger.warn(TAG, "storeCookies" + " -- no cookies!");
            return false;
        }

        boolean ok = false;

        try {

            // make sure we have a JSONObject for cookies
            if (null == cookies) {
                cookies = new JSONObject();
            }

            // the name of the first cookie is used for the key
            String[] sessions = sessionCookieValues.split("; ");
            // An input made only of separators, such as "; ", splits into an empty array. The
            // early returns inside the try skip recordChange and dirty, so a rejected string
            // leaves the cookie state unmarked.
            if (sessions.length == 0) {
                return false;
            }
            String sessionCookieValue = sessions[0];

            // String.split drops trailing empty strings. "sessionid=abc" gives two parts and is
            // accepted. "sessionid=" gives one part and is rejected. "a=b==" gives two parts ("a",
            // "b") and is accepted. "a=b=c" gives three and is rejected.
            String[] parts = sessionCookieValue.split("=");
            if (2 != parts.length) {
                return false;
            }


            String cookieName = parts[0];

            // The key is the domain plus ":X:" plus the first cookie name. For domain S and
            // "sessionid=abc; path=/" the key is "S:X:sessionid", and the value is the whole
            // string, including any attributes after the first cookie.
            String cookieKey = domain + COOKIE_KEY_SEPARATOR + cookieName;
            cookies.put(cookieKey, sessionCookieValues);
            ok = true;
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "problem in " + "storeCookies", ex);
        }

        if (ok) {
            this.recordChange("storeCookies");
            this.dirty = true;
        }

        return ok;

    }


    /**
     * @return true if the cached device id is valid
     */
    public boolean hasDeviceId() {
        return isValidDeviceId(deviceId);
    }

    /**
     * @return the device id
     */
    public String getDeviceId() {
        return getDeviceId(checkInitialized);
    }

    /**
     * @return true if we are logged-in
     */
    public boolean getLoggedIn() {
        return getLoggedIn(checkInitialized);
    }

    /**
     * @return true if this is the first login.
     */
    public boolean getIsFirstLogin() {
        return getIsFirstLogin(checkInitialized);
    }

    /**
     * @return the session id
     */
    public String getSessionId() {
        return getSessionId(checkInitialized);
    }

    /**
     * @return true if GPS is enabled
     */
    public boolean getGPSEnabled() {
        return getGPSEnabled(checkInitialized);
    }

    /**
     * @return true if background GPS tracking is enabled
     */
    public boolean getBackgroundLocationTrackingEnabled() {
        return getBackgroundLocationTrackingEnabled(checkInitialized);
    }

    /**
     * @return the user token
     */
    public String getUserToken() {
        return getUserToken(checkInitialized);
    }

    /**
     * @return the ID identifying the user
     */
    public String getUserId() {
        return getUserId(checkInitialized);
    }

    /**
     * @return the user's email address
     */
    public String getUserEmail() {
        return getUserEmail(checkInitialized);
    }

    /**
     *
     * @return the user's registration id
     */
    public String getUserRegistration() {
        return getUserRegistration(checkInitialized);
    }

    /**
     * @return the User Agent string
     */
    public String getUserAgent() {
        return getUserAgent(checkInitialized);
    }

    /**
     * @return the currently selected Test Server index
     */
    public int getTestServerIndex() {
        return getTestServerIndex(checkInitialized);
    }

    /**
     * @return the product update status
     */
    public boolean getUpdateProducts() {
        return getUpdateProducts(checkInitialized);
    }

    /**
     * @return the server update status
     */
    public boolean getUpdateServer() {
        return getUpdateServer(checkInitialized);
    }

    public String getAvailableProducts() {
        return getAvailableProducts(checkInitialized);
    }

    public String getPurchaseJson() {
        return getPurchaseJson(checkInitialized);
    }

    public long getBillingLastChecked() {
        return getBillingLastChecked(checkInitialized);
    }

    public long getSubscriptionExpiry() {
        return getSubscriptionExpiry(checkInitialized);
    }

    public boolean getExpiryAllowed() {
        return getExpiryAllowed(checkInitialized);
    }

    public long getPurchaseTime() {
        return getPurchaseTime(checkInitialized);
    }


    // boolean preferences...
    public boolean getMarketAvailable() {
        return getMarketAvailable(checkInitialized);
    }

    public boolean getHasPageTimers() {
        return getHasPageTimers(checkInitialized);
    }


    // -----------------------------------------------------------------------------------------
    // ** Public methods to set value of each preference
    // **  -- checks to see if new value is same and then sets local cache
    // -----------------------------------------------------------------------------------------


    /**
     * @param value PREF_DEVICE_ID
     */
    public void setDeviceId(String value) {
        // null is stored as "new", which isValidDeviceId rejects, so hasDeviceId() stays false.
        if (null == value) {
            value = PREF_DEVICE_ID_DEFAULT;
        }

        // special handling for deviceId param (to SettingsManager)
        SettingsManager.setDeviceId(value);

        // The labelled block lets the no-change case skip the update with break. The same pattern
        // is used by every setter below.
        def: {
            // While the cached value is null, any value, including null, counts as a change and is
            // recorded again on each call.
            if (null != deviceId) {
                if (deviceId.equals(value)) {
                    logNoChange("setDeviceId");
                    break def;
                }
            }

            this.deviceId = value;
            this.recordChange("setDeviceId");
            this.dirty = true;
        }
    }

    /**
     * @param value PREF_USER_TOKEN
     */
    public void setUserToken(String value) {

        def: {
            if (null != userToken) {
                if (userToken.equals(value)) {
                    logNoChange("setUserToken");
                    break def;
                }
            }

            this.userToken = value;
            this.recordChange("setUserToken");
            this.dirty = true;
        }
    }


    /**
     * @param value PREF_USER_ID
     */
    public void setUserId(String value) {

        def: {
            if (null != userId) {
                if (userId.equals(value)) {
                    logNoChange("setUserId");
                    break def;
                }
            }

            this.userId = value;
            this.recordChange("setUserId");
            this.dirty = true;
        }
    }


    /**
     * @param value PREF_USER_EMAIL
     */
    public void setUserEmail(String value) {

        // pass non-default email on to SettingsManager
        if (!PREF_USER_EMAIL_DEFAULT.equals(value)) {
            SettingsManager.setUserEmail(value);
        }

        def: {
            if (null != userEmail) {
                if (userEmail.equals(value)) {
                    logNoChange("setUserEmail");
                    break def;
                }
            }

            this.userEmail = value;
            this.recordChange("setUserEmail");
            this.dirty = true;
        }
    }


    /**
     * @param value PREF_USER_REGISTRATION
     */
    public void setUserRegistration(String value) {

        // Same rule as the email: everything except the exact placeholder string is forwarded,
        // including null.
        if (!PREF_USER_REGISTRATION_DEFAULT.equals(value)) {
            SettingsManager.setUserRegistration(value);
        }

        def: {
            if (null != userRegistration) {
                if (userRegistration.equals(value)) {
                    logNoChange("setUserRegistration");
                    break def;
                }
            }

            this.userRegistration = value;
            this.recordChange("setUserRegistration");
            this.dirty = true;
        }
    }


    /**
     * @param value PREF_SESSION_ID
     */
    public void setSessionId(String value) {

        // sessionId can be null...
        if (TextUtils.isEmpty(value)) {
            // An empty string and null are treated the same, and the session id is stored as null,
            // never "".
            value = null;
        }

        // null sessionId should also nullify loggedIn
        if (null == value) {
            // Logging out and expiring the session cookie happen before the new null value is
            // stored. Unlike the other setters, this always records a change and sets dirty, even
            // when the value is the same.
            this.setLoggedIn(false);
            // also purge session cookie
            this.removeCookie(SESSION_COOKIE_KEY);
        }

        try {
            this.sessionId = value;
            this.recordChange("setSessionId");
            CLogger.logAtPriority(TAG, Log.WARN, "setSessionId(" + (null == this.sessionId ? "null" : "<hidden>") + ")");
            this.dirty = true;

        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in " + "setSessionId", ex);
        } finally {
            // Runs in finally, so SettingsManager receives the new value even if the local update
            // throws.
            SettingsManager.setSessionId(value, TAG + "." + "setSessionId");
        }
    }


    /**
     * @param value true if user has logged-in
     */
    public void setLoggedIn(boolean value) {

        // SettingsManager is updated before the session check, so it receives true even when the
        // local cache refuses it below.
        SettingsManager.setLoggedIn(value, TAG + "." + "setLoggedIn", RequestSource.NATIVE);

        // CAN'T be setLoggedIn without sessionId!!
        if (value && (null == sessionId)) {
            CLogger.logAtPriority(TAG, Log.ERROR, "setLoggedIn" + " -- sessionId is null. This must be set first! Ignoring!!");
            return;
        }

        CLogger.logAtPriority(TAG, Log.VERBOSE, "setLoggedIn" + "(" + loggedIn + ")" + " -- checking for change...");
        def: {
            if (value == loggedIn) {
                logNoChange("setLoggedIn");
                CLogger.logAtPriority(TAG, Log.VERBOSE, "setLoggedIn" + "(" + loggedIn + ")" + " -- unchanged!");
                break def;
            }

            this.loggedIn = value;
            this.recordChange("setLoggedIn");
            CLogger.logAtPriority(TAG, Log.VERBOSE, "setLoggedIn" + "(" + loggedIn + ")" + " -- updated!");
            this.dirty = true;
        }
    }

    /**
     * @param value whether this is the FIRST time we've logged-in or not
     */
    public void setIsFirstLogin(boolean value) {
        def: {
            if (isFirstLogin == value) {
                logNoChange("setIsFirstLogin");
                break def;
            }

            this.isFirstLogin = value;
            this.recordChange("setIsFirstLogin");
            this.dirty = true;
        }
    }


    /**
     * @param value whether we are currently using the live server or the test servers.
     */
    public void setLiveSite(boolean value) {

        def: {
            if (value == liveSite) {
                logNoChange("setLiveSite");
                break def;
            }

            liveSite = value;
            this.recordChange("setLiveSite");
            this.dirty = true;
        }
    }

    /**
     * @param value whether we can call native market or not.
     */
    public void setMarketAvailable(boolean value) {

        def: {
            if (marketAvailable == value) {
                logNoChange("setMarketAvailable");
                break def;
            }

            marketAvailable = value;
            this.recordChange("setMarketAvailable");
            this.dirty = true;
        }
    }


    public boolean getIsLandroid() {
        return liveSite;
    }

    /**
     * @param value True if GPS is enabled
     */
    public void setGPSEnabled(boolean value) {

        def: {
            if (gpsEnabled == value) {
                logNoChange("setGPSEnabled");
                break def;
            }

            gpsEnabled = value;
            this.recordChange("setGPSEnabled");
            this.dirty = true;
        }
    }


    /**
     * @param value True if background location tracking is enabled
     */
    public void setBackgroundLocationTrackingEnabled(boolean value) {

        def: {
            if (backgroundLocationTrackingEnabled == value) {
                logNoChange("setBackgroundLocationTrackingEnabled");
                break def;
            }

            backgroundLocationTrackingEnabled = value;
            this.recordChange("setBackgroundLocationTrackingEnabled");
            this.dirty = true;
        }
    }

    /**
     * @param value page timers setting
     */
    public void setHasPageTimers(boolean value) {

        def: {
            if (hasPageTimers == value) {
                logNoChange("setHasPageTimers");
                break def;
            }

            hasPageTimers = value;
            this.recordChange("setHasPageTimers");
            this.dirty = true;
        }
    }

    /**
     * Set the userAgent preference
     * @param value the userAgent string
     */
    public void setUserAgent(String value, Context context) {
        setUserAgentChecked(value, context, false);
    }
    public void setUserAgentChecked(String value, Context context, boolean returnCached) {

        if (null == value) {
            value = PREF_USER_AGENT_DEFAULT;
        }

        // The default placeholder is never stored. A null or default value is replaced by a
        // generated agent string before caching.
        if (PREF_USER_AGENT_DEFAULT.equals(value)) {
            String bogusDeviceId = deviceId;
            // setUserAgent passes false for returnCached, so on that path the generated agent
            // never includes the device id, even when a valid one is cached.
            if (!hasDeviceId() || !returnCached) {
                CLogger.error(TAG, "WARNING: deviceId is not valid.");
                bogusDeviceId = null;
            }

            value = UiHelper.getUserAgent(context, "Offshore", bogusDeviceId);
            CLogger.infoWithTag(TAG, "Tried to set default userAgent -- generated this userAgent instead: " + value);
        }

        // special handling for userAgent param (to SettingsManager)
        SettingsManager.setUserAgent(value);

        def: {
            if (null != userAgent) {
                if (userAgent.equals(value)) {
                    logNoChange("setUserAgent");
                    break def;
                }
            }

            userAgent = value;
            this.recordChange("setUserAgent");
            this.dirty = true;
        }
    }


    /**
     * @param value true if a server update is needed
     */
    public void setUpdateServer(boolean value) {

        def: {
            if (updateServer == value) {
                logNoChange("setUpdateServer");
                break def;
            }

            updateServer = value;
            this.recordChange("setUpdateServer");
            this.dirty = true;
        }
    }


    /**
     * @param value true if some PW product update(s) exist
     */
    public void setUpdateProducts(boolean value) {

        def: {
            if (updateProducts == value) {
                logNoChange("setUpdateProducts");
                break def;
            }

            updateProducts = value;
            this.recordChange("setUpdateProducts");
            this.dirty = true;
        }
    }


    /**
     * @param value JSON-encoded list of available products
     */
    public void setAvailableProducts(String value) {

        def: {
            if (null != availableProducts) {
                if (availableProducts.equals(value)) {
                    logNoChange("setAvailableProducts");
                    break def;
                }
            }

            availableProducts = value;
            this.recordChange("setAvailableProducts");
            CLogger.infoWithTag(TAG, "setAvailableProducts" + " -- available products now: " + value);
            this.dirty = true;
        }
    }


    /**
     * @param value JSON-encoded list of purchases
     */
    public void setPurchaseJson(String value) {

        // Unlike the other string setters, null is rejected here. Callers clearing purchases pass
        // PREF_PURCHASE_JSON_DEFAULT ("{}") instead.
        if (null == value) {
            throw new BaseRuntimeException("setPurchaseJson" + "-- called with NULL!");
        }

        def: {
            if (null != purchaseJson) {
                if (purchaseJson.equals(value)) {
                    logNoChange("setPurchaseJson");
                    break def;
                }
            }

            purchaseJson = value;
            this.recordChange("setPurchaseJson");
            this.dirty = true;
        }
    }


    /**
     * @param value BillingState code
     */
    public void setBillingState(int value) {

        def: {
            if (billingState == value) {
                logNoChange("setBillingState");
                break def;
            }

            billingState = value;
            this.recordChange("setBillingState");
            this.dirty = true;
        }
    }

    /** Report time that billing state last checked.
     * @param value time as obtained from System.currentTimeMillis()
     */
    public void setBillingLastChecked(long value) {

        def: {
            if (billingLastChecked == value) {
                logNoChange("setBillingLastChecked");
                break def;
            }

            billingLastChecked = value;
            this.recordChange("setBillingLastChecked");
            this.dirty = true;
        }
    }

    /**
     * Marks the session as needing to be saved.
     */
    public void setDirtyNeedsSavingFlag() {
        dirtyNeedsSaving = true;
        // Marks the object dirty and records a pseudo-key even though no cached value changed.
        this.recordChange("(setDirtyNeedsSavingFlag)");
        this.dirty = true;
    }

    /**
     * @param returnCached throw if the settings are not ready
     * @return true if user has logged-in; logs an error if this disagrees with the session id.
     */
    public boolean getLoggedIn(boolean returnCached) {

        if (returnCached && isReady()) {
            throw new SettingsStateException("getLoggedIn");
        }

        String sesh = getSessionId(returnCached);
        boolean isLoggedIn = loggedIn;

        // This only logs the mismatch. The cached loggedIn value is returned unchanged.
        if ((isLoggedIn && (null == sesh)) || (!isLoggedIn && (null != sesh))) {
            CLogger.logAtPriority(TAG, Log.ERROR, "getLoggedIn" + " -- inconsistency between mIsLoggedIn & mSessionId values. Yikes!");
        }

        return loggedIn;
    }

    /**
     * @param returnCached throw if the settings are not ready
     * @return the device id
     */
    public String getDeviceId(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getDeviceId #1");
        }
        return deviceId;
    }

    /**
     * @param returnCached throw if the settings are not ready
     * @return the session id
     */
    public String getSessionId(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getSessionId");
        }
        return sessionId;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return true if GPS is enabled
     */
    public boolean getGPSEnabled(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getGPSEnabled");
        }
        return gpsEnabled;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return true if background location tracking is enabled
     */
    public boolean getBackgroundLocationTrackingEnabled(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException(
                    "getBackgroundLocationTrackingEnabled");
        }
        return backgroundLocationTrackingEnabled;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return the token identifying the logged-in 'user'
     */
    public String getUserToken(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getUserToken");
        }
        return userToken;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return the userID identifying the logged-in 'user'
     */
    public String getUserId(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getUserId");
        }
        return userId;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return the email identifying the logged-in 'user'
     */
    public String getUserEmail(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getUserEmail");
        }
        return userEmail;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return the registration ID identifying the logged-in 'user'
     */
    public String getUserRegistration(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getUserRegistration");
        }
        return userRegistration;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return the user agent
     */
    public String getUserAgent(boolean returnCached) {

        if (returnCached && isReady()) {
            throw new SettingsStateException("getUserAgent #1");
        }

        // The constructor seeds this placeholder, so this warning fires until a real agent has
        // been set.
        if (PREF_USER_AGENT_DEFAULT.equals(userAgent)) {
            CLogger.warn(TAG, "WARNING: getUserAgent returning PREF_USER_AGENT_DEFAULT!");
        }
        return userAgent;
    }


    public boolean getIsFirstLogin(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getIsFirstLogin");
        }
        return isFirstLogin;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return the selected Test Server Index
     */
    public int getTestServerIndex(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getTestServerIndex");
        }
        return testServerIndex;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return true if native market is available
     */
    public boolean getMarketAvailable(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getMarketAvailable");
        }
        return marketAvailable;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return the preference for performing PW product updates.
     */
    public boolean getUpdateProducts(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getUpdateProducts");
        }
        return updateProducts;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return the preference for updating from server
     */
    public boolean getUpdateServer(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getUpdateServer");
        }
        return updateServer;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return the list of available products
     */
    public String getAvailableProducts(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getAvailableProducts");
        }
        return availableProducts;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return the list of purchases in JSON
     */
    public String getPurchaseJson(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getPurchaseJson");
        }
        return purchaseJson;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return long time that billing was checked
     */
    public long getBillingLastChecked(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getBillingLastChecked");
        }
        return billingLastChecked;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return subscription expiry time
     */
    public long getSubscriptionExpiry(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getSubscriptionExpiry");
        }
        return subscriptionExpiry;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return true if the subscription may expire
     */
    public boolean getExpiryAllowed(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getExpiryAllowed");
        }
        return expiryAllowed;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return the purchase time
     */
    public long getPurchaseTime(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getPurchaseTime");
        }
        return purchaseTime;
    }


    /**
     * @param returnCached throw if the settings are not ready
     * @return the page timers setting
     */
    public boolean getHasPageTimers(boolean returnCached) {
        if (returnCached && isReady()) {
            throw new SettingsStateException("getHasPageTimers");
        }
        return hasPageTimers;
    }


    /** Set time that subscription expires. */
    public void setSubscriptionExpiry(long value) {

        def: {
            if (subscriptionExpiry == value) {
                logNoChange("setSubscriptionExpiry");
                break def;
            }

            subscriptionExpiry = value;
            this.recordChange("setSubscriptionExpiry");
            this.dirty = true;
        }
    }

    /**
     * @param value TRUE if this subscription may expire
     */
    public void setExpiryAllowed(boolean value) {

        def: {
            if (expiryAllowed == value) {
                logNoChange("setExpiryAllowed");
                break def;
            }

            expiryAllowed = value;
            this.recordChange("setExpiryAllowed");
            this.dirty = true;
        }
    }

    /**
     * @param value long System.currentTimeMillis() time or "PREF_PURCHASE_TIME_MISSING"
     */
    public void setPurchaseTime(long value) {

        def: {
            if (purchaseTime == value) {
                logNoChange("setPurchaseTime");
                break def;
            }

            purchaseTime = value;
            this.recordChange("setPurchaseTime");
            this.dirty = true;
        }
    }

    /**
     * @param value TestServer index selected from menu
     */
    public void setTestServerIndex(int value) {

        def: {
            if (testServerIndex == value) {
                logNoChange("setTestServerIndex");
                break def;
            }

            testServerIndex = value;
            this.recordChange("setTestServerIndex");
            this.dirty = true;
        }
    }


    /**
     * Reset account-related cached values back to their defaults.
     */
    public void clearAccount() {
        // Passing null stores null, not PREF_USER_ID_DEFAULT.
        this.setUserId(null);
        this.setPurchaseJson(PwSettings.PREF_PURCHASE_JSON_DEFAULT);
        // Purchase time is set to the "missing" marker (-1), not the plain default (0).
        this.setPurchaseTime(PREF_PURCHASE_TIME_MISSING);
        this.setBillingState(PREF_BILLING_STATE_DEFAULT);
        this.setBillingLastChecked(PREF_BILLING_LAST_CHECKED_DEFAULT);
        // This matches the constructor defaults, so after clearing the account both product and
        // server updates are requested again.
        this.setUpdateServer(true);
        this.setUpdateProducts(true);
        this.setExpiryAllowed(PREF_EXPIRY_ALLOWED_DEFAULT);
    }


    public void reset() {
        // reset() leaves dirtyNeedsSaving as it is. Only dirty, pendingReset and the change list
        // are cleared.
        dirty = false;
        setPendingReset(false);
        clearChanges();
    }


    /**
     * This only sets the flag. Nothing shown in this class reads pendingReset except reset(),
     * which clears it.
     */
    public void setPendingReset(boolean value) {
        pendingReset = value;
    }


    /**
     * Used to clear the logged in data after a logout.  This DOES NOT reset the cached values!
     * */
    public void clearSessionId() {
        try {
            this.setLoggedIn(false);
            // also purge session cookie (for good measure)
            this.removeCookie(SESSION_COOKIE_KEY);
            // sessionId is cleared directly rather than through setSessionId. This avoids a
            // second logout call and cookie expiry.
            this.sessionId = null;
            this.recordChange("clearSessionId");
            this.dirty = true;
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in " + "clearSessionId", ex);
        } finally {
            // In finally, so SettingsManager is told the session is gone even if the steps above
            // throw.
            SettingsManager.setSessionId(null, TAG + "." + "clearSessionId");
        }
    }

    /**
     * clearUserSettings
     * Clears the user token, logged-in state, session id and cookies.
     */
    public void clearUserSettings() {
        setUserToken(PREF_USER_TOKEN_DEFAULT);
        // setSessionId("") below also calls setLoggedIn(false), which then finds no change. It
        // also writes an expired session cookie, which clearCookies then discards together with
        // every other entry.
        setLoggedIn(PREF_LOGGED_IN_DEFAULT);
        setSessionId("");
        this.clearCookies();
    }


    public void clearConstructing() {
        endConstruction();
    }


    /**
     * While this flag is set, isReady() returns false.
     */
    public void setConstructing() {
        constructing = true;
    }


    public boolean isDirty() {
        return dirty;
    }

    /**
     * @return true when the constructing flag is not set; checked getters then throw.
     */
    public boolean isReady() {
        return !constructing;
    }


    /**
     * getter for list of strings representing changed values
     * @return the changed keys
     */
    public ArrayList<String> getChangedKeys() {
        // This returns the live list, not a copy. Later changes and clearChanges() are visible
        // through it.
        return changedKeys;
    }


    public void clearChanges() {
        changedKeys.clear();
    }


    /**
     * isValidDeviceId
     *
     * @param deviceId
     * @return deviceId not null, not empty, not PREF_DEVICE_ID_NEW and shorter than 256 characters.
     */
    public static boolean isValidDeviceId(String deviceId) {
        // A valid id has 1 to 255 characters and is not "new". An id of exactly 256 characters
        // fails.
        return ((null != deviceId)
                && (deviceId.length() > 0)
                && (!PwSettings.PREF_DEVICE_ID_NEW.equals(deviceId))
                && (deviceId.length() < 256));
    }

}
