/*
 * Reports the device's last known location as a context plugin worker and records which location
 * permission level the app holds. initialize must run first: it reads the refresh time, creates
 * the fused location client, analytics and shared elements, and records NEVER when a location
 * permission is missing. getData then checks the location providers, blocks on the fused client's
 * last location, records ALWAYS or INUSE, and returns LocationData; failures surface as exceptions
 * rather than an empty result.
 */
package com.cyrizo.context.plugins.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import androidx.work.WorkerParameters
import com.cyrizo.commons.library.SharedElements
import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.analytics.LocationAnalytics
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.plugins.CyrizoContextPlugin
import com.cyrizo.context.services.CyrizoContextPluginsWorker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ExecutionException

const val TAG = "PluginLocation"
class LocationContextPluginWorker(context: Context, workerParameters: WorkerParameters) : CyrizoContextPluginsWorker(context,workerParameters) {
    override fun initialize(bundle: Bundle?) {
        // Falls back to 60 when the input data has no cyrizo_minimum_refresh_time.
        refreshTime = inputData.getLong(CyrizoContextPlugin.EXTRA_MINIMUM_REFRESH_TIME, 60)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(applicationContext)
        locationAnalytics = LocationAnalytics(context)
        sharedElements = SharedElementsFactory.get(context)
        // Set when either fine or coarse location is not granted, so one missing grant counts as
        // NEVER.
        var permissionIsNever = false
        for (permission in getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionIsNever = true
            }
        }
        if(permissionIsNever) {
            // The analytics event is sent only when setLocationPermission returns true.
            if (sharedElements.setLocationPermission(LocationAnalytics.Action.NEVER.actionName))
                locationAnalytics.trackNever()
        }
    }

    var context: Context = context
    /**
     * These lateinit fields are set only in initialize, so getData throws
     * UninitializedPropertyAccessException if initialize has not run.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Overwritten on every getData call; on API 28+ it reflects the overall location switch rather
     * than the GPS provider alone.
     */
    private var isGpsEnabled = false
    private var isNetworkEnabled = false
    private var refreshTime: Long = 0
    private lateinit var locationAnalytics : LocationAnalytics
    private lateinit var sharedElements : SharedElements

    override fun isSupported(): Boolean = true
    override fun getRequiredPermissions(): Array<String> = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)
    override fun getData(): ContextData{
        Logger.appendTag(TAG).d("Fetching Location Data ...")
        try {
            when (val mLocationManager = context.getSystemService(Context.LOCATION_SERVICE)) {
                is LocationManager -> {
                    // Both this and the location flag must be true to proceed; e.g. location on
                    // with the network provider off throws the provider CyrizoException.
                    isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    isGpsEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // This is a new method provided in API 28+.
                        mLocationManager.isLocationEnabled
                    } else {
                        // Below API 28, either the GPS or the passive provider being enabled
                        // counts as enabled.
                        mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
                    }

                    if (isGpsEnabled && isNetworkEnabled) {
                        // Tasks.await blocks the current thread until the task finishes and must
                        // not be called on the main thread; a failed task surfaces as
                        // ExecutionException.
                        val mLocation = Tasks.await(fusedLocationClient.lastLocation)
                        // The last location can be null even with providers on, for example when
                        // no fix has been cached yet.
                        if (mLocation != null) {
                            // ACCESS_BACKGROUND_LOCATION exists from API 29; before that a
                            // foreground grant also covers background use, so older devices are
                            // recorded as ALWAYS.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    if (sharedElements.setLocationPermission(LocationAnalytics.Action.ALWAYS.actionName))
                                        locationAnalytics.trackAlways()
                                } else {
                                    if (sharedElements.setLocationPermission(LocationAnalytics.Action.INUSE.actionName))
                                        locationAnalytics.trackInUse()
                                }
                            } else {
                                if (sharedElements.setLocationPermission(LocationAnalytics.Action.ALWAYS.actionName))
                                    locationAnalytics.trackAlways()
                            }
                            return LocationData(mLocation)
                        } else throw CyrizoException("Location Data was not retrieved. Please ensure you have access to Google Play Services on the device.")


                    } else throw CyrizoException("Location Data was not retrieved. Please ensure both GPS and Network provider are enabled on the device.")

                }
                else -> throw NullPointerException("getSystemService() returns null")
            }

        }
        catch (e : ExecutionException){
            // ExecutionException and InterruptedException become plain Exceptions carrying only
            // the message; CyrizoException and NullPointerException pass through unchanged.
            throw Exception(e.message)
        }
        catch (e : InterruptedException) {
            throw Exception(e.message)
        }

    }


}
