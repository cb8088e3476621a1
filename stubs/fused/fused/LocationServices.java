/*
 * Stand-in for Play services' fused location provider (the app's fused.* names), which needs the
 * Google Play services app that this host lacks. Only the members DeviceLocation calls. It hands
 * the request on to the host's framework LocationManager (GPS provider) and delivers each fix to the
 * LocationCallback, at the request's interval, as a Play services LocationResult.
 */
package fused;

import android.content.Context;

public class LocationServices
{
    public static FusedLocationClient getFusedLocationClient(Context context)
    {
        return new FusedLocationClient(context);
    }
}
