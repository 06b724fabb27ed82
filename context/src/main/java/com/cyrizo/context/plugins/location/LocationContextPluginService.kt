/*
 * Turns the fused provider's last known location into LocationData. Along the way it keeps a
 * stored location-permission state of NEVER, INUSE or ALWAYS in SharedElements and sends the
 * matching LocationAnalytics event. initialize must run before getData, because it sets the three
 * lateinit fields that getData uses. It also records NEVER when a location grant is missing, while
 * getData updates the state to INUSE or ALWAYS only after it has a location to return.
 */
package com.cyrizo.context.plugins.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import com.cyrizo.commons.library.SharedElements
import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.analytics.LocationAnalytics
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.services.CyrizoContextPluginService
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks

/**
 * Service form of [LocationContextPluginWorker]: reads the fused last location and tracks the
 * location permission state. Open: the deprecated weather service extends it.
 */
open class LocationContextPluginService : CyrizoContextPluginService() {

    /**
     * Set in initialize; reading them before that throws UninitializedPropertyAccessException.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationAnalytics: LocationAnalytics
    private lateinit var sharedElements: SharedElements

    override fun initialize(options: Bundle?) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(applicationContext)
        locationAnalytics = LocationAnalytics(applicationContext)
        sharedElements = SharedElementsFactory.get(applicationContext)
        // One missing grant, fine or coarse, records NEVER.
        if (getRequiredPermissions().any { ContextCompat.checkSelfPermission(applicationContext, it) != PackageManager.PERMISSION_GRANTED }) {
            // The analytics event is sent only when setLocationPermission returns true.
            if (sharedElements.setLocationPermission(LocationAnalytics.Action.NEVER.actionName))
                locationAnalytics.trackNever()
        }
    }

    override fun isSupported(): Boolean = true
    override fun getRequiredPermissions(): Array<String> = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Blocks on the fused location task, so it runs on the task threads, never the main thread.
     * Null when location is off, no location is cached or the task fails.
     */
    override fun getData(): ContextData? {
        Logger.appendTag(TAG).d("Fetching Location Data ...")
        // The safe cast as? turns a missing or unexpected service into null data instead of a
        // ClassCastException.
        val locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // On API 28+ this is the device-wide location switch.
        val isGpsEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            // Below API 28, either the GPS provider or the passive provider being on is enough.
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
        }
        // Both checks must pass; for example, GPS on with the network provider off still returns
        // null.
        if (!isGpsEnabled || !isNetworkEnabled) {
            Logger.appendTag(TAG).e("Location Data was not retrieved. Please ensure both GPS and Network provider are enabled on the device.")
            return null
        }
        val location = try {
            // Tasks.await blocks the calling thread until the task completes; lastLocation gives
            // the cached fix and does not request a fresh one.
            Tasks.await(fusedLocationClient.lastLocation)
        } catch (e: Exception) {
            // ExecutionException from a failed task, InterruptedException from the wait.
            Logger.exception("LocationContextPluginService.getData", e)
            return null
        }
        if (location == null) {
            Logger.appendTag(TAG).e("Location Data was not retrieved. Please ensure you have access to Google Play Services on the device.")
            return null
        }
        // From API 29 background permission separates ALWAYS from INUSE; below, a grant is ALWAYS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Reached only with a non-null location, so a failed read leaves the stored permission
            // state as it was.
            if (sharedElements.setLocationPermission(LocationAnalytics.Action.INUSE.actionName))
                locationAnalytics.trackInUse()
        } else {
            if (sharedElements.setLocationPermission(LocationAnalytics.Action.ALWAYS.actionName))
                locationAnalytics.trackAlways()
        }
        // Only coordinates and accuracy are copied from the Location; the time is not taken from
        // it.
        return LocationData(location)
    }
}
