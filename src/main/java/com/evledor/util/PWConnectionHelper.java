package com.evledor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.ArraySet;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.dwnld.DownloaderType;
import com.evledor.offshore.ported.BaseDownloader;

import java.util.ArrayList;
import java.util.Locale;

import javax.net.SocketFactory;

public class PWConnectionHelper {
    private static final String TAG = PWConnectionHelper.class.getSimpleName();
    private static final Object LOCK = new Object();
    /**
     * Created during class initialization, so the constructor runs on first use of the class and
     * already queries the network. LOCK and TAG are declared above this line so they are set
     * before the constructor uses them. Moving this line above LOCK would make synchronized (LOCK)
     * fail on null.
     */
    private static final PWConnectionHelper instance = new PWConnectionHelper();
    /**
     * These flags have no initializers, so values set by the constructor survive. Adding "= false"
     * here would reset them after the constructor has run.
     */
    private static boolean connected;
    private static boolean cellularConnected;
    private static boolean wifiConnected;
    private static boolean fixedConnected;
    private static String wifiName; // Name of wifi network that device is connected to
    public static final String WIFI_OFF = "(wifi off)";
    public static final String WIFI_NOT_CONNECTED = "(wifi not connected)";
    public static final String WIFI_PERM_OFF = "(needs 'location' permission)";  // indicates that location permission has been turned off for WiFi name use
    private static boolean wifiNameValid; // If false, then wifiName does not have actual network name.
    private static boolean locationPermissionNeeded;  // True if location permission requires enable for wifi name detection
    private static boolean wifiEnabled;
    @Keep
    private enum PWConnectionType { NONE, WIFI, CELLULAR, MOBILE, ETHERNET, ANY }

    /**
     * Starting with connected false means the first refresh that finds a network reports a change
     * to SettingsManager.
     */
    private PWConnectionHelper() {
        connected = false;
        refreshConnected();
        isWifiConnected();
        isCellularConnected();
        isFixedConnected();
    }

    private static boolean isAnyConnected() {
        synchronized (LOCK) {
            return checkConnection(false, PWConnectionType.ANY);
        }
    }

    /**
     * With checkSpecific false, typesToCheck is ignored and the result is true if any WiFi,
     * cellular or ethernet network is seen. Every failure is logged and turned into false rather
     * than thrown.
     */
    private static boolean checkCapabilities(boolean checkSpecific, ArrayList<PWConnectionType> typesToCheck, boolean strictCapabilities) {
        boolean wantWifi = false;
        boolean wantCellular = false;
        boolean wantFixed = false;
        boolean foundWifi = false;
        boolean foundCellular = false;
        boolean foundFixed = false;

        try {
            if (checkSpecific) {
                if (typesToCheck == null) {
                    String msg =  "checkCapabilities -- if 'checkSpecific' is true, 'typesToCheck' cannot be null";
                    // This is thrown inside the outer try, so it is caught and logged below, and
                    // the method returns false because checkSpecific is true and nothing is
                    // wanted.
                    throw new IllegalArgumentException(msg);
                }

                // assign desired connections
                for (int i = 0; i < typesToCheck.size(); ++i) {
                    PWConnectionType connType = typesToCheck.get(i);
                    if (connType == PWConnectionType.WIFI)
                        wantWifi = true;
                    else if (connType == PWConnectionType.CELLULAR)
                        wantCellular = true;
                    else if (connType == PWConnectionType.MOBILE) {
                        wantWifi = true;
                        wantCellular = true;
                    }
                    else if (connType == PWConnectionType.ETHERNET)
                        wantFixed = true;
                    else if (connType == PWConnectionType.ANY) {
                        wantWifi = true;
                        wantCellular = true;
                        wantFixed = true;
                    }
                    else {
                        // NONE, or any other unmatched type, answers false before any network is
                        // queried.
                        return false;
                    }
                }
            }

            Context context = getContext();
            if (context == null) {
                String err = "checkCapabilities -- 'context' was null. Unable to check network availability -- Returning false!!";
                CLogger.warn(TAG, err);
                return false;
            }

            ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectMgr == null) {
                String err = "checkCapabilities -- ConnectivityManager was null!";
                CLogger.warn(TAG, err);
            } else {
                ArraySet<PWConnectionType> connectionTypes = new ArraySet<>();
                Network[] networks = null;
                try {
                    networks = connectMgr.getAllNetworks();
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "checkCapabilities -- problem calling getAllNetworks: ", ex);
                }
                // If getAllNetworks fails, this runs as zero networks and ends with nothing found.
                int netLength = networks == null ?  0 : networks.length;
                for (int i = 0; i < netLength; i++) {
                    Network network = networks[i];
                    if (network == null)
                        continue;

                    NetworkCapabilities networkInfo = null;
                    try {
                        networkInfo = connectMgr.getNetworkCapabilities(network);
                    } catch (Exception ex) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "checkCapabilities -- problem calling getNetworkCapabilities: ", ex);
                    }
                    if (networkInfo == null)
                        continue;

