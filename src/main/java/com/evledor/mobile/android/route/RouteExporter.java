/*
 * Turns a JSON route into GPX route text, writes it to a file and returns a JSON summary of what
 * was written. The route is a "samples" array whose entries hold the point under "p", plus a label
 * and a description. initWithRoute or initWithWaypoints2 must run first to set the route. exportAs
 * then calls routeAs2, which fills the read and write counters, and passes the bytes to
 * writeExportRouteFile. Subclasses such as FileRouteExporter override that write and
 * getExternalDirName.
 */
package com.evledor.mobile.android.route;

import android.text.TextUtils;
import android.util.Log;

import app.files.BufferUtils;
import app.files.FileUtils;
import app.files.OffshoreStorage;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.MathHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class RouteExporter {

    private final static String TAG = "b";

    private JSONObject route = null;
    private String sourceType = null;               // e.g. WAYPOINTS or ROUTE, set in initWith funcs
    /**
     * A UTC stamp in yyyyMMdd_HHmm form, set by initWithRoute from the first sample's time or the
     * current time.
     */
    private String fileStamp = null;
    /**
     * Samples seen and route points written by the last routeAs2 call; exportAs reports both.
     */
    private int readCount = 0;
    private int writeCount = 0;

    /**
     * Keys of the JSON object returned by exportAs, plus the source and directory keys added by
     * callers.
     */
    public static final String EXPORTED = "exported";
    public static final String FORMAT = "format";
    public static final String SOURCE = "source";
    public static final String ROUTE = "route";
    public static final String WAYPOINTS = "waypoints";
    public static final String EXTERNAL_DIR_NAME = "external_dir_name";
    public static final String RP_READ_COUNT = "rtept_read_count";
    public static final String RP_WRITE_COUNT = "rtept_write_count";

    // routing plan value map keys
    private static final String SAMPLES = "samples";
    public static final String LABEL = "label";
    private static final String DESCRIPTION = "description";

    // sample value map keys
    private static final String BEARING = "bearing";
    /**
     * Key of the point object inside each sample, which carries "lat", "lon" and an optional
     * "type".
     */
    private static final String P = "p";
    /**
     * Sample time in seconds since the Unix epoch.
     */
    private static final String T = "t";

    /**
     * The only format routeAs2 can produce.
     */
    public static final String GPX = "gpx";
    public static final String EXPORT_VIA_PROVIDER = "provider";
    public static final String EXPORT_VIA_FILE = "file";

    /**
     * Case-insensitive, so "GPX" and "Gpx" both match; null gives false.
     */
    public static boolean isGpxFormat(final String format) {
        if (null == format) {
            return false;
        }

        // compare case insensitive!
        return GPX.equals(format.toLowerCase(Locale.US));
    }

    /**
     * Export the route to the specified format.
     *
     * @param format the format to export to.
     * @return JSON Object of what was exported.
     */
    public JSONObject exportAs(String format) {
        // Stays null when the format is null, routeAs2 fails or yields nothing, or the file write
        // fails.
        JSONObject result = null;

        if (null == format) {
            return result;
        }

        CLogger.infoWithTag(TAG, String.format(Locale.US, "Exporting to file format %s\n", format.toUpperCase(Locale.US)));

        ByteBuffer byteBuffer = null;
        // routeAs2 throws IllegalStateException when no init method has run; it is logged here and
        // the buffer stays null.
        try {
            // get the formatted content
            byteBuffer = routeAs2(format);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "export -- " + "problem generating data to export: ", ex);
        }

        // routeAs2 returns null for any format other than GPX, so this test also rejects
        // unsupported formats.
        if (byteBuffer != null && BufferUtils.hasRemaining(byteBuffer)) {
            // only do this if we have content.
            JSONObject jsObj = new JSONObject();
            try {
                // prep routing plan content for export
                jsObj.put(FORMAT, format);
                jsObj.put(EXPORTED, BufferUtils.toString(byteBuffer));
                // Both counters come from the routeAs2 call just above.
                jsObj.put(RP_READ_COUNT, readCount);
                jsObj.put(RP_WRITE_COUNT, writeCount);

                // if the file was successfully written...
                if (true == writeExportRouteFile(byteBuffer)) {
                    // set it as our result
                    result = jsObj;
                }

            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "problem in export", ex);
            }
        }

        return result;
    }


    /**
     * Get the file path/directory for the routing plan and recent files exports.
     *
     * @return the path.
     */
    public String getExternalDirName() {
        // The base exporter has no display path; FileRouteExporter returns its own.
        return null;
    }

    /**
     * The route must not be null, because optJSONArray is called on it directly. This method
     * computes fileStamp from the first sample's "t", stores the route and marks the source as
     * ROUTE.
     */
    public RouteExporter initWithRoute(JSONObject route) {
        // get the sample count, first check to see if there are any, set to 0 if none.
        JSONArray samples = route.optJSONArray(SAMPLES);
        int sampleCount = ((samples == null) ? 0 : samples.length());

        Date dateFromRoute = null;
        if (0 < sampleCount) {
            // pickup the date from the first sample
            try {
                JSONObject sample0 = samples.getJSONObject(0);
                // optDouble gives NaN when "t" is missing or not numeric, which leaves the date
                // null so that "now" is used.
                double value = sample0.optDouble(T);
                if (!Double.isNaN(value)) {
                    // The cast to long drops any fraction of a second.
                    DateTime dateTime = DateUtils.fromUnixSecondsUTC((long) value);
                    dateFromRoute = dateTime.toDate();
                }
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "initWithRoute -- " + "problem get date from first sample", ex);
            }
        }

        // Use "now" when the route gives no date.
        Date date = (dateFromRoute != null) ? dateFromRoute : new Date();

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
        // UTC keeps the stamp the same whatever the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        String fileStamp = format.format(date);

        this.fileStamp = fileStamp;
        this.route = route;
        // initWithWaypoints2 replaces this with WAYPOINTS after calling this method.
        this.sourceType = ROUTE;
        return this;
    }

    /**
     * Builds a route-shaped object so that waypoints reuse initWithRoute and routeAs2. For
     * example, waypoints [w0, w1] become {"samples":[{"p":w0},{"p":w1}], "label":…,
     * "description":…}. A null array gives an empty samples list. The waypoints carry no "t", so
     * the stamp uses the current time.
     */
    public RouteExporter initWithWaypoints2(JSONArray waypoints) {

        JSONArray innerArray = new JSONArray();

        int count = ((waypoints == null) ? 0 : waypoints.length());
        try {
            for (int i = 0; i < count; ++i) {
                // An element that is not a JSONObject throws ClassCastException; the catch below
                // then skips initWithRoute, so the route set by any earlier init stays in place.
                JSONObject waypoint = (JSONObject) (waypoints.get(i));
                JSONObject sampleWrapper = new JSONObject();
                sampleWrapper.put(P, waypoint);
                innerArray.put(sampleWrapper);
            }

            JSONObject wrapper = new JSONObject();
            wrapper.put(SAMPLES, innerArray);

            final String defaultLabelText = "MS Offshore Waypoints";

            wrapper.put(LABEL, defaultLabelText);
            wrapper.put(DESCRIPTION, defaultLabelText);

            initWithRoute(wrapper);

            // Must come after initWithRoute, which sets sourceType to ROUTE.
            this.sourceType = WAYPOINTS;

        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in initWithWaypoints", ex);
        }

        return this;
    }


    /**
     * Returns the GPX document as bytes, or null for any other format. It throws if no route was
     * set.
     */
    public ByteBuffer routeAs2(String format) {

        if (route == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "routeAs -- " + "need to setup mRoute first, e.g call initWithWaypoints() before routeAs()");
            // programming error
            throw new IllegalStateException("need to setup mRoute first, e.g call initWithWaypoints() before routeAs()");
        }

        // Only the starting capacity; the builder grows as points are appended.
        final int SIZE = 1000;
        StringBuilder sb = new StringBuilder(SIZE);

        if (isGpxFormat(format)) {
            // One indent step; nesting depth is written by repeating it.
            final String c = "    ";

            /*
             * HEADER
             */

            sb.append("<?xml version=\"1.0\"?>\n");

            final String root = "gpx";
            String creatorId = "Marisail Offshore";
            creatorId += " - https://www.marisail.example";
            sb.append("<" + root + " version=\"1.1\" creator=\"" + creatorId + "\" ");
            sb.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
            sb.append("xmlns:exp=\"http://www.expeditionmarine.com/xmlschemas\" ");
            sb.append("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 ");
            sb.append("http://www.topografix.com/GPX/1/1/gpx.xsd ");
            sb.append("http://www.expeditionmarine.com/xmlschemas ");
            sb.append("http://www.expeditionmarine.com/xmlschemas/GpxExtensions.xsd\" ");
            sb.append("xmlns=\"http://www.topografix.com/GPX/1/1\">\n");

            /*
             * the routing plan/route...
             */

            // escaped so that the text cannot break the XML structure
            String label = TextUtils.htmlEncode(route.optString(LABEL, ""));
            // Escapes characters such as < and & so that text from the route cannot alter the
            // markup it is placed in.
            String description = TextUtils.htmlEncode(route.optString(DESCRIPTION, ""));

            // within the waypoint (point) root...
            sb.append(c + "<rte>\n");

            // the name fields...
            sb.append(c + c + String.format(Locale.US, "<name>%s</name>\n", label));
            sb.append(c + c + String.format(Locale.US, "<desc>%s</desc>\n", description));
            // The label is reused as the source and as the extension model name.
            sb.append(c + c + String.format(Locale.US, "<src>%s</src>\n", label));

            // Custom model info
            sb.append(c + c + String.format(Locale.US, "<extensions>\n" + c + c + c + "<exp:model>%s</exp:model>" + "\n" + c + c + "</extensions>\n", label));

            // Used for synthetic point names; it is given UTC DateTimes below.
            DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd-HHmm");

            // pickup samples, needs work with empty arrays to prevent crash
            JSONArray sampleArray = route.optJSONArray(SAMPLES);

            // get the sample count, first check to see if there are any, set to 0 if none.
            int sampleCount = ((sampleArray == null) ? 0 : sampleArray.length());

            // readCount counts every sample, including skipped ones. For example, 5 samples where
            // one lacks "p" and one repeats the previous position give a read count of 5 and a
            // write count of 3.
            this.readCount = sampleCount;
            this.writeCount = 0;

            // for offshore versions after 3, scan for the first sample carrying pressure (the result is not used)
            if (3 < BaseDownloader.getOffshoreVersion()) {
                for (int i = 0; i < sampleCount; i++) {
                    JSONObject obj = sampleArray.optJSONObject(i);
                    if ((obj == null) || !obj.has("press")) {
                        continue;
                    } else {
                        break;
                    }
                }
            }

            // Last written position, kept as strings, so only consecutive repeats are dropped: A,
            // A, B, A writes A, B, A. String comparison means "10.0" and "10" count as different.
            String lastLon = null, lastLat = null;

            String notifier = BaseDownloader.BASEDOWNLOADER_NOTIFIER;

            for (int i = 0; i < sampleCount; ++i) {

                JSONObject pointWrapper = sampleArray.optJSONObject(i);

                if (null == pointWrapper) {
                    // This prevents the following null pointer exception.
                    continue;
                }

                try {
                    final JSONObject point = pointWrapper.optJSONObject(P);
                    if (null == point) {
                        // it is OK to skip this entry (that is however it is specified)
                        continue;
                    }

                    // prevent exporting duplicates!
                    if (((lastLat == null) || (lastLon == null)) || !(lastLat.equals(String.valueOf(point.get("lat"))) && lastLon.equals(String.valueOf(point.get("lon"))))) {

                        // Reached with a missing "lat" only for the first point written; once
                        // lastLat is set, point.get in the duplicate test throws instead, and the
                        // catch below logs and skips the sample.
                        String lat = point.optString("lat", null);
                        if (TextUtils.isEmpty(lat)) {
                            continue;
                        }

                        String lon = point.optString("lon", null);
                        if (TextUtils.isEmpty(lon)) {
                            continue;
                        }

                        // append within the route point...
                        sb.append(c + c + String.format(Locale.US, "<rtept lat=\"%s\" lon=\"%s\">\n", lat, lon));
                        {
                            // A numeric "type" gives a type element instead of a name. Position is
                            // tested first: sample index 0 is Start and the last index is End,
                            // even when those samples are skipped. In between, -1 gives Port, 1
                            // gives Starboard and anything else gives Go To, so a type of 2 gives
                            // Go To.
                            Object oType = point.opt("type");
                            if (oType instanceof Number) {
                                int integerType = ((Number) oType).intValue();
                                if (i == 0) {
                                    // first...
                                    sb.append(c + c + c + "<type>Start</type>\n");
                                } else if (i == (sampleCount - 1)) {
                                    // last
                                    sb.append(c + c + c + "<type>End</type>\n");
                                } else if (-1 == integerType) {
                                    // negative are given as a "port" marker
                                    sb.append(c + c + c + "<type>Port</type>\n");
                                } else if (1 == integerType) {
                                    // positive are given as a "starboard" marker
                                    sb.append(c + c + c + "<type>Starboard</type>\n");
                                } else {
                                    sb.append(c + c + c + "<type>Go To</type>\n");
                                }
                            } else {
                                // without a type, append the name, we build a synthetic name from waypoint...
                                int iPressure10s = 0;
                                if (pointWrapper.has("press")) {
                                    double pressure = pointWrapper.optDouble("press");
                                    pressure = MathHelper.roundToPlaces(pressure, 0);
                                    // The cast applies before the multiplication, so the rounded
                                    // value is truncated to an int and then multiplied by 10.
                                    iPressure10s = (int) pressure * 10;
                                }

                                int iTWA = 0;
                                if (pointWrapper.has("twa")) {
                                    double twa = pointWrapper.optDouble("twa");
                                    iTWA = (int) MathHelper.roundToPlaces(twa, 0);
                                }

                                int iTWD = 0;
                                if (pointWrapper.has("twd")) {
                                    double twd = pointWrapper.optDouble("twd");
                                    iTWD = (int) MathHelper.roundToPlaces(twd, 0);
                                }

                                double dTWS = 0.0;
                                if (pointWrapper.has("tws")) {
                                    dTWS = pointWrapper.optDouble("tws");
                                    // m/s to knots
                                    dTWS = dTWS / 0.514444;
                                }

                                // Seconds are converted to milliseconds; a missing "t" gives 0,
                                // the epoch instant.
                                long tval = pointWrapper.optLong("t", 0) * 1000;

                                DateTime dt = new DateTime(tval, DateTimeZone.UTC);
                                String timeStamp = fmt.print(dt);

                                String sTWS = String.format(Locale.US, "%.1f", dTWS);

                                String name = String.format(Locale.US, "%s-TWS%s-TWD%d-TWA%d-Pres%d", timeStamp, sTWS, iTWD, iTWA, iPressure10s);

                                sb.append(c + c + c + String.format(Locale.US, "<name>%s</name>\n", name));
                                sb.append(c + c + c + "<extensions>\n");
                                {
                                    double brg;

                                    // only written when the sample has bearing info
                                    if (!Double.isNaN(brg = pointWrapper.optDouble("bearing"))) {
                                        NumberFormat bearingFormat = new DecimalFormat("#");
                                        String brgString = bearingFormat.format(brg);
                                        sb.append(c + c + c + c + String.format(Locale.US, "<exp:brg>%s</exp:brg>\n", brgString));
                                    }
                                }
                                sb.append(c + c + c + "</extensions>\n");
                            }

                        }

                        // end the point
                        sb.append(c + c + "</rtept>\n");

                        // bump the count of route points actually written...
                        ++(this.writeCount);

                        // update for the next match...
                        lastLat = lat;
                        // Updated only after a point is written, so skipped samples never become
                        // the duplicate reference.
                        lastLon = lon;
                    }
                } catch (Exception ex) {
                    // A failing sample is logged and dropped without counting it, and the loop
                    // goes on with the next one.
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in " + "routeAs -- ", ex);
                }

            } // end; for ()!

            /*
             * TRAILER
             */

            sb.append(c + "</rte>" + "\n");

            // Closes the root element opened in the header.
            sb.append("</gpx>" + "\n");

            // convert to a buffer
            ByteBuffer byteBuffer = BufferUtils.toByteBuffer(sb.toString());

            return byteBuffer;
        }

        // Any format other than GPX ends here.
        return null;
    }

    /**
     * Writes the bytes to offshore-route.gpx under the "exported/" storage directory, replacing
     * any earlier file. It returns true only after the data has been flushed and synced. If the
     * directory cannot be obtained or prepared, the inner catch clears the file and the method
     * returns false.
     */
    public boolean writeExportRouteFile(ByteBuffer byteBuffer) {
        // assume written to storage fails until otherwise proven
        boolean fileReady = false;

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            File destinationDir = OffshoreStorage.getDirectory("exported/");

            // create the final destination file
            File destinationFile = null;
            try {
                // make sure there is a 'exported' folder
                destinationDir.mkdirs();

                // initialize a file in the exported folder
                String filename = "offshore-route.gpx";

                destinationFile = new File(destinationDir, filename);
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "problem in " + "writeExportRouteFile", ex);
                destinationFile = null;
            }

            if (null != destinationFile) {
                fos = new FileOutputStream(destinationFile);
                bos = new BufferedOutputStream(fos);
                byte[] buf = BufferUtils.toByteArray(byteBuffer);
                bos.write(buf, 0, buf.length);
                // The buffered bytes must reach the file stream before the descriptor sync below,
                // or the sync could miss them.
                bos.flush();

                // call sync on the file descriptor - this should help make sure file is written fully
                fos.getFD().sync();

                // file is complete and ready
                fileReady = true;
            }
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "problem in " + "writeExportRouteFile", ex);
        } finally {
            // The buffered stream is closed first so that it flushes into the file stream; closing
            // the file stream again goes through closeQuietly, so it does not throw.
            FileUtils.closeQuietly(bos);
            FileUtils.closeQuietly(fos);
        }

        return fileReady;
    }

}
