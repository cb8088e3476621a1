/*
 * Keeps a shared, lock-guarded list of data keys the webview has subscribed to, and forwards
 * matching data updates to it. As an Observer registered for DATA, onUpdate passes changed keys to
 * handleDataUpdate. That method keeps only the subscribed keys, loads their data and timestamps
 * from DataManager, and sends both to the webview. handleCommand routes webpage commands to route
 * export or an alert, and showPreferredPage asks the current webview fragment to show a page. One
 * instance is created during class loading, which also creates the key list.
 */
package com.evledor.offshore.ported;

import android.util.Log;

import app.files.Subject;
import com.evledor.mobile.android.route.RouteExportHelper;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.utils.Observer;
import com.evledor.offshore.utils.SourceType;
import com.evledor.util.WebViewHelper;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebController implements Observer {
    private static final String TAG = WebController.class.getSimpleName();

    /**
     * Static, so only the first WebController ever created sets up subscriptionKeys; later
     * instances leave the list alone.
     */
    private static boolean initialized;
    /**
     * Guards every read and change of subscriptionKeys.
     */
    private static final Object lock = new Object();

    private static ArrayList<String> subscriptionKeys;

    /**
     * This runs after subscriptionKeys in class initialization, and that field has no initializer,
     * so the list this constructor creates is not overwritten. Any other order of these fields
     * would leave the list null.
     */
    private static final WebController instance = new WebController();

    /**
     * Static, so the Subject set through any instance is shared by all of them.
     */
    private static Subject subject;

    static {
        // Runs once at class load: it formats the current UTC time and logs it at verbose level.
        testFormatRfc822();
    }


    /**
     * Always false, so the debug logging branches below never run.
     */
    private static boolean isDebugEnabled() {
        return false;
    }
    public WebController() {
        initialize();
    }

    /**
     * Adds each non-null string not already present and returns true only if at least one was
     * added. For a list holding [A], input [A, B, B] adds B once and returns true. A null or empty
     * array, or a missing list, returns false.
     */
    public static boolean addSubscriptionKeys(JSONArray webviewSubscriptions){
        final String methodName = "addToWebviewSubscription -- ";
        boolean changed;
        String key;
        if (subscriptionKeys == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, methodName+"mWebviewSubscriptionKeys should NOT be null!");
            return false;
        }
        int len = (webviewSubscriptions==null) ? 0 :webviewSubscriptions.length();
        if (len == 0) {
            return false;
        }
        synchronized (lock) {
            changed = false;

            for (int i=0; i<len; i++) {
                try {
                     key = webviewSubscriptions.optString(i, null);
                    if (key != null) {
                        if (!subscriptionKeys.contains(key)) {
                            subscriptionKeys.add(key);
                            changed = true;
                            if (isDebugEnabled()) {
                                CLogger.logAtPriority(TAG, Log.INFO, methodName+"Added this key: "+key);
                            }
                        }
                    }
                } catch (Exception e) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName+"problem adding key", e);
                }
            }
        }
        return changed;
    }

    /**
     * Called when a webpage wants to show an alertMessage.
     * @param params Parameters of the alertMessage command.
     * Must contain 'message' and 'messageType' as strings.
     */
    private void showAlertMessage(JSONArray params) {
        // Takes the message from index 0 and the type from index 1; a missing entry is passed on
        // as null.
        String methodName = TAG + ".doAlertMessage -- ";
        OffshorePaths appController = OffshorePaths.getInstance();

        if (appController == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, methodName + "AppCommon is null! Exiting");
            return;
        }

        try {
            String msg = params.optString(0, null);
            String msgType = params.optString(1, null);
            appController.alertMessage(msg, msgType);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName + "problem: ", e);
        }
    }

    /**
     * Called when a webpage wants to export a route.
     * @param routeData The JSON data of the route.
     */
    private void exportRoute(JSONArray routeData) {
        RouteExportHelper.exportRoute(routeData);
    }

    public static String formatRfc822 (DateTime dt) {
        return DateUtils.formatWhen(dt);
    }

    //Called when a webpage sends a command to native
    public void handleCommand(String command, JSONArray arguments) {
        // Null arguments are only logged: a null command matches no branch and does nothing, and
        // null arguments are still handed on. Unknown commands are ignored.
        if (command == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "handleCommand -- 'command' is null!");
        }
        if (arguments == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "handleCommand -- 'arguments' is null!");
        }
        if ("exportRoute".equals(command)) {
            exportRoute(arguments);
        } else if ("alertMessage".equals(command)) {
            showAlertMessage(arguments);
        }
    }

    public static WebController getSingleton() {
        if (instance == null) {
            throw new DataException("WebController.getSingleton() -- returned null! Huh?");
        }
        return instance;
    }

    /**
     * Returns the shared list itself, not a copy, so the checks in handleDataUpdate take the lock
     * before reading it.
     */
    public static ArrayList<String> getSubscriptionKeys() {
        return subscriptionKeys;
    }

    private void initialize() {
        if (!initialized) {
            try {
                subscriptionKeys = new ArrayList<>();
                initialized = true;
            } catch (Exception exc) {
                CLogger.errorWithThrowable(TAG, "init() -- exception: ", exc);
            }
        }
    }

    public static boolean isSubscribedTo(String key) {
        final String methodName = "webviewHasSubscribedTo -- ";
        boolean hasKey;

        if (subscriptionKeys == null) {
            return false;
        }
        synchronized (lock) {
            hasKey = subscriptionKeys.contains(key);
        }

        if (isDebugEnabled()) {
            CLogger.logAtPriority(TAG, Log.DEBUG, methodName + "key: " + key + " ; subscribed? " + hasKey);
        }
        return hasKey;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void checkSubject(Subject subject, SourceType type) {
        // Anything other than a non-null DATA subject throws, so the stored subject is always a
        // DATA one.
        if (subject == null) {
            throw new DataException(TAG +" -- Cannot set a 'Null' Subject");
        }
        if (SourceType.DATA != type) {
            throw new DataException(TAG +" -- Unexpected SourceType. Huh?");
        }
        if (type == SourceType.DATA) {
            WebController.subject = subject;
        }
    }

    @Override
    public void onUpdate(SourceType type, ArrayList<String> updatedData) {
        // Only DATA updates with a non-null list are forwarded; other source types are ignored.
        if (type == SourceType.DATA) {
            if (updatedData != null) {
                handleDataUpdate(updatedData);
            }
        }
    }

    /** Tests that a 'now' data value can be formatted via formatRfc822
     */
    public static void testFormatRfc822(){
        DateTime now = DateUtils.nowUTC();
        String nowRfc822 = formatRfc822(now);
        CLogger.logAtPriority(TAG, Log.VERBOSE, "test_formatRFC822 -- formatted 'now' is: " +nowRfc822);
    }

    private void handleDataUpdate (ArrayList<String> updatedData) {
        String methodName = TAG+".updatedData";
        int len = (updatedData==null) ? 0 : updatedData.size();
        if (len == 0) {
            return;
        }
        ArrayList<String> webviewKey;
        CLogger.infoWithTag(TAG, methodName+" -- Starting...");

        webviewKey = getSubscriptionKeys();
        if (webviewKey == null) {
            return;
        }

        String key, suffix = null;
        int idx;
        JSONArray keys = new JSONArray();

        for (int i=0; i< len; i++) { //forEach loop
            key    = updatedData.get(i);
            // A key such as "Wind^3" splits into base "Wind" and suffix "3". The suffix is kept
            // across iterations, so the one passed on comes from the last key that had one.
            idx    = key.indexOf("^"); //split off an optional '^' suffix
            if (-1 != idx) {
                suffix = key.substring(idx + 1);
                key = key.substring(0, idx);
            }
            synchronized (lock) {
                // The full key is tried first, so a subscription to "Wind^3" itself wins over one
                // to "Wind"; only one form of each key is added.
                if (webviewKey.contains(updatedData.get(i))) {
                    keys.put(updatedData.get(i));
                } else if (webviewKey.contains(key)) {
                    keys.put(key);
                }
            }
        }

        // None of the changed keys is subscribed, so there is nothing to send to the webview.
        if (keys.length()==0) { //this update is not destined for display
            return; //early exit
        }

        try {
            JSONObject data = DataManager.getDataAsJSONObjectForKeys(keys, true);
            JSONObject timestamps = DataManager.getTimestampsAsJSON(keys);

            // Data goes to the webview only when both the data and the timestamps were found.
            if ((null != data) && (null != timestamps)) {
                DataManager.receivedDataForWebview(data, timestamps, methodName, RequestSource.NATIVE, suffix);
            }
        } catch (Exception exc) {
            CLogger.unconditionalInfoWithThrowable(TAG, methodName+"problem", exc);
        }

        CLogger.infoWithTag(TAG, methodName+" -- Done.");
    }

    /**
     * Clears the list and then subscribes the three fixed result keys, so afterwards it holds
     * exactly those three. If the list was never created, addSubscriptionKeys logs an error and
     * adds nothing.
     */
    public static void resetSubscriptions() {
        WebController.getSingleton();
        final String methodName = "resetWebviewSubscriptionList -- ";

        synchronized (lock) {
            if (subscriptionKeys != null) {
                subscriptionKeys.clear();
            }
        }
        String[] keys= {
                "WeatherRoutingResult", "TripPlanningResult",
                "DestinationForecastResult"
        };
        JSONArray json = new JSONArray();
        for (String key : keys) {
            json.put(key);
        }
        addSubscriptionKeys(json);

        CLogger.logAtPriority(TAG, Log.VERBOSE, methodName+"reset subscription list");
    }

    /**Find the current webview and ask it to make the specified page visible
     * @param topics    The topics of the page to be shown.
     * @param optParams Optional (nullable) JSON array with parameters
     * @return Boolean true if the request was sent; else false
     */
    public static boolean showPreferredPage(JSONArray topics, JSONArray optParams) {
        String methodName = TAG +".showPreferredPage -- ";

        PWGWebViewFragment webviewFragment = WebViewHelper.getWebviewFragment();
        if(webviewFragment == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, methodName+"webview does not exist right now");
            return false;
        }

        // True means only that the request was handed to the fragment, not that the page was
        // shown.
        webviewFragment.inject_showPreferredPage(topics, optParams);

        return true;
    }
}