                    // in strict mode a transport is counted only when the network is validated
                    try {
                        if (networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            if (!strictCapabilities || networkInfo.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                                connectionTypes.add(PWConnectionType.WIFI);
                        }
                        if (networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            if (!strictCapabilities || networkInfo.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                                connectionTypes.add(PWConnectionType.CELLULAR);
                        }
                        if (networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            if (!strictCapabilities || networkInfo.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                                connectionTypes.add(PWConnectionType.ETHERNET);
                        }
                    } catch (Exception ex) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "checkCapabilities -- problem testing capabilities: ", ex);
                    }
                }

                if (connectionTypes.size() > 0) {
                    foundWifi = connectionTypes.contains(PWConnectionType.WIFI);

                    if (connectionTypes.contains(PWConnectionType.CELLULAR)) {
                        foundCellular = true;
                        String msg = "checkCapabilities -- have 'Mobile(Data)'";
                    }

                    if (connectionTypes.contains(PWConnectionType.ETHERNET)) {
                        foundFixed = true;
                        String msg = "checkCapabilities -- have 'Fixed(Ethernet)'";
                    }

                } else {
                    CLogger.logAtPriority(TAG, Log.INFO, "checkCapabilities -- No desired connection types found!");
                }
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "checkCapabilities -- problem: ", ex);
        }

        // Example: ANY sets all three wants, but an ethernet-only device returns false here
        // because only WiFi and cellular are tested. A generic check (checkSpecific false) does
        // count ethernet.
        if (wantWifi && wantCellular) //wantFixed is ignored in this case
            return (foundWifi || foundCellular);
        else if (wantWifi)
            return foundWifi;
        else if (wantCellular)
            return foundCellular;
        else if (wantFixed)
            return foundFixed;

        // Reached with nothing wanted, which happens only when the list is empty or checkSpecific
        // is false.
        if (checkSpecific)
            return false;
        else
            return (foundWifi || foundCellular || foundFixed);
    }

    /**
     * Returns an {@link ArrayList} of {@link PWConnectionType}s that are appropriate for the supplied {@link DownloaderType}.
     *
     * @return  an {@link ArrayList} of {@link PWConnectionType}s that are appropriate for the supplied {@link DownloaderType}
     */
    private static ArrayList<PWConnectionType> connectionTypesFor(DownloaderType downloaderType) {
        // Never returns null or an empty list. A result containing NONE means no network type
        // applies.
        ArrayList<PWConnectionType> resultList = new ArrayList<>();
        if (downloaderType == null) {
            // no network type applies
            resultList.add(PWConnectionType.NONE);
            return resultList;
        }

        if (DownloaderType.TAB == downloaderType) {
            // TAB is resolved to the current downloader type before the NONE and EMAIL checks, so
            // a tab that maps to either also yields NONE.
            downloaderType = BaseDownloader.getDownloaderType();
        }

        if (DownloaderType.NONE == downloaderType) {
            // no network type applies
            resultList.add(PWConnectionType.NONE);
            return resultList;
        }

        if (DownloaderType.EMAIL == downloaderType) {
            // no network type applies
            resultList.add(PWConnectionType.NONE);
            return resultList;
        }

        // add types based on download type
        resultList.add(PWConnectionType.WIFI);
        if (DownloaderType.WEB == downloaderType || DownloaderType.SATELLITE == downloaderType) {
            resultList.add(PWConnectionType.CELLULAR);
            resultList.add(PWConnectionType.ETHERNET);
        }
        return resultList;
    }

    /**
     * Returns the application {@link Context}
     *
     * @return The application {@link Context}
     */
    private static Context getContext() {

        Context appContext = OffshoreApp.getContext();

        return appContext;
    }

    /**
     * Returns a SocketFactory appropriate for the desired download type; null if default socket factory should be used
     *
     * <p>
     *     <b>NOTE:</b> following code uses 'getActiveNetwork' & 'getNetworkCapabilities', instead of 'getAllNetworks'.
     * </p>

     * @return a SocketFactory appropriate for the desired download type, AND <b>null</b> if default socket factory should be used
     */
    public static SocketFactory getNetworkSocketFactory() {
        // get downloader type and determine which network type(s) are desired
        DownloaderType downloaderType = BaseDownloader.getDownloaderType();
        ArrayList<PWConnectionType> connTypes = connectionTypesFor(downloaderType);
        // Returning here also keeps the finally block below from running with a null
        // downloaderType. A null type always maps to NONE.
        if (connTypes == null || connTypes.contains(PWConnectionType.NONE)) {
            CLogger.logAtPriority(TAG, Log.WARN, "getNetworkSocketFactory -- returning null to match 'PWConnectionType.NONE'");
            return null;
        }

        boolean desireWifi = connTypes.contains(PWConnectionType.WIFI);
        boolean desireCellular = connTypes.contains(PWConnectionType.CELLULAR);
        boolean desireFixed = connTypes.contains(PWConnectionType.ETHERNET);

        boolean foundWifi = false;
        boolean foundCellular = false;
        boolean foundFixed = false;

        // get socket factory
        SocketFactory netSocketFactory = null;
        try {
            ConnectivityManager connectMgr;
            Context context = OffshoreApp.getContext();
            if (context != null) {
                connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectMgr != null) {
                    // Only the active network is tested. Other connected networks are never
                    // offered even if they match a desired type.
                    Network network = connectMgr.getActiveNetwork();
                    NetworkCapabilities networkInfo = connectMgr.getNetworkCapabilities(network);

                    if (networkInfo != null) {

                        // Priority is ethernet, then WiFi, then cellular. Each later test requires
                        // netSocketFactory to still be null, so a network with several transports
                        // gets the first match. Ethernet and cellular must be validated.
                        if (desireFixed && networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                && networkInfo.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            foundFixed = true;
                            netSocketFactory = network.getSocketFactory();
                        }
                        if (desireWifi && netSocketFactory == null && networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            // web and satellite downloads need a validated WiFi network; other downloaders accept any WiFi network
                            boolean webOrSatellite = DownloaderType.WEB == downloaderType || DownloaderType.SATELLITE == downloaderType;
                            if (!webOrSatellite || networkInfo.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                                foundWifi = true;
                                netSocketFactory = network.getSocketFactory();
                            }
                        }
                        if (desireCellular && netSocketFactory == null && networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                && networkInfo.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            foundCellular = true;
                            netSocketFactory = network.getSocketFactory();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getNetworkSocketFactory -- problem getting socket factory", ex);
        } finally {
            // Also runs when the try above threw. The result is then null, and callers fall back
            // to the default socket factory.
            boolean found = (foundWifi || foundCellular || foundFixed);
            if (!found) {
                CLogger.logAtPriority(TAG, Log.WARN, "getNetworkSocketFactory -- Could not find suitable socket factory. Returning null");
            }
            CLogger.logAtPriority(TAG, Log.VERBOSE,"getNetworkSocketFactory -- Current downloader: " + downloaderType.toString()
                    + " ; desireWifi: " + desireWifi + " found? " + foundWifi
                    + " ; desireCellular: " + desireCellular + " found? " + foundCellular
                    + " ; desireFixed: " + desireFixed + " found? " + foundFixed
                    + " -- result: " + netSocketFactory);
        }
        return netSocketFactory;
    }

    /**
     * Returns name of the Wifi network that device is connected to.
     * <p>
     * (Caution: returns null on error)
     * (Note: if wifi is not connected, return a reason)
     *</p>
     * @return Name of the Wifi network that device is connected to
     */
    public static String getWifiName() {
        // Cleared first so an early return never leaves the previous call's name or flags behind.
        wifiName = null;
        wifiNameValid = false;
        locationPermissionNeeded = false;

        try {
            Context context = OffshoreApp.getContext();
            if (context == null) {
                return null;
            }

            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null WifiManager throws here. The exception is caught below and the method returns
            // null.
            PWConnectionHelper.wifiEnabled = wifiManager.isWifiEnabled();
            if (!PWConnectionHelper.wifiEnabled) {
                return WIFI_OFF;
            }
            WifiInfo wifiConnectInfo = wifiManager.getConnectionInfo();

            if (wifiConnectInfo != null) {
                SupplicantState ss = wifiConnectInfo.getSupplicantState();
                if (ss == SupplicantState.COMPLETED) {
                    wifiName = wifiConnectInfo.getSSID();
                    if (wifiName != null) {
                        // Locale.US keeps the upper-casing independent of the device language.
                        // Android reports "<unknown ssid>" when the real name is withheld, and
                        // this test catches that. The name may keep the surrounding quotes that
                        // getSSID adds.
                        wifiNameValid = !wifiName.toUpperCase(Locale.US).equals("<UNKNOWN SSID>");
                    }
                    if (wifiNameValid) {
                        return wifiName;
                    }
                    // From API 27 a withheld name is taken to mean location permission is missing.
                    // Below that, a withheld name gives null.
                    if (AppUtils.getSdkVersion() >= 27) {
                        locationPermissionNeeded = true;
                        return WIFI_PERM_OFF;
                    }

                    return null;
                }
                else {
                    return WIFI_NOT_CONNECTED;
                }
            }
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getWifiName -- problem getting wifi name", e);
        }

        return null;
    }

    /**
     * Returns 'true' if {@link android.net.ConnectivityManager#getDefaultProxy} is not null; false otherwise.
     *
     * @return  'true' if {@link android.net.ConnectivityManager#getDefaultProxy} is not null; false otherwise
     */
    public static boolean hasProxy() {
        // Only reports whether a default proxy is set. Its host and port are not examined.
        boolean hasProxy = false;

        Context context = getContext();
        if (context == null) {
            CLogger.warn(TAG, "hasProxy -- Context was null. Unable to check network availability -- Returning false!!");
            return false;
        }

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return false;

        ProxyInfo proxyInfo = connMgr.getDefaultProxy();
        if (proxyInfo != null) {
            hasProxy = true;
        }

        return hasProxy;
    }

    /**
     *  Checks for any possible connection type
     *
     * @return {@link Boolean#TRUE} if connected by any possible type of connection, {@link Boolean#FALSE} otherwise.
     */
    public static boolean isAnyTypeConnected() {

        // Stops at the first true result, so the cached flags of later types are not refreshed in
        // that case. This path does not call refreshConnected, so no offline-state change is
        // reported.
        if (PWConnectionHelper.isWifiConnected()) {

            return true;

        } else if (PWConnectionHelper.isCellularConnected()) {

            return true;

        } else if (PWConnectionHelper.isFixedConnected()) {

            return true;
        }

        return false;
    }

    /**
     * Checks specific network availability
     * <p>
     * Check based on params to see if we have connection or not
     * </p>
     *
     * @param checkNetworkType if {@link Boolean#TRUE} then the 'networkType' will be checked, otherwise it is ignored
     * @param typesToCheck the type of the network to check
     * @return {@link Boolean#TRUE} if connected by specified connection types, {@link Boolean#FALSE} otherwise.
     */
    private static boolean checkSpecificCapabilities(boolean checkNetworkType, ArrayList<PWConnectionType> typesToCheck) {
        // Always strict, so every public check goes through the validated-capability path.
        return checkCapabilities(checkNetworkType, typesToCheck, true);
    }
    
    /**
     * Each call queries the system again and overwrites the cached flag under LOCK.
     */
    public static boolean isCellularConnected() {
        synchronized (LOCK) {
            cellularConnected = checkConnection(true, PWConnectionType.CELLULAR);
            CLogger.infoWithTag(TAG, "isCellularConnected: " + cellularConnected);
            return cellularConnected;
        }
    }

    
    /**
     * The offline state is pushed to SettingsManager only when the result differs from the last
     * one, so repeated calls with no change send nothing. LOCK is reentrant, so the nested lock in
     * isAnyConnected does not block.
     */
    public static boolean refreshConnected() {
        String name = TAG + ".isConnected";
        synchronized (LOCK) {
            boolean newConnected = isAnyConnected();

            // An offline override counts as disconnected here, so turning it on reports the app as
            // offline at the next refresh.
            if (connected != newConnected) {
                connected = newConnected;
                // notify state change
                SettingsManager.setOffline(!newConnected, name, RequestSource.NATIVE, null);
            }
            CLogger.infoWithTag(TAG, name + ": " + newConnected);
            return newConnected;
        }

    }

    /**
     * Check for connectivity
     * <p>
     * Check based on params to see if we have connection or not
     * </p>
     *
     * @param checkSpecificNetwork if {@link Boolean#TRUE} then the 'networkType' will be checked, otherwise it is ignored
     * @param networkType the type of the network to check
     * @return {@link Boolean#TRUE} if connected by any type of connection, {@link Boolean#FALSE} otherwise.
     */
    private static boolean checkConnection(boolean checkSpecificNetwork, PWConnectionType networkType) {
        // check if we are in 'offline' mode (aka Offline Override setting is on)
        boolean offline = SettingsManager.isOfflineOverridden();
        // The override wins over real connectivity for every check that passes through here. It
        // does not affect isNetworkAvailable, getNetworkSocketFactory or getWifiName.
        if (offline) {
            CLogger.warn(TAG, "isConnected -- *** offline override is ON ***");
            return false;
        }

        boolean result = false;
        ArrayList<PWConnectionType> typesToCheck = new ArrayList<>();

        // check connectivity
        try {
            // When not specific the list stays empty and checkCapabilities does a generic
            // any-network check.
            if (checkSpecificNetwork) {
                typesToCheck.add(networkType);
            }
            result = checkSpecificCapabilities(checkSpecificNetwork, typesToCheck);
        } catch (Exception e)  {
            // networkType may be null when checkSpecificNetwork is false. Calling toString on it
            // then throws from inside this handler.
            String msg = "isConnected -- problem with call to: isConnected(" + checkSpecificNetwork + ", " + networkType.toString() + ")";
            SentryLogger.errorWithThrowable(TAG, msg, e);
        }

        return result;
    }

    
    /**
     * True when the active network runs through a VPN. Unlike the checks above, the offline
     * override is not consulted.
     */
    public static boolean isInternetAvailableVpn() {
        Context context = getContext();
        if (context == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "isInternetAvailableVpn -- context was null");
            return false;
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return false;
        try {
            NetworkCapabilities caps = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
            return (caps != null) && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "isInternetAvailableVpn -- problem: ", ex);
        }
        return false;
    }

    public static boolean isFixedConnected() {
        synchronized (LOCK) {
            fixedConnected = checkConnection(true, PWConnectionType.ETHERNET);
            CLogger.infoWithTag(TAG, "isFixedConnected: " + fixedConnected);
            return fixedConnected;
        }
    }

    
    /**
     * True whenever an active network exists, validated or not, and regardless of the offline
     * override.
     */
    public static boolean isNetworkAvailable() {

        Context context = getContext();
        if (context == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "isNetworkAvailable -- context was null");
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;

        Network network = null;
        try {
            network = connectivityManager.getActiveNetwork();
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "isNetworkAvailable -- problem: ", ex);
        }
        if (network != null) {
            return true;
        }

        return false;
    }

    
    public static boolean isWifiConnected() {
        synchronized (LOCK) {
            wifiConnected = checkConnection(true, PWConnectionType.WIFI);
            CLogger.infoWithTag(TAG, "isWifiConnected: " + wifiConnected);
            return wifiConnected;
        }
    }
}
