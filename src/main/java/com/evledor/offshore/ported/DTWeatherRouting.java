/*
 * Builds weather routing download requests from saved settings and waypoints, runs a two-step
 * request and resume exchange with the routing server, and decodes the final binary reply into
 * JSON that is stored through the data and settings managers. toJsonArray assembles one download
 * item holding compact waypoints and a routingPrefs object. configureRequest turns that item into
 * the first URL, and processResponse stores the first reply as a resume token, after which the
 * next configureRequest builds the resume URL from it. The final reply goes through
 * saveWeatherRouting, which checks and decodes the little-endian payload with the read and store
 * helpers and saves it as the current and a recent route for the mode named by the prefs. A static
 * last-error string is shared between the decoder and processResponse, which reads it right after
 * each save.
 */
package com.evledor.offshore.ported;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsRegistry;
import com.evledor.mobile.android.route.RouteStartTime;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.OffshoreConstants;
import com.evledor.offshore.R;
import com.evledor.offshore.dwnld.DownloadError;
import com.evledor.offshore.dwnld.WebRowState;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.UpdateDownloadWebRow;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.util.JsonWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the download handler callbacks for the routing item type: the instance methods drive
 * the request and reply steps, while the static helpers do the decoding and can be called without
 * an instance, as writeData does for result rows.
 */
public class DTWeatherRouting implements DownloadHandler {

    @Keep
    public static final String TAG = "DTWeatherRouting";

    /**
     * Mode identifier returned by routingModeOf. It is also the download item type tested by
     * isWeatherRouting and the prefix of the result data keys, such as WeatherRoutingResult and
     * WeatherRoutingResultList.
     */
    public static final String WEATHERROUTING = "WeatherRouting";
    public static final String DESTINATIONFORECAST = "DestinationForecast";
    public static final String TRIPPLANNING = "TripPlanning";

    /**
     * Data manager key of the waypoint list that toJsonArray compacts into the request item.
     */
    public static final String WAYPOINTS = "RouteWaypoints";

    /**
     * Flag key set on the download item once the first reply has been stored. Its presence
     * switches configureRequest to the resume URL and switches processResponse to decoding the
     * final result.
     */
    public static final String ROUTE_REQUEST_COMPLETED = "routeRequestCompleted";

    /**
     * Passed as the decimal-places argument so that storeDouble keeps values unrounded;
     * storeDouble tests for exactly -1.
     */
    private static final int NO_ROUNDING = -1;

    private static final byte MAX_SIGNED_BYTE= 127;
    private static final byte MIN_SIGNED_BYTE= -128;

    private static final short MAX_SIGNED_SHORT = 32767;
    private static final short MIN_SIGNED_SHORT = -32768;

    private static final String MAX_SIGNED_LLONG = "9223372036854775807";
    private static final String MIN_STORABLE_SIGNED_LLONG = "-9223372036854775807";
    private static final String MIN_SIGNED_LLONG = "-9223372036854775808";

    private static final int MIN_SIGNED_LONG = 0x80000000;
    private static final int MAX_SIGNED_LONG = 0x7FFFFFFF;

    /**
     * An all-ones 16-bit field. readStringValue reads it as a null string length, and
     * readUint16OrDefault reads it as a missing count.
     */
    private static final int SAMPLE_PLACEHOLDER_VALUE = 0xFFFF;

    /**
     * Codes understood by reportRoutingDataError; any other value is reported with the
     * unknown-error text.
     */
    static final int RDERR_INVALID_FILE = 0x0001;
    static final int RDERR_VERSION_NUMBER = 0x0002;

    /**
     * Message of the most recent save failure, set to null at the start of each saveWeatherRouting
     * call. It is static, so every instance shares it, and processResponse reads it back through
     * getLastError.
     */
    private static String lastError = null;
    /**
     * Masks that read bytes and shorts as unsigned: a byte of -1 masked with UINT8_MASK gives 255,
     * and a short of -1 masked with UINT16_MASK gives 65535.
     */
    private static final int UINT8_MASK = 0xFF;
    private static final int UINT16_MASK = 0xFFFF;
    private static final int UINT32_MASK = 0xFFFFFFFF;
    private static final long ULONG64_MASK = 0xFFFFFFFFL;

    /**
     * Decimal places used when rounding the derived distance stored on the last sample of a route.
     */
    private static final int DP_4 = 4;
    private static final int DP_2 = 2;


    /**
     * Prefs versions compared in toJsonArray with the server prefs version. Exactly 3 adds the
     * legacy speed adjustment 'b', 3 or lower adds the combined comfort text 'c', 4 or more adds
     * the split adjustments and comfort limits, and 6 or more adds currents source, wave polar and
     * boat polar keys.
     */
    public static int prefsVersion3 = 3;
    public static int prefsVersion4 = 4;
    public static int prefsVersion6 = 6;


    /**
     * Logs a routing data error and records it as the last error.
     * @param errorCode the numeric error code to report (RDERR_* constants)
     */
    public static void reportRoutingDataError(int errorCode) {

        String prefix = TAG + ".routingDataError -- ";
        String errInfo = "-unknown-error-";

        // An unknown code keeps the '-unknown-error-' text but still logs its numeric value.
        switch (errorCode) {
            case RDERR_INVALID_FILE:
                errInfo = "Signature mismatch; Invalid File";
                break;
            case RDERR_VERSION_NUMBER:
                errInfo = "Unsupported version number";
                break;
            default:
                break;
        }

        // Produces a line such as '...error reported: Unsupported version number ; code: 2'.
        StringBuilder buf = new StringBuilder(prefix);
        buf.append("error reported: ");
        buf.append(errInfo);
        buf.append(" ; code: ");
        buf.append(errorCode);

        CLogger.logAtPriority(TAG, Log.ERROR, buf.toString());

        // Only the description is kept, not the code, so processResponse reports text such as
        // 'Signature mismatch; Invalid File'.
        setLastError(errInfo);
    }


    /**
     * Inspects the routing preferences object and returns the type of
     * routing operation that should be performed (weather routing,
     * destination forecast, or departure planning).
     *
     * @param rp the routing preferences as a JSONObject
     * @return WEATHERROUTING, DESTINATIONFORECAST, or TRIPPLANNING
     */
    public static String routingModeOf(JSONObject rp) {
        // 'd' is checked first, so prefs holding both 'd' and 'dr' count as trip planning.
        // toJsonArray writes 'd' only in planning mode and 'dr' only in forecast mode, and prefs
        // with neither fall through to weather routing. A null rp throws here.
        if (rp.has("d"))
            return TRIPPLANNING;
        if (rp.has("dr"))
            return DESTINATIONFORECAST;

        return WEATHERROUTING;
    }


    /**
     * Returns a human-readable name for the routing mode specified in the given
     * routing preferences (e.g. "Weather Routing", "Departure Planning").
     *
     * @param rp the routing preferences as a JSONObject
     * @return the human-readable routing mode name, or null on error
     */
    public static String routingModeName(JSONObject rp) {

        String rv = null;
        try {
            // The keys are exactly the three identifiers routingModeOf can return, so getString
            // finds a name for any non-null prefs object.
            JSONObject names = new JSONObject();
            names.put(WEATHERROUTING, "Weather Routing");
            names.put(TRIPPLANNING, "Departure Planning");
            names.put(DESTINATIONFORECAST, "Destination Forecast Only");

            // A null rp makes routingModeOf throw; the catch below logs it and the method returns
            // null.
            rv = names.getString(routingModeOf(rp));
        } catch (Exception e) {
            String prefix = TAG + ".routingModeNameForPrefs -- ";

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem: ", e);
        }

        return rv;
    }


    /**
     * Saves the given decoded routing result as the most recent route for the
     * specified routing mode (e.g. weather routing, departure planning).
     * Stores the route under a dated key and maintains a sorted list of
     * recent routes (up to 5) in the data manager, removing older entries.
     *
     * @param route the decoded routing result as a JSONObject
     * @param routingPage the routing mode identifier string (e.g. WEATHERROUTING)
     * @param tstamp the server timestamp of the result
     */
    private static void saveRecentRoute(JSONObject route, String routingPage, long tstamp) {

        String prefix = TAG + ".saveRecentRoute -- ";

        // Without a mode the keys below would have no prefix, so nothing is saved.
        if (TextUtils.isEmpty(routingPage)) {
            CLogger.logAtPriority(TAG, Log.ERROR, prefix + "routingPage was null/empty");
            return;
        }

        // For routingPage 'WeatherRouting' these give the list key 'WeatherRoutingResultList', the
        // dated prefix 'WeatherRoutingResult-', the current result key 'WeatherRoutingResult' and
        // the settings key 'Routing_WeatherRoutingResultKey'.
        String recentRouteListKey = String.format(Locale.US,
                                        "%sResultList", routingPage);

        String recentRoutePrefix = String.format(Locale.US,
                                        "%sResult-", routingPage);

        String routeKey = String.format(Locale.US, "%sResult", routingPage);
        String rKey = String.format(Locale.US, "Routing_%sResultKey", routingPage);

        // format timestamp for the dated route key
        final DateTimeZone defzone = DateUtils.loadDefaultTimeZone();
        // tstamp is in Unix seconds. The time, formatted in the default zone to the minute,
        // becomes the suffix of the dated key, so two results saved in the same minute share one
        // key.
        DateTime dtTstamp = DateUtils.fromUnixSecondsInZone(tstamp, defzone);

        // The fixed-width yyyyMMddHHmm form makes the dated keys sort by time when compared as
        // plain strings.
        final DateTimeFormatter idf = DateTimeFormat.forPattern("yyyyMMddHHmm");
        String datetime = null;
        try {
            datetime = idf.print(dtTstamp);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "unable to format date: ", e);
        }

