// Stand-in for Google Play services' fused location client, which this host lacks: the last
// location comes from Android's own LocationManager instead.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last known location of any provider, or null when none is known. Without a
     * location permission it fails, as a device's LocationManager does.
     */
    public Task<Location> getLastLocation() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("no location permission"));
        }
        Location newest = null;
        // Unlike Play services, whose fused provider returns its own cached fix, this stub picks
        // the newest last known location across all LocationManager providers by fix time.
        for (String provider : locationManager.getAllProviders()) {
            Location loc = locationManager.getLastKnownLocation(provider);
            if (loc != null && (newest == null || loc.getTime() > newest.getTime())) newest = loc;
        }
        return Tasks.forResult(newest);
    }
}
