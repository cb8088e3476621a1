/*
 * Reads a source, a format and an export channel from the argument array, then picks an exporter
 * and seeds it with either the stored waypoints or the weather-routing route whose label matches
 * the source. It runs the export and adds the source and directory name to the result. The result
 * is stored under "RouteExport" in DataManager. The file channel uses FileRouteExporter, which
 * overrides the write step to save into a shared Downloads subfolder; any other channel uses the
 * base RouteExporter.
 */
package com.evledor.mobile.android.route;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.pref.mgr.DataManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteExportHelper {

    private static final String TAG = "RouteHelper";

    private static final String ROUTES = "routes";

    private static final String WAYPOINTS = "_waypoints";

    public static void exportRoute(JSONArray args) {
        // A null array does nothing; a short array or a non-string entry fails getString and
        // returns below after a warning.
        if (args == null) return;

        String source;      // either WAYPOINTS or 'some ROUTE' label, returned in map
        String format;
        String exportVia;

        RouteExporter exporter = null;

        try {
            source = args.getString(0);
            format = args.getString(1);
            exportVia = args.getString(2);
        } catch (Exception ex) {
            CLogger.warnWithThrowable(TAG, new StringBuilder().append("exportRoute -- ").append("problem getting args").toString(), ex);
            return;
        }

        // Any value other than EXPORT_VIA_FILE, including "provider", falls back to the base
        // exporter.
        boolean exportToFile = (exportVia != null) && exportVia.equals(RouteExporter.EXPORT_VIA_FILE);
        if (exportToFile) {
            AppUtils.checkStoragePermissions();
            exporter = new FileRouteExporter();
        } else {
            exporter = new RouteExporter();
        }

        JSONObject exportedMap = null;

        // the exported result will be a THE map, we fill it here...
        if (WAYPOINTS.equals(source)) {
            // export the waypoints
            JSONArray waypointsArray = DataManager.getDataAsJSONArray("RouteWaypoints");

            // Wraps every waypoint as a sample so the waypoints go through the same GPX path as a
            // route.
            exporter.initWithWaypoints2(waypointsArray);

            exportedMap = exporter.exportAs(format);

        } else {
            // find the route whose label matches the source
            JSONObject weatherRoutingResult = DataManager.getDataAsJSONObject("WeatherRoutingResult");
            if (weatherRoutingResult != null) {
                try {
                    JSONArray routesArray = weatherRoutingResult.getJSONArray(ROUTES);

                    int numRoutes = (routesArray == null) ? 0 : routesArray.length();
                    for (int i = 0; i < numRoutes; ++i) {

                        JSONObject route = routesArray.getJSONObject(i);
                        if (route != null) {

                            String label = route.getString("label");
                            // The source is upper-cased with the US locale and the label is
                            // compared as is, so a source of "a" matches only a label of "A".
                            if ((label != null) && label.equals(source.toUpperCase(Locale.US))) {

                                // seeding with a valid route...
                                exporter.initWithRoute(route);

                                exportedMap = exporter.exportAs(format);

                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A missing "routes" or "label" key, or a bad entry, ends the whole search
                    // here and leaves exportedMap null.
                    CLogger.errorWithThrowable(TAG, "exportRoute -- problem #1", ex);
                }
            }
        }

        if ((exportedMap != null)) {
            try {
                // some very specific stuff about the running of the export...
                exportedMap.put(RouteExporter.SOURCE, source);
                // Null for the base exporter. For FileRouteExporter it is the display path set
                // while the file was written during exportAs.
                exportedMap.put(RouteExporter.EXTERNAL_DIR_NAME, exporter.getExternalDirName());
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "exportRoute -- problem #2", ex);
            }
        }

        // Runs even when exportedMap is null, which happens when no route matched, the format is
        // not GPX, or the write failed.
        DataManager.addData("RouteExport", exportedMap, 0, RequestSource.NATIVE, null);
    }


}
