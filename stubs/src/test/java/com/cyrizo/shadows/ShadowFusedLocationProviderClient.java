/*
 * Stand-in for Google Play services on the device (the fused location provider behind
 * FusedLocationProviderClient): a Robolectric shadow answering from the device's LocationManager.
 */
package com.cyrizo.shadows;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The last location is the device's last known one: GPS provider first, then network. The task is
 * already complete; its result is null when the device has no fix.
 */
@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {

    @RealObject
    private FusedLocationProviderClient realClient;

    @Implementation
    protected Task<Location> getLastLocation() {
        LocationManager locationManager = (LocationManager) realClient.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return Tasks.forResult(location);
    }
}
