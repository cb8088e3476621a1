/*
 * Stand-in for Play services' fused location provider (the app's fused.* names), which needs the
 * Google Play services app that this host lacks. Only the members DeviceLocation calls. It hands
 * the request on to the host's framework LocationManager (GPS provider) and delivers each fix to the
 * LocationCallback, at the request's interval, as a Play services LocationResult.
 */
package fused;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationClient
{
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationClient(Context context)
    {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Throws SecurityException without the location permission, as the real client does. */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper)
    {
        LocationListener listener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        synchronized (listeners)
        {
            removeLocationUpdates(callback);
            listeners.put(callback, listener);
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(),
                                               0f, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback)
    {
        LocationListener listener;
        synchronized (listeners)
        {
            listener = listeners.remove(callback);
        }
        if (listener != null)
            locationManager.removeUpdates(listener);
    }
}