        // If formatting failed, datetime is null and the key ends in the text 'null'.
        String key = recentRoutePrefix + datetime;

        OffshoreDataManager dataMgr = OffshoreDataManager.getInstance2();

        // The new route is stored before the keys are listed, so it is counted in numRoutes and
        // takes part in the pruning below.
        DataManager.addDataWithNotifier(key, route, tstamp, "download");

        // get the keys of all saved routes for this mode
        JSONArray recentRoutes = DataManager.getDataKeysWithPrefix(recentRoutePrefix);

        // A null key list counts as no saved routes.
        int numRoutes = recentRoutes == null? 0 : recentRoutes.length();

        ArrayList<String> recentRoutesList = new ArrayList<>();
        try {
            for (int index = 0; index < numRoutes; ++index) {

                final String routeName = recentRoutes.optString(index);
                if ( routeName != null) {
                    recentRoutesList.add(routeName);
                }
            }

            // Lexical order equals time order for these keys, so sorting and then reversing puts
            // the newest key first.
            Collections.sort(recentRoutesList, (future, past) -> compareRouteKeys(future, past));
            Collections.reverse(recentRoutesList);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem reverse sorting keys: ", e);
        }

        // Only the five newest keys survive. With 7 saved routes, the keys at indices 5 and 6 are
        // removed from the data manager and then dropped from the list, walking backwards so the
        // remaining indices stay valid.
        if (numRoutes > 5) {

            try {
                // enforce a max size of recent routes=5
                for (int index = 5; index < numRoutes; ++index) {
                    String routeName = recentRoutesList.get(index);
                    if (routeName != null) {
                        dataMgr.removeKey2(routeName);
                    }
                }

                for (int index = numRoutes-1; index >= 5; --index)
                    recentRoutesList.remove(index);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem removing older routes: ", e);
            }
        }

        // create array of recent routes, stored as date/key objects
        DateTimeFormatter df = DateTimeFormat.forPattern("yyyy-MM-dd");
        // Each entry is an object with 'key' and 'label', where the label is the stored
        // timestamp's local date in yyyy-MM-dd form.
        JSONArray jRoutes = new JSONArray();

        for (String recentRoute : recentRoutesList) {

            // get the timestamp stored with the route
            long lastTm = dataMgr.getTimestampForKey(recentRoute);
            // A timestamp of 0 counts as none stored, and that key is left out of the list.
            if (0 == lastTm)
                continue;

            DateTime dateLong = DateUtils.fromUnixSecondsInZone(lastTm, defzone);

            String dateOnly = null;
            try {
                dateOnly = df.print(dateLong);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "unable to format date: ", e);
            }

            try {
                JSONObject jRoute = new JSONObject();
                jRoute.put("key",recentRoute);
                jRoute.put("label",dateOnly);

                jRoutes.put(jRoute);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem adding route to list: ", e);
            }
        }

        // The list is saved under the mode's list key with the same server timestamp as the route.
        DataManager.addDataWithNotifier(recentRouteListKey, jRoutes, tstamp, "download");

        // save routeKey to id
        SettingsManager.addSettingNative(rKey, routeKey, prefix);
    }


    /**
     * Decodes the binary weather routing result (data version 3 or later),
     * converts it to a JSON routing result object, and saves it to the data
     * manager and settings. Also records recent routes and instructs the app
     * to change to the appropriate routing page.
     *
     * @param data the raw binary routing data from the server
     * @param dserverts the server timestamp of the result
     * @param rp the original routing preferences as a JSONObject
     * @return true if the routing result was successfully saved, false otherwise
     */
    private static boolean saveWeatherRouting3Plus(final byte[] data, long dserverts, JSONObject rp) {

        // The method returns true only when every step up to the page save completes. Any
        // exception, including a buffer underflow from a truncated payload, lands in the outer
        // catch and leaves false.
        boolean rv = false;

        JSONObject row = new JSONObject();
        // Queue of deferred string reads. The payload keeps all strings in one block after the
        // last route, in the order the decoder meets their fields, so each such field is queued
        // here and filled in that same order once the routes are parsed.
        List<Object> row2fix = new ArrayList<Object>();
        String currentPage = null;

        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // All multi-byte numbers in the payload are little-endian.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte[] sigBytes = new byte[4];

            // The first four bytes must spell the signature checked below, decoded with the
            // platform default charset; a mismatch is reported as an invalid file.
            buffer.get(sigBytes, 0, sigBytes.length);
            String sig = new String(sigBytes);

            if (!"PWRD".equals(sig)) {
                reportRoutingDataError(RDERR_INVALID_FILE);

                CLogger.warn(TAG, "saveWeatherRouting3Plus -- bad signature. Exiting!");
                return false;
            }

            // One-byte format version; it decides which fields are present in each route and
            // sample below.
            byte rdver = buffer.get();

            int priority = Log.ERROR;
            String prefix = "saveWeatherRouting3Plus -- ";
            StringBuilder sb = new StringBuilder(prefix);
            sb.append("routing response is version: ");
            sb.append(rdver);
            CLogger.logAtPriority(TAG, priority, sb.toString());

            // Newest payload version the app can decode.
            int dtwrver = BaseDownloader.getOffshoreVersion();

            // Accepted versions run from 3 up to getOffshoreVersion. Outside that range nothing is
            // decoded, and the version error becomes the last error.
            if (rdver < 3 || rdver > dtwrver) {
                reportRoutingDataError(RDERR_VERSION_NUMBER);

                CLogger.warn(TAG, "saveWeatherRouting3Plus -- bad version ["+rdver+"]. Exiting!");
                return false;
            }

            // Signed byte divided by 4, so a raw 22 gives 5.5. A raw -128 is the missing marker
            // and stores nothing, because the default is NaN. This value is replaced later by the
            // offset of the chosen time zone.
            readInt8(buffer, row, "utcOffset", 4.0, null);

            // Route count, read as an unsigned 16-bit value from 0 to 65535.
            int nRoutes = 0xFFFF & buffer.getShort();
            StringBuilder nRoutesDebug = new StringBuilder("saveWeatherRouting3Plus -- nRoutes: ");
            nRoutesDebug.append(nRoutes);

            // Strings are stored after all routes; these entries record where each one goes.
            // For a list, the 1st element of the values holds the number of strings to read.
            class StringReaderInfo {
                StringReaderInfo(JSONObject obj, String name) {
                    _r = obj;
                    _n = name;
                    _dv = NO_DEFAULT;
                }

                StringReaderInfo(JSONObject obj, String name, String defval) {
                    _r = obj;
                    _n = name;
                    _dv = defval;
                }

                StringReaderInfo(JSONObject obj, String name, JSONArray values) {
                    _r = obj;
                    _n = name;
                    _list = values;
                }

                /**
                 * Sentinel default meaning no fallback: a null string then leaves the field
                 * absent.
                 */
                public static final String NO_DEFAULT = "~~StringReaderInfo.NO_DEFAULT~~";

                JSONObject _r = null;
                JSONArray _list = null;
                String _n = null;
                String _dv = NO_DEFAULT;
            }

            // The timezone string is the first entry of the string block. It is decoded, but later
            // replaced by the ID of the configured zone.
            row2fix.add(new StringReaderInfo(row, "timezone"));

            JSONArray routes = new JSONArray();
            row.put("routes", routes);

            // Each route object is appended to 'routes' before its fields are read, so array order
            // matches payload order.
            for (int route = 0; route < nRoutes; route++) {

                JSONObject dest = new JSONObject();
                routes.put(dest);

                // Unsigned 32-bit value divided by 100, so a raw 12345 gives 123.45. The all-ones
                // value stores the default 0.0.
                readUint32(buffer, dest, "nauticalMiles", 100.0, 0.0);

                // Number of sample records that follow the header fields of this route.
                int nentries = readSampleCount(buffer);

                if (rdver >= 5) {
                    // From version 5 the route's 'src' string is queued first. A null string
                    // becomes an empty one through the default.
                    row2fix.add(new StringReaderInfo(dest, "src", ""));
                }

                // Label and description are queued for every route, in this order, after the
                // optional src.
                row2fix.add(new StringReaderInfo(dest, "label"));
                row2fix.add(new StringReaderInfo(dest, "description"));


                if(rdver >= 4) {
                    // Exactly 1 means a polar block follows. Any other byte means it is absent,
                    // and none of its fields are read.
                    Boolean containsBoatPolar = 1 == buffer.get();

                    if ( containsBoatPolar )
                    {
                        JSONObject bp = new JSONObject();
                        dest.put("params",bp);

                        row2fix.add(new StringReaderInfo(bp,"boatPolarType"));
                        row2fix.add(new StringReaderInfo(bp,"predefinedPolarName"));
                        // Polar values are unsigned 16-bit values divided by 100, so a raw 850
                        // gives 8.5; 0xFFFF stores nothing.
                        readUint16(buffer, bp, "basicPolarUpwind", 100.0, null);
                        readUint16(buffer, bp, "basicPolar90Degrees", 100.0, null);
                        readUint16(buffer, bp, "basicPolarDownwind", 100.0, null);
                        readUint16(buffer, bp, "powerPolarUpwind", 100.0, null);
                        readUint16(buffer, bp, "powerPolar90Degrees", 100.0, null);
                        readUint16(buffer, bp, "powerPolarDownwind", 100.0, null);
                        readUint16(buffer, bp, "powerPolarNoWind", 100.0, null);
                        readBool(buffer, bp, "motoringEnabled", null);
                        readUint16(buffer, bp, "motoringSpeed", 100.0, null);
                        readUint16(buffer, bp, "motoringThreshold", 100.0, null);
                        readBool(buffer, bp, "currentsEnabled", null);
                        row2fix.add(new StringReaderInfo(bp,"oceanCurrentsSource"));
                        readUint16(buffer, bp, "twsScaling", 100.0, null);
                        readInt16(buffer, bp, "twdAdjustment", 100.0, null);

                        // A second flag byte: exactly 1 means comfort limits follow inside the
                        // polar block.
                        Boolean wantsComfortFilters = 1 == buffer.get();

                        if(wantsComfortFilters){
                            JSONObject cf = new JSONObject();
                            bp.put("comfort",cf);

                            readUint16(buffer, cf, "performanceupwind", 100.0, null);
                            readUint16(buffer, cf, "performancedownwind", 100.0, null);

                            // Version 6 adds wind and wave height limits to the comfort block.
                            if(rdver >= 6){
                                readUint16(buffer, cf, "maxGWSupwind", 100.0, null);
                                readUint16(buffer, cf, "maxGWSreaching", 100.0, null);
                                readUint16(buffer, cf, "maxGWSdownwind", 100.0, null);
                                readUint16(buffer, cf, "maxwaveheightupwind", 100.0, null);
                                readUint16(buffer, cf, "maxwaveheightreaching", 100.0, null);
                                readUint16(buffer, cf, "maxwaveheightdownwind", 100.0, null);
                            }
                        }

                        if(rdver >= 5){
                            row2fix.add(new StringReaderInfo(bp,"routingMode"));
                            row2fix.add(new StringReaderInfo(bp,"weatherSource"));
                            row2fix.add(new StringReaderInfo(bp,"label"));
                            row2fix.add(new StringReaderInfo(bp,"colour"));
                            row2fix.add(new StringReaderInfo(bp,"lineColour"));
                            // Divisor 1 keeps these as whole counts, stored as doubles.
                            readUint16(buffer, bp, "departureCount", 1, null);
                            readUint16(buffer, bp, "departureSpacing", 1, null);
                            readUint16(buffer, bp, "departureIndex", 1, null);
                        }

                        if(rdver >= 6){
                            readBool(buffer, bp, "wavePolarEnabled", null);
                        }

                        if(rdver >= 9){
                            readBool(buffer, bp, "showCurrents", null);
                            readBool(buffer, bp, "showWaveEffects", null);
                        }

                        if(rdver >= 10){
                            // Signed 64-bit start time. Long.MIN_VALUE is the missing marker and
                            // stores the default 0.0.
                            readInt64(buffer, bp, "startTime", 1.0, 0.0);
                        }

                        if(rdver >= 11){
                            readBool(buffer, bp, "showStwInWaves", null);
                        }
                    }
                }

                if(rdver >= 7){
                    // the message counts are read first; the messages themselves follow with the strings
                    readUint16(buffer, dest, "nWarningMessages",1, 0.0);
                    readUint16(buffer, dest, "nSuppressedWarnings",1, 0.0);

                    int nm = dest.optInt("nWarningMessages",0);
                    int ns = dest.optInt("nSuppressedWarnings",0);
                    dest.remove("nWarningMessages");
                    dest.remove("nSuppressedWarnings");

                    row2fix.add(new StringReaderInfo(dest,"errorMessage"));

                    // The count is parked as element 0; the string pass removes it and appends
                    // that many strings.
                    JSONArray wm = new JSONArray();
                    wm.put(nm);
                    row2fix.add(new StringReaderInfo(dest,"warningMessages",wm));

                    JSONArray sw = new JSONArray();
                    sw.put(ns);
                    row2fix.add(new StringReaderInfo(dest,"suppressedWarnings",sw));
                }

                // Samples are appended to the route as they are read.
                JSONArray samplesArray = new JSONArray();
                dest.put("samples", samplesArray);
                // Each sample is a fixed run of fields whose set grows with the version. The reads
                // must follow the payload byte for byte, or every later field shifts.
                for (int i = 0; i < nentries; i++) {
                    JSONObject samp = new JSONObject();

                    // Version 4 and later send the sample time as signed 64-bit; older versions
                    // send it as unsigned 32-bit.
                    if (rdver >= 4) {
                        readInt64(buffer, samp, "t", 1, null);
                    } else {
                        readUint32(buffer, samp, "t", 1, null);
                    }

                    JSONObject pos = new JSONObject();
                    samp.put("p", pos);

                    // Signed 32-bit values divided by 1,000,000: a raw 51500000 gives 51.5 and a
                    // raw -1234567 gives -1.234567.
                    readInt32(buffer, pos, "lat", 1000000.0, null);
                    readInt32(buffer, pos, "lon", 1000000.0, null);

                    // For bsp, bearing, tws and twd a missing raw 0xFFFF stores 0.0, while the
                    // fields that follow store nothing when missing.
                    readUint16(buffer, samp, "bsp", 54, 0.0);
                    readUint16(buffer, samp, "bearing", 100.0, 0.0);
                    readUint16(buffer, samp, "tws", 194.4012441679627, 0.0);
                    readUint16(buffer, samp, "twd", 100.0, 0.0);
                    readUint16(buffer, samp, "cs", 194.4012441679627, null);
                    readUint16(buffer, samp, "cd", 100.0, null);
                    readUint16(buffer, samp, "wd", 100.0, null);
                    readUint16(buffer, samp, "wh", 100.0, null);
                    readUint16(buffer, samp, "wp", 10.0, null);

                    try {
                        // Derived angle is twd minus bearing, wrapped into -180..180 and rounded
                        // to 2 places. For example, twd 10 and bearing 350 give a raw -340, which
                        // ends as 20.
                        double twa = MathHelper.remainder(samp.getDouble("twd") - samp.getDouble("bearing"), 360.0);
                        if (twa > 180.0) twa -= 360.0;
                        if (twa < -180.0) twa += 360.0;
                        samp.put("twa", MathHelper.roundToPlaces(twa, 2));
                    } catch (Exception e) {
                        String msg = "saveWeatherRouting3Plus -- problem calculating sample 'twa': ";
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, e);
                    }

                    // From version 4 a twa field is also sent and overwrites the derived value. If
                    // it holds the missing marker -32768, nothing is stored and the derived value
                    // stays.
                    if (rdver >= 4) {
                        readBool(buffer, samp, "motoring", null);
                        readUint8(buffer, samp, "percentdaylight", 1.0, null);
                        readInt16(buffer, samp, "twa", 100.0, null);

                        readUint16(buffer, samp, "sog", 100.0, null);
                        readUint16(buffer, samp, "cog", 100.0, null);
                        readUint16(buffer, samp, "gwd", 100.0, null);
                        readUint16(buffer, samp, "gws", 100.0, null);
                        readUint16(buffer, samp, "press", 100.0, null);
                        readUint16(buffer, samp, "temp", 100.0, null);
                        readUint16(buffer, samp, "rain", 1000.0, null);
                        readUint16(buffer, samp, "cape", 10.0, null);
                        readUint16(buffer, samp, "gust", 100.0, null);
                        readUint16(buffer, samp, "maghdg", 100.0, null);
                        readUint16(buffer, samp, "stw", 100.0, null);
                        readInt16(buffer, samp, "awa", 100.0, null);
                        readUint16(buffer, samp, "aws", 100.0, null);
                    }

                    // Depth arrives as a string, so one entry per sample is queued for the string
                    // block.
                    if (rdver >= 7)
                        row2fix.add(new StringReaderInfo(samp,"depth"));

                    if (rdver >= 8){
                        readInt16(buffer,samp,"roll",100.0, null);
                        readUint16(buffer,samp,"vertacc",100.0, null);
                        readUint16(buffer,samp,"slaminc",100.0, null);
                    }

                    if (rdver >= 11){
                        readUint16(buffer, samp, "shww", 100.0, null);
                        readUint16(buffer, samp, "mdww", 100.0, null);
                        readUint16(buffer, samp, "mpww", 10.0, null);
                        readUint16(buffer, samp, "swh1", 100.0, null);
                        readUint16(buffer, samp, "mwd1", 100.0, null);
                        readUint16(buffer, samp, "mwp1", 10.0, null);
                        readUint16(buffer, samp, "swh2", 100.0, null);
                        readUint16(buffer, samp, "mwd2", 100.0, null);
                        readUint16(buffer, samp, "mwp2", 10.0, null);
                        readUint16(buffer, samp, "swh3", 100.0, null);
                        readUint16(buffer, samp, "mwd3", 100.0, null);
                        readUint16(buffer, samp, "mwp3", 10.0, null);
                        readUint16(buffer, samp, "stwinwaves",100.0, null);
                        // Unsigned 32-bit fields go through storeUnsignedValue, which masks the
                        // value back to 32 bits, so a raw int of -2 counts as 4294967294 before
                        // division.
                        readUint32(buffer, samp, "ete", 1, null);
                        readUint32(buffer, samp, "log", 100.0, null);
                        readUint32(buffer, samp, "dog", 100.0, null);
                        readBool(buffer,samp,"windval", null);

                        readUint8(buffer, samp, "percentmotoring", 1.0, null);
                    }

                    samplesArray.put(samp);

                }

                // Only the last sample gets 'd', the route length times 1.852 rounded to 4 places,
                // so 100.0 gives 185.2. A route without samples gets none.
                if (nentries > 0) {
                    // Convert nautical miles to kilometres for the last sample
                    final double decNm = dest.optDouble("nauticalMiles", 0.0);
                    final double nm2km = 1.852;

                    samplesArray.getJSONObject(nentries-1).put("d", MathHelper.roundToPlaces(decNm * nm2km, DP_4));
                }

                // parse "corridor"
                if (rdver >= 4) {
                    try {
                        JSONArray corridor = new JSONArray();
                        dest.put("corridor", corridor);

                        int nmlist;
                        int len;

                        // Corridor layout: a 16-bit count of point lists (0xFFFF read as 0), then
                        // for each list a 16-bit point count followed by signed 32-bit lat and lon
                        // pairs divided by 1,000,000.
                        nmlist = readUint16OrDefault(buffer, 0);

                        for (int ml = 0; ml < nmlist; ml++) {

                            JSONArray jlist = new JSONArray();

                            len = readUint16OrDefault(buffer, 0);

                            for (int idx2 = 0; idx2 < len; idx2++) {

                                JSONObject cl = new JSONObject();

                                readInt32(buffer, cl, "lat", 1000000, null);
                                readInt32(buffer, cl, "lon", 1000000, null);

                                jlist.put( cl );
                            }

                            corridor.put(jlist);
                        }
                    } catch (Exception e) {
                        String msg = "saveWeatherRouting3Plus -- problem constructing 'corridor' structure: ";
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, e);
                    }
                }
            }


            // The size is taken before the loop because each pass removes the head of the queue,
            // so strings are consumed in the same order their fields were queued.
            final int numToFix = row2fix.size();
            for(int ii = 0; ii < numToFix; ii++){

                StringReaderInfo info = (StringReaderInfo) row2fix.remove(0);
                JSONArray list = info._list;
                JSONObject robj = info._r;
                String name = info._n;

                if (null != list) {
                    // For a list entry, element 0 holds the count, so [3] reads three strings.
                    // Null strings are skipped, so the list can end up shorter than the count.
                    final int len = list.optInt(0, 0);

                    list.remove(0);

                    for (int rr = 0; rr < len; ++rr) {
                        final String val = readStringValue(buffer, null, null);
                        if (null != val) {
                            list.put(val);
                        }
                    }

                    robj.put(name, list);
                } else {
                    String defval = info._dv;
                    // readStringValue already writes val, or removes the key when val is null. The
                    // put below then applies the default, so 'src' with default '' is stored as ''
                    // when the payload string is null.
                    String val = readStringValue(buffer, robj, name);

                    // With no default, val is stored as it is; a real default replaces only a null
                    // val.
                    if (val != null || StringReaderInfo.NO_DEFAULT.equals(defval))
                        defval = val;

                    robj.put(name, defval);
                }
            }


            // The result's zone comes from the Routing_Timezone setting, with the app time zone as
            // fallback.
            String curTimeZone = SettingsManager.getTimeZone();

            String summerLable;
            try {
                summerLable = SettingsManager.getSettingAsString("Routing_Timezone");
            } catch (Exception e) {
                String keyPrefix = "saveWeatherRouting3Plus -- problem reading key: ";
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, keyPrefix + "Routing_Timezone", e);
                // If the setting cannot be read, the app zone name is used.
                summerLable = curTimeZone;
            }

            DateTimeZone tz = null;
            try {
                // An unknown ID throws IllegalArgumentException, and the app zone is used instead.
                tz = DateTimeZone.forID(summerLable);
            } catch (IllegalArgumentException ex) {
                StringBuilder tzSb = new StringBuilder(prefix);
                tzSb.append("timezone id ('");
                tzSb.append(summerLable);
                tzSb.append("') is not recognized. Using default id instead: ('");
                tzSb.append(curTimeZone);
                tzSb.append("')");

                CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, tzSb.toString(), ex);

                tz = DateTimeZone.forID(curTimeZone);
            }

            // The offset is taken at the current instant, not at the route times, and truncated to
            // whole hours: +5:30 (19800000 ms) stores 5.
            final long utcOffsetInMillis = (long) tz.getOffset(DateTime.now().getMillis());
            final long utcOffsetInHours = TimeUnit.MILLISECONDS.toHours(utcOffsetInMillis);

            // Replaces the header utcOffset and the timezone string decoded above.
            row.put("utcOffset", utcOffsetInHours);
            row.put("timezone",tz.getID());

            // The mode comes from the request prefs, not from the payload, and it selects the
            // result key, such as 'TripPlanningResult'.
            currentPage = routingModeOf(rp);           // the target page for the requested routing mode
            String currentKey = currentPage + "Result";    // get a key to save the result under

            // A failure in the recent-route bookkeeping is logged but does not stop the current
            // result from being saved.
            try {
                saveRecentRoute(row, currentPage, dserverts);
            } catch (Exception e) {
                String msg = "saveWeatherRouting3Plus -- problem saving recent route: ";
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, e);
            }

            OffshoreDataManager.getInstance2();

            // Saved under the mode's current key with the server timestamp. saveRecentRoute has
            // also saved the same object under its dated key.
            DataManager.addDataWithNotifier(currentKey, row, dserverts, "download");

            CLogger.logAtPriority(TAG, Log.DEBUG,"saveWeatherRouting3Plus -- Router result saved to key: "
                    + currentKey)
            ;

            SettingsManager.addSettingNative("Routing_MessagesShown", Boolean.FALSE,
                    prefix);

            OffshoreSettingsManager.updateRoutingParamsTimestamp();

            // Saves the mode as the current page, marked as a native request.
            SettingsManager.saveCurrentPage(currentPage, RequestSource.NATIVE);

            // change to appropriate page to view the results
            StringBuilder debugSb = new StringBuilder();
            debugSb.append("saveWeatherRouting3Plus -- changing page to: ");
            debugSb.append(currentPage);
            CLogger.unconditionalInfo(TAG, debugSb.toString());

            rv = true;
        } catch (Exception ex) {
            // A generic message for any decoding failure; the exception detail goes only to the
            // log.
            setLastError("Problem processing WR response.");

            StringBuilder msg2Sb = new StringBuilder();
            msg2Sb.append("saveWeatherRouting3Plus -- ");
            msg2Sb.append("Problem processing WR response.");
            msg2Sb.append(": ");
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg2Sb.toString(), ex);
        }

        CLogger.logAtPriority(TAG, Log.INFO, "saveWeatherRouting3Plus -- success: " + rv);
        return rv;
    }


    /**
     * Entry point for decoding a final routing reply. Null or empty data is rejected with 'no data
     * to save!' as the last error. Otherwise the last error is cleared and the decoder's result is
     * returned, so a false return always leaves a message for getLastError.
     */
    public static boolean saveWeatherRouting(byte[] data, long tstamp, JSONObject rp) {
        boolean rv = false;
        final String prefix = TAG + ".saveWeatherRouting -- ";

        try {
            if ((null == data) || (0 == data.length)) {
                throw new IllegalArgumentException(prefix + "data cannot be null/empty!");
            }

            // Cleared before each decode so processResponse never reports an error left from an
            // earlier reply.
            setLastError(null);
            rv = saveWeatherRouting3Plus(data, tstamp, rp);
        }  catch (IllegalArgumentException e) {
            setLastError("no data to save!");
            CLogger.logAtPriority(TAG, Log.ERROR, prefix + "no data to save!");
        } catch (Exception e) {
            setLastError("unexpected error processing response");
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "unexpected error processing response ; problem: ", e);
        }

        return rv;
    }


    /**
     * The only place that writes lastError.
     */
    private static void setLastError(String errInfo) {
        lastError = errInfo;
    }

    /**
     * Signals the polling of the result from Weather Routing.
     */
    private void signalRoutingPolling(int dowid) {
        // Ids of 0 or below are skipped. Otherwise a POLLING row update for the download with that
        // id is posted on the event bus.
        if ( dowid <= 0 ) {
            return;
        }

        // signal row in downloads associated with WR download being polled
        BusHelper.post(new UpdateDownloadWebRow("signalWRPolling", dowid,
                          WebRowState.POLLING,
                          "Now polling router for result",
                          DownloadError.NO_ERROR.code));
    }

    /**
     * Writes a number into targ and reports whether anything was written. A null value removes the
     * key, as org.json does for null, and returns true. NaN writes nothing and returns false. Any
     * other value is stored, rounded to dps places unless dps is -1. The read helpers pass NaN as
     * their default so that a missing raw value stores nothing.
     */
    public static boolean storeDouble(JSONObject targ, final String name, final Double nvdbl, int dps) {
        try {
            if (null == nvdbl) {
                targ.put(name, null);
                return true;
            }

            if (!nvdbl.isNaN()) {
                final double dblval = nvdbl.doubleValue();

                targ.put(name, -1 != dps ? MathHelper.roundToPlaces(dblval, dps) : dblval);
                return true;
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "storeDouble -- problem: ", e);
        }

        return false;
    }

    /**
     * Scales a signed raw value and treats the most negative value of an sb-bit field as missing:
     * -128 for 8 bits, -32768 for 16, up to Long.MIN_VALUE for 64. A missing value stores dbl
     * instead, and a null or NaN dbl stores nothing. Otherwise a raw 1234 with divisor 100 stores
     * 12.34.
     */
    public static boolean storeSignedValue(JSONObject robj, final String jkey,
                                           final int sb, final long val2store,
                                           final double divisor, Double dbl, int dps) {
        if (null == dbl)
            dbl = Double.NaN;

        // the most negative value marks a missing value
        if (val2store == (-(1l << (sb-1))))
            return storeDouble(robj,jkey,dbl,dps);

        final double finalval = val2store / divisor;

        return storeDouble(robj,jkey,finalval,dps);
    }

    /**
     * Masks the raw value to its low 32 bits so a sign-extended int reads as unsigned. The
     * all-ones value of the sb-bit field (255, 65535 or 4294967295) counts as missing and stores
     * dbl, where null or NaN means nothing. Otherwise a raw 65534 with divisor 100 stores 655.34.
     */
    public static boolean storeUnsignedValue(JSONObject robj, final String jkey,
                                             final int sb, final long val2store,
                                             final double divisor, Double dbl, int dps) {
        final long cmpval = val2store & 0xFFFFFFFFl;

        if (null == dbl)
            dbl = Double.NaN;

        // the all-ones value marks a missing value
        if (cmpval == (((1L << sb) - 1) & 0xFFFFFFFFl))
            return storeDouble(robj,jkey,dbl,dps);

        final double finalval = cmpval / divisor;

        return storeDouble(robj,jkey,finalval,dps);
    }

    /**
     * Adds the boat polar prefs to the target object.
     *
     * @param targ JSONObject that will be updated with boat polar prefs
     */
    private void addBoatPolarPrefs(final JSONObject targ) {

        final String prefix = TAG + ".addWRBoatPolarPrefs -- ";

        // add boat polar prefs
        String prefKey = null;
        // Each key is read in its own try, so an unreadable setting loses only its own entry. Text
        // prefs are stored as read, and numeric ones default to 0.0.
        try {
            prefKey = "Routing_BoatPolarType";
            targ.put("bt", SettingsManager.getSettingAsString(prefKey));
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
        }

        try {
            prefKey = "Routing_BoatPolarName";
            targ.put("bn", SettingsManager.getSettingAsString(prefKey));
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
        }

        try {
            prefKey = "Routing_BasicPolarUpwind";
            targ.put("bbu", SettingsManager.getSettingAsDoubleOrDefault(prefKey, 0.0));
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
        }

        try {
            prefKey = "Routing_BasicPolar90Degrees";
            targ.put("bb90", SettingsManager.getSettingAsDoubleOrDefault(prefKey, 0.0));
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
        }

        try {
            prefKey = "Routing_BasicPolarDownwind";
            targ.put("bbd", SettingsManager.getSettingAsDoubleOrDefault(prefKey,0.0));
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
        }

        try {
            prefKey = "Routing_PowerPolarUpwind";
            targ.put("bpu", SettingsManager.getSettingAsDoubleOrDefault(prefKey, 0.0));
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
        }

        try {
            prefKey = "Routing_PowerPolar90Degrees";
            targ.put("bp90", SettingsManager.getSettingAsDoubleOrDefault(prefKey, 0.0));
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
        }

        try {
            prefKey = "Routing_PowerPolarDownwind";
            targ.put("bpd", SettingsManager.getSettingAsDoubleOrDefault(prefKey, 0.0));
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
        }

        try {
            prefKey = "Routing_PowerPolarNoWind";
            targ.put("bpn", SettingsManager.getSettingAsDoubleOrDefault(prefKey, 0.0));
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
        }
    }


    /**
     * Read by processResponse right after saveWeatherRouting returns.
     */
    private static String getLastError() {
        return lastError;
    }

    /**
     * True only for the exact type 'WeatherRouting'; null gives false.
     */
    public static boolean isWeatherRouting(String typestr) {
        return WEATHERROUTING.equals(typestr);
    }

    /**
     * Plain lexical comparison. It orders the dated route keys by time because their suffix has a
     * fixed width.
     */
    private static int compareRouteKeys(String us, String them) {
        return us.compareTo(them);
    }

    /**
     * Reads one byte. 0xFF means missing and stores dflt, or nothing when dflt is null; 0 stores
     * false, and any other value stores true.
     */
    public static void readBool(ByteBuffer buffer, JSONObject robj, String jkey, Boolean dflt) {
        boolean jval = false;
        int bval = buffer.get() & UINT8_MASK;

        if (UINT8_MASK != bval) {
            jval = 0 != bval;

            try {
                robj.put(jkey, jval);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "readBool -- problem #1: ", e);
            }
        } else if (null != dflt) {

            try {
                robj.put(jkey, dflt.booleanValue());
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "readBool -- problem #2: ", ex);
            }
        }
    }

    /**
     * Reads a signed little-endian 16-bit value and stores it unrounded; -32768 is the missing
     * marker handled by storeSignedValue. A failed store, which includes every missing value
     * without a default, is logged only at verbose level.
     */
    public static void readInt16(ByteBuffer buffer, JSONObject robj, String jkey, double divisor, Double dblDft) {
        dblDft = null != dblDft ? dblDft :Double.NaN;

        long rv = buffer.getShort();
        if ( (rv < MIN_SIGNED_SHORT) || (rv > MAX_SIGNED_SHORT)) {
            CLogger.logAtPriority(TAG, Log.ERROR,"readInt16 -- Warning: value out of range!");

            rv = MIN_SIGNED_SHORT;
        }

        if (!storeSignedValue(robj,jkey,16,rv,divisor,dblDft,NO_ROUNDING)) {
            CLogger.logAtPriority(TAG, warningLogLevel(), "readInt16 -- failed to 'store' value with name: " + jkey);
        }
    }

    /**
     * Log level for the routine 'failed to store' messages, which occur for every missing optional
     * field.
     */
    private static int warningLogLevel() {
        return Log.VERBOSE;
    }

    /**
     * Signed 32-bit counterpart of readInt16; the missing marker is -2147483648.
     */
    public static void readInt32(ByteBuffer buffer, JSONObject robj, String jkey, double divisor, Double dblDft) {
        dblDft = null != dblDft ? dblDft : Double.NaN;

        if (!storeSignedValue(robj,jkey,32,buffer.getInt(),divisor,dblDft,NO_ROUNDING)) {
            CLogger.logAtPriority(TAG, warningLogLevel(), "readInt32 -- failed to 'store' value with name: " + jkey);
        }
    }

    /**
     * Signed 64-bit counterpart of readInt16; the missing marker is Long.MIN_VALUE.
     */
    public static void readInt64(ByteBuffer buffer, JSONObject robj, String jkey, double divisor, Double dblDft) {
        dblDft = null != dblDft ? dblDft : Double.NaN;

        long rv = buffer.getLong();

        if (!storeSignedValue(robj,jkey,64,rv,divisor,dblDft,NO_ROUNDING)) {
            CLogger.logAtPriority(TAG, warningLogLevel(), "readInt64 -- failed to 'store' value with name: " + jkey);
        }
    }

    /**
     * Signed 8-bit counterpart of readInt16; the missing marker is -128.
     */
    public static void readInt8(ByteBuffer buffer, JSONObject robj, String jkey, double divisor, Double dblDft) {
        dblDft = null != dblDft ? dblDft : Double.NaN;
        byte cVal = buffer.get();

        if (!storeSignedValue(robj,jkey,8,cVal,divisor,dblDft,NO_ROUNDING)) {
            CLogger.logAtPriority(TAG, warningLogLevel(), "readInt8 -- failed to 'store' value with name: " + jkey);
        }
    }


    /**
     * Reads an unsigned 16-bit length followed by that many bytes, decoded with the platform
     * default charset. A length of 0xFFFF means null: the key is removed and null is returned. A
     * length of 0 gives an empty string. Without robj or jkey the value is only returned, which is
     * how list strings are read.
     */
    public static String readStringValue(ByteBuffer buffer, JSONObject robj, String jkey) {
        final boolean shouldStore = null != robj && !TextUtils.isEmpty(jkey);

        int strLen = 0xffff & buffer.getShort();
        String jsval = null;

        // Null strings are represented by a length field containing 0xffff, and no content.
        // Empty strings are represented by a length field containing 0, and no content.
        if (SAMPLE_PLACEHOLDER_VALUE == strLen) {
            if (shouldStore) {
                robj.remove(jkey);
            }
            return null;
        }

        try {
            if (0 <= strLen) {
                byte[] jstr = new byte[strLen];
                buffer.get(jstr,0,jstr.length);
                jsval = new String(jstr);
            }

            if (shouldStore)
                robj.put(jkey, jsval);
        } catch (Exception e) {
            final StringBuilder sb = new StringBuilder();
            sb.append("readStringValue -- failed to 'read' string value with name: ");
            sb.append(jkey);

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, sb.toString(), e);
        }

        return jsval;
    }


    /**
     * Reads an unsigned 16-bit count and returns dflt when it is 0xFFFF.
     */
    private static int readUint16OrDefault(ByteBuffer buffer, int dflt) {
        final int num = UINT16_MASK & buffer.getShort();

        return SAMPLE_PLACEHOLDER_VALUE == num ? dflt : num;
    }


    /**
     * Reads the 32-bit sample count of a route and returns it as an int.
     */
    private static int readSampleCount(ByteBuffer buffer) {
        final int num = UINT32_MASK & buffer.getInt();

        return (int) num;
    }

    /**
     * Unsigned 16-bit reader: a raw 0xFFFF is missing, and a raw 4660 with divisor 100 stores
     * 46.6.
     */
    public static void readUint16(ByteBuffer buffer, JSONObject robj, String jkey, double divisor, Double dblDft ) {
        dblDft = null != dblDft ? dblDft :Double.NaN;

        if (!storeUnsignedValue(robj,jkey,16,UINT16_MASK & buffer.getShort(),divisor,dblDft,NO_ROUNDING)) {
            CLogger.logAtPriority(TAG, warningLogLevel(), "readUint16 -- failed to 'store' value with name: " + jkey);
        }
    }

    /**
     * Unsigned 32-bit reader. The sign extension from getInt is undone by the mask in
     * storeUnsignedValue.
     */
    public static void readUint32(ByteBuffer buffer, JSONObject robj, String jkey, double divisor, Double dblDft) {
        dblDft = null != dblDft ? dblDft : Double.NaN;

        long rv = UINT32_MASK & buffer.getInt();

        if (!storeUnsignedValue(robj,jkey,32,rv,divisor,dblDft,NO_ROUNDING)) {
            CLogger.logAtPriority(TAG, warningLogLevel(), "readUint32 -- failed to 'store' value with name: " + jkey);
        }
    }

    /**
     * Unsigned 8-bit reader; 255 is the missing marker.
     */
    public static void readUint8(ByteBuffer buffer, JSONObject robj, String jkey, double divisor, Double dblDft) {
        dblDft = null != dblDft ? dblDft : Double.NaN;

        int num = buffer.get() & UINT8_MASK;

        if (!storeUnsignedValue(robj,jkey,8,num,divisor,dblDft,NO_ROUNDING)) {
            CLogger.logAtPriority(TAG, warningLogLevel(), "readUint8 -- failed to 'store' value with name: " + jkey);
        }
    }

    /**
     * For routing items only, writes null into the url, the completion flag and the resume token
     * 'r', the three entries that the two-step exchange builds up. Other item types are left
     * untouched.
     */
    public static void resetDownloadInfo(final JsonWrapper targ) {
        final String prefix = TAG + ".resetWRDownloadInfo -- ";
        String type = DownloadItemJson.getType(targ);

        if (DTWeatherRouting.isWeatherRouting(type)) {
            try {
                targ.put("url", null);
                targ.put(ROUTE_REQUEST_COMPLETED, null);
                targ.put("r", null);
            } catch (JSONException e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem: ", e);
            }
        }

    }


    /**
     * Sets the item's 'url' for the next step of the routing exchange and applies the item to the
     * task. Before the first reply is stored, the query carries every non-empty routing pref plus
     * the waypoints as 'w'; afterwards it carries only 'v' and the resume token 'r'. Non-routing
     * items are ignored, and failures are logged rather than thrown.
     */
    @Override
    public void configureRequest(JsonWrapper targ, DownloadTask task) {

        final String prefix = TAG + ".createDownloadRequest -- ";
        String type = DownloadItemJson.getType(targ);

        if (isWeatherRouting(type)) {

            try {
                // characters allowed to stay unencoded in the URI
                String allowedChars = OffshorePaths.getAllowedUriChars();

                // check to see if we've already made the first request...
                if ( targ.has(ROUTE_REQUEST_COMPLETED)) {
                    try {
                        String route = targ.getString("r");
                        // Only the token is encoded, keeping the characters from
                        // getAllowedUriChars, which gives /offshore/route?v=<n>&r=<encoded token>.
                        // The 'v' here is the same constant that toJsonArray sends as 'ofv'.
                        String uri_arg = String.format(Locale.US, "v=%s&r=%s", OffshoreConstants.maxPendingDownloads, Uri.encode(route, allowedChars));
                        String uri = String.format(Locale.US, "/offshore/route?%s", uri_arg);
                        targ.put("url", uri);
                    } catch (Exception e1) {
                        CLogger.unconditionalInfoWithThrowable(TAG, prefix +
                                "problem encoding second 'url': ", e1);

                        return ;
                    }
                } else {
                    // this is the first request for the route; the prefs are passed via the URI
                    JSONObject jrp = targ.optJSONObject("routingPrefs");
                    if (null == jrp)
                        throw new IllegalStateException("problem with 'routingPrefs'");

                    // add the waypoints
                    jrp.put("w", targ.getJSONArray("waypoints"));

                    StringBuilder sb  = new StringBuilder();

                    final JSONArray names = jrp.names();
                    final int length = null == names? 0 : names.length();

                    // Each non-empty pref becomes '&key=value', with arrays written as JSON text
                    // by optString. Key order follows names() and is not fixed. For example, v 7
                    // and tc 1 yield '&v=7&tc=1'.
                    for (int index = 0; index < length; ++index) {

                        String key = (String)names.get(index);
                        String val = jrp.optString(key);

                        if ( !TextUtils.isEmpty( val ) ) {
                            sb.append(String.format(Locale.US, "&%s=%s", key, val));
                            if ("t".equals(key)) {
                                String logMsg = prefix + "routing request, not for `now` but for time 't':" + val;
                                CLogger.logAtPriority(TAG, Log.VERBOSE, logMsg);
                            }
                        }
                    }

                    try {
                        // The whole query, including the leading '&' and the separators, is
                        // encoded in one pass; getAllowedUriChars decides which characters stay
                        // literal.
                        String aruri_arg = Uri.encode(sb.toString(), allowedChars);
                        String aruri = String.format(Locale.US, "/offshore/route?%s", aruri_arg);
                        targ.put("url", aruri);
                    } catch (Exception e1) {
                        CLogger.unconditionalInfoWithThrowable(TAG, prefix +
                                "problem encoding first 'url': ", e1);

                        return ;
                    }
                }


                UrlBuilder.applyToDownload(targ.getJson(), task);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem: ", e);
            }
        }
    }


    /**
     * Handles the two replies of the routing exchange. The first reply's body, decoded as UTF-8,
     * is stored as the resume token 'r', the completion flag is set, and shouldResume asks for the
     * next request. The second reply is decoded by saveWeatherRouting with the item's
     * routingPrefs, and the last error becomes the message. Other item types get the result as
     * constructed.
     */
    @Override
    public ProcessResult processResponse(final JsonWrapper targ, final byte[] data, long dserverts) {

        final String prefix = TAG + ".handleDownloadResult -- ";
        ProcessResult rv = new ProcessResult(null, false, false);

        String type = DownloadItemJson.getType(targ);
        boolean isRouteRequest = isWeatherRouting(type);
        try {
            if (isRouteRequest && !targ.has(ROUTE_REQUEST_COMPLETED)) {
                // the response to the initial request holds the routing state used to resume the transaction

                // save the resume data
                String r = new String(data, "UTF-8");

                // Kept on the item so that the next configureRequest can build the resume URL from
                // it.
                targ.put("r", r);
                targ.put(ROUTE_REQUEST_COMPLETED, true);

                rv.shouldResume = true;
            } else if (isRouteRequest) {
                // this is the final response
                rv.saved = saveWeatherRouting( data, dserverts, targ.getJSONObject("routingPrefs") );
                // Read right after the save, so it reflects this reply; saveWeatherRouting cleared
                // it first.
                rv.errorMessage = getLastError();
            }
        } catch (Exception e) {
            // Replaces any message with a generic one; the detail goes only to the log.
            rv.errorMessage = "An unknown problem occurred";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem: ", e);
        }


        return rv;
    }


    /**
     * Builds the single download item for a routing request. It returns an empty array when
     * routing is disabled, and null when the waypoints, the current mode or the item fields cannot
     * be built. The item carries its type, an estimated size also saved to
     * Download_WeatherRoutingSize, compact waypoints and routingPrefs. Setting problems are
     * reported as a 'parameterError' text on the item rather than by dropping it.
     */
    @Override
    public JSONArray toJsonArray(List<String> rid_list) {

        final String prefix = TAG + ".generateList -- ";
        JSONArray rv = new JSONArray();

        // When routing is disabled, the size setting is reset to 0 and an empty array is returned.
        final boolean isEnabled = BaseDownloader.isWeatherRoutingEnabled();
        if (!isEnabled) {
            SettingsManager.addSettingNative("Download_WeatherRoutingSize", 0, prefix + "size");
            return rv;
        }

        try {
            JSONObject rp = null;
            String prefKey = null;
            JSONArray compactWaypoints = new JSONArray();
            JSONArray waypoints;

            waypoints = DataManager.getDataAsJSONArray(WAYPOINTS);
            final int wLen = null != waypoints ? waypoints.length() : 0;
            // Each waypoint becomes [lat, lon, type], with type defaulting to 0 when absent. A
            // single bad waypoint aborts the whole build by returning null.
            for (int index = 0; index < wLen; ++index) {
                try {
                    JSONObject obj = waypoints.getJSONObject(index);
                    final double lat = obj.getDouble("lat");
                    final double lon = obj.getDouble("lon");
                    final Object type = obj.has("type") ? obj.get("type") : 0;

                    JSONArray wparray = new JSONArray();
                    wparray.put(lat);
                    wparray.put(lon);
                    wparray.put(type);

                    // The array is copied by re-parsing its JSON text before it is added.
                    compactWaypoints.put(new JSONArray(wparray.toString()));
                } catch (Exception e1) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting compact waypoints", e1);
                    return null;
                }
            }

            // add common info
            String currentWRTypeKey;
            // Without the current mode the item cannot be described, so the whole build returns
            // null.
            try {
                currentWRTypeKey = SettingsManager.getSettingAsString("Routing_CurrentMode");
            } catch (Exception e1) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix
                        +"problem getting key: Routing_CurrentMode. Skipping!", e1);
                return null;
            }

            String filename = "";
            String filelabel = "";
            long filesize = 0;
            // Modes 'routing', 'planning' and 'forecast' choose the label, file name and estimated
            // size; any other value leaves empty names and size 0.
            if ("routing".equals(currentWRTypeKey)) {
                filelabel = "Weather Routing";
                filename = "WeatherRoute.bz2";
                filesize = 25600L;
            }

            if ("planning".equals(currentWRTypeKey)) {
                filelabel = "Departure Planning";
                filename = "DeparturePlan.bz2";
                filesize = 35840L;
            }

            if ("forecast".equals(currentWRTypeKey)) {
                filelabel = "Destination Forecast Only";
                filename = "DestinationForecast.bz2";
                filesize = 15360L;
            }

            SettingsManager.addSettingNative("Download_WeatherRoutingSize", filesize, prefix);

            JSONObject routeItem = new JSONObject();
            try {
                routeItem.put("type", "WeatherRouting");
                routeItem.put("filesize", filesize);
                routeItem.put("filename", filename);
                routeItem.put("filelabel", filelabel);
                routeItem.put("waypoints",compactWaypoints);
            } catch (Exception e1) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem constructing 'routeItem': ", e1);
                return null;
            }

            if (isEnabled) {
                // construct the routing prefs that are sent to the server via the URI
                int dserver_routing_prefs_version = OffshoreConstants.maxRetries;
                final int dtwr_routing_prefs_version = OffshoreConstants.maxPendingDownloads;
                rp = new JSONObject();
                rp.put("v", dserver_routing_prefs_version);
                rp.put("ofv", dtwr_routing_prefs_version);

                long startTimeUnix = 0;
                // A start time already in the past is reset to now in the settings, and no 't' is
                // sent. A future start sends 't' as returned by getStartTimeUnix, and a start of
                // now sends nothing.
                if(RouteStartTime.isStartNotNow()){
                    // a start time that has already passed is switched back to Now
                    if(RouteStartTime.isStartInPast()){
                        String logMsg = prefix + "reset-to-now";
                        startTimeUnix = RouteStartTime.getCurrentTimeUnix();
                        SettingsManager.addSettingNative("Routing_StartNow", true, logMsg);
                        SettingsManager.addSettingNative("Routing_StartTimeUnix", startTimeUnix, logMsg);
                    } else {
                        // store time when other than now
                        startTimeUnix = RouteStartTime.getStartTimeUnix();
                        rp.put("t", startTimeUnix);
                    }
                }

                // get all the prefs
                double motoringSpeed = 0;
                double motoringThreshold = 0;

                // Motoring speed and threshold are sent as text such as '[6.0,1.5]'; an unreadable
                // setting stays 0.
                if (BaseDownloader.isMotoringEnabled()) {
                    prefKey = "Routing_MotoringBoatSpeed";
                    try {
                        motoringSpeed = SettingsManager.getSettingAsDouble(prefKey);
                    } catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
                    }
                    prefKey = "Routing_MotoringThreshold";
                    try {
                        motoringThreshold = SettingsManager.getSettingAsDouble(prefKey);
                    } catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
                    }

                    rp.put("m", "[" + motoringSpeed + "," + motoringThreshold + "]");
                }

                // 'tc' is 1 when currents are enabled, otherwise 0.
                rp.put("tc", BaseDownloader.isCurrentsEnabled() ? 1 : 0);

                if (dserver_routing_prefs_version >= DTWeatherRouting.prefsVersion6) {
                    prefKey = "Routing_OceanCurrentsSource";
                    try {
                        rp.put("ocs", SettingsManager.getSettingAsString(prefKey));
                    } catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
                    }
                }

                // Only for prefs version exactly 3. 'b' is sent only when the setting differs from
                // its registry default, or from 100 if that default is not numeric, so a setting
                // of 110 against a default of 100 sends b=110.
                if (dserver_routing_prefs_version == DTWeatherRouting.prefsVersion3) {
                    prefKey = "Routing_PolarSpeedAdjustment";
                    final Object sadjSetting = SettingsRegistry.getSettingDefault(prefKey, "number");
                    int sadjDefault = (int) Math.floor(sadjSetting instanceof Number ? (Double) sadjSetting : 100.0);
                    int sadj = sadjDefault;
                    try {
                        sadj = SettingsManager.getSettingAsInteger(prefKey);
                    } catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
                    }
                    if (sadjDefault != sadj) {
                        rp.put("b", sadj);
                    }
                }

                // Version 4 and later send upwind, downwind and night adjustments, each defaulting
                // to 100, and the advanced-adjustment flag 'aae'. The TWS scale and TWD offset
                // follow only when that flag is on.
                if (dserver_routing_prefs_version >= DTWeatherRouting.prefsVersion4) {
                    rp.put("bsu", SettingsManager.getSettingAsIntegerOrDefault("Routing_PolarSpeedAdjustmentUpwind", 100));
                    rp.put("bsd", SettingsManager.getSettingAsIntegerOrDefault("Routing_PolarSpeedAdjustmentDownwind", 100));
                    rp.put("bsn", SettingsManager.getSettingAsIntegerOrDefault("Routing_PolarSpeedAdjustmentNight", 100));

                    if (dserver_routing_prefs_version >= DTWeatherRouting.prefsVersion6) {
                        rp.put("wpe", BaseDownloader.isWavePolarEnabled());
                    }

                    boolean boatOurTWSAdvancedAdjustment = BaseDownloader.isAdvAdjustmentsEnabled();
                    rp.put("aae", boatOurTWSAdvancedAdjustment);
                    if (boatOurTWSAdvancedAdjustment) {

                        prefKey = "Routing_TWSScaleFactor";
                        int tws = 100;
                        try {
                            tws = SettingsManager.getSettingAsIntegerOrDefault(prefKey,100);
                        } catch (Exception e) {
                            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
                        }
                        rp.put("atws", tws);

                        prefKey = "Routing_TWDAdjustment";
                        int twdadj = 0;
                        try {
                            twdadj = SettingsManager.getSettingAsIntegerOrDefault(prefKey, 0);
                        } catch (Exception e) {
                            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
                        }
                        rp.put("atwd", twdadj);
                    }

                    // With version 6 or later the boat polar prefs are added. A boat type of
                    // 'none' puts a parameterError on the item, but the item is still returned.
                    if (dserver_routing_prefs_version >= DTWeatherRouting.prefsVersion6) {
                        addBoatPolarPrefs(rp);

                        final String boatType = rp.optString("bt");
                        if ("none".equals(boatType)) {
                            routeItem.put("parameterError", "To calculate a Weather Route or Departure Plan, you must select your boat type and polar. Go to the Offshore App menu (top left) > Download > Tap on Weather Routing Preferences > Tap on Boat Polar > Choose your 'Boat Type' > then try another download.");
                        }
                    }
                }

                // Planning sends the spacing 'd', which routingModeOf later reads as trip
                // planning. The spacing starts at 24, is replaced by the registry default and then
                // by the user setting, and each step is kept only if it succeeds.
                if ("planning".equals(currentWRTypeKey)) {
                    int interval = 24;

                    prefKey = "TripPlanning_Spacing";
                    try {
                        interval = (int) SettingsRegistry.getSettingDefault(prefKey, "number");
                    } catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting default for key: "
                                        + prefKey + "; using '" + interval + "'", e);
                    }
                    try {
                        interval = SettingsManager.getSettingAsInteger(prefKey);
                    } catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.WARN,
                                prefix + "problem getting key: TripPlanning_Spacing", e);
                    }

                    rp.put("d", interval);

                    prefKey = "Routing_ForecastModelType";
                    String forecastModel = null;
                    try {
                        forecastModel = SettingsManager.getSettingAsString(prefKey);
                    } catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: "
                                        + prefKey, e);
                    }
                    // The forecast model is sent only when it is not "evledor".
                    if (!"evledor".equals(forecastModel)) {
                        rp.put("f", forecastModel);
                    }

                    // Collects each model in DepartureModelSettings.allModels whose
                    // Routing_DepartureModel<name> setting is true.
                    JSONArray models = new JSONArray();
                    for (String nextModel : DepartureModelSettings.allModels) {
                        final String mkey = String.format(Locale.US, "Routing_DepartureModel%s", nextModel);

                        if (SettingsManager.getSettingAsBoolean(mkey)) {
                            models.put(nextModel);
                        }
                    }

                    final int siz = models.length();
                    boolean validModels = false;
                    if (0 < siz) {
                        validModels = true;
                    }

                    // Models are sent as 'dm' only when at least one is enabled and the
                    // count-error setting is false; otherwise the item carries a parameterError.
                    boolean modelError = SettingsManager.getSettingAsBoolean("Routing_ErrorDepartureModelCount");
                    if (!modelError && validModels) {
                        rp.put("dm", models);
                    } else {
                        routeItem.put("parameterError", "To calculate a Departure Plan, please select four models in the Departure Planning download settings.");
                    }
                } else if ("forecast".equals(currentWRTypeKey)) {
                    // Forecast mode sends dr=1, which routingModeOf reads as destination forecast.
                    rp.put("dr", 1);
                } else {
                    // Plain routing: the comfort flag decides whether comfort limits are sent. If
                    // the flag cannot be read, the 'optimise for' choice is compared with the
                    // comfort value from resources instead, and a null choice means no comfort.
                    boolean shouldOptimiseForComfort = false;
                    boolean comfortKeyMissing = false;
                    prefKey = "Routing_OptimiseForComfort";
                    try {
                        shouldOptimiseForComfort = SettingsManager.getSettingAsBoolean(prefKey);
                    } catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
                        comfortKeyMissing = true;
                    }

                    // without the comfort flag, fall back to the 'optimise for' choice
                    if (comfortKeyMissing) {
                        prefKey = "Routing_OptimiseFor";
                        String optimiseFor = null;
                        try {
                            optimiseFor = SettingsManager.getSettingAsString(prefKey);
                        } catch (Exception e) {
                            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey, e);
                        }

                        String comfort = OffshoreApp.getContext().getResources().getString(R.string.routing_optimisefor_comfort__value);
                        shouldOptimiseForComfort = optimiseFor != null && optimiseFor.equals(comfort);
                    }

                    if (shouldOptimiseForComfort) {

                        // Prefs version 3 or lower sends one 'c' text holding the wind and swell
                        // limits, such as '[25.0,3.0]' when only the fallbacks apply. Each limit
                        // tries the registry default first and then the user setting.
                        if (dserver_routing_prefs_version <= DTWeatherRouting.prefsVersion3) {
                            prefKey = "Routing_ComfortWindLimit";
                            double comfortWind;
                            try {
                                comfortWind = (Double) SettingsRegistry.getSettingDefault(prefKey, "number");
                            } catch (Exception e) {
                                CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting default for key: " + prefKey, e);
                                comfortWind = 25;
                            }
                            try {
                                comfortWind = SettingsManager.getSettingAsDouble(prefKey);
                            } catch (Exception e) {
                                CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: " + prefKey , e);
                            }

                            double comfortSwell;
                            try {
                                comfortSwell = (Double) SettingsRegistry.getSettingDefault("Routing_ComfortSwellLimit", "number");
                            } catch (Exception e) {
                                CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting default for key: Routing_ComfortSwellLimit", e);
                                comfortSwell = 3;
                            }
                            try {
                                comfortSwell = SettingsManager.getSettingAsDouble("Routing_ComfortSwellLimit");
                            } catch (Exception e) {
                                CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, prefix + "problem getting key: Routing_ComfortSwellLimit", e);
                            }


                            rp.put("c", "[" + comfortWind + "," + comfortSwell + "]");
                        }

                        // Version 4 and later send separate wind and swell limits for upwind,
                        // reaching and downwind, each 0.0 when unset.
                        if (dserver_routing_prefs_version >= DTWeatherRouting.prefsVersion4) {
                            rp.put("cwu", SettingsManager.getSettingAsDoubleOrDefault("Routing_ComfortWindLimitUpwind", 0.0));
                            rp.put("cwr", SettingsManager.getSettingAsDoubleOrDefault("Routing_ComfortWindLimitReaching", 0.0));
                            rp.put("cwd", SettingsManager.getSettingAsDoubleOrDefault("Routing_ComfortWindLimitDownwind", 0.0));

                            rp.put("csu", SettingsManager.getSettingAsDoubleOrDefault("Routing_ComfortSwellLimitUpwind", 0.0));
                            rp.put("csr", SettingsManager.getSettingAsDoubleOrDefault("Routing_ComfortSwellLimitReaching", 0.0));
                            rp.put("csd", SettingsManager.getSettingAsDoubleOrDefault("Routing_ComfortSwellLimitDownwind", 0.0));

                        }
                    }
                }

            }


            // Stored under routingPrefs, the key that configureRequest and processResponse read
            // from the item.
            routeItem.put("routingPrefs", rp);

            rv.put(routeItem);
        } catch (Exception e) {
            // Any other failure is logged, and the array is returned as built so far, which can be
            // empty.
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem: " + prefix, e);
        }

        return rv;
    }


    /**
     * Type keys this handler answers to: the short 'WR' used by result rows and the full mode
     * name.
     */
    @Override
    public List<String> getKeys() {
        return Arrays.asList("WR", WEATHERROUTING);
    }


    /**
     * Decodes a result row whose 'T' is 'WR', using its 'RP' prefs to choose the mode; the success
     * flag and the last error are not used here.
     */
    @Override
    public void writeData(final JSONObject dlrow, byte[] data, long dserverts) {
        final String prefix = TAG + ".handleEmailResult -- ";

        if ("WR".equals(dlrow.optString("T"))) {
            try {
                final JSONObject rp = dlrow.getJSONObject("RP");
                saveWeatherRouting(data, dserverts, rp);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem: ", e);
            }
        }
    }



    /**
     * For routing items, fetches the response code and resets the task, builds the next URL, then
     * shows the row, posts the polling signal and sets the task waiting, in that order.
     */
    @Override
    public void handleRequest(JsonWrapper targ, DownloadTask task) {
        String type = DownloadItemJson.getType(targ);

        boolean isRequestForUs = isWeatherRouting(type);

        if (isRequestForUs) {
            task.getResponseCode();
            task.resetState();
            configureRequest(targ, task);

            task.setVisible(true);
            // Ids of 0 or below are skipped by signalRoutingPolling.
            signalRoutingPolling(task.getId());
            task.setWaitingFor(true, 20);
        }
    }


    /**
     * Returns the readable mode name for a 'WR' row from its 'RP' prefs, or null for other rows or
     * on error.
     */
    @Override
    public String getStringFrom(final JSONObject fname) {
        final String prefix = TAG + ".nameOfEmailResult -- ";

        if ("WR".equals(fname.optString("T"))) {
            try {
                final JSONObject rp = fname.getJSONObject("RP");
                return routingModeName(rp);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem: ", e);
            }
        }

        return null;

    }

    /**
     * Delegates to UrlBuilder.getShorthandDownloadInfo.
     */
    @Override
    public JSONObject prepareJson(JSONObject preFuse) {
        return UrlBuilder.getShorthandDownloadInfo(preFuse);
    }


}
