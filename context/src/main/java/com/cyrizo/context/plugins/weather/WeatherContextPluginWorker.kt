/*
 * Plugin worker meant to produce weather context by first reading the device's last known
 * location. initialize builds the fused location client, then getData blocks on that client's
 * last-location task and returns the result wrapped as LocationData, throwing when nothing comes
 * back. Because isSupported returns false, the shared doWork flow runs initialize and then fails
 * the work before the permission check or getData is reached.
 */
package com.cyrizo.context.plugins.weather

import android.Manifest
import android.content.Context
import android.location.Location
import android.os.Bundle
import androidx.work.WorkerParameters
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.plugins.CyrizoContextPlugin
import com.cyrizo.context.plugins.location.LocationData
import com.cyrizo.context.services.CyrizoContextPluginsWorker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ExecutionException

const val TAG = "PluginWeather"

@Deprecated("WeatherContextPluginWorker will be updated in later releases. Avoid using this plugin.")
class WeatherContextPluginWorker(context: Context, workerParameters: WorkerParameters) : CyrizoContextPluginsWorker(context, workerParameters) {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var refreshTime: Long = 0

    override fun initialize(args: Bundle?) {
        // Falls back to 60 when the input data carries no minimum refresh time.
        refreshTime = inputData.getLong(CyrizoContextPlugin.EXTRA_MINIMUM_REFRESH_TIME, 60)
        // Must be set here before getData runs, because reading the lateinit client any earlier
        // throws.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(applicationContext)
    }

    override fun isSupported(): Boolean {
        return false
    }

    override fun getData(): ContextData {
        Logger.appendTag(TAG).d("Fetching Weather Data ...")

        // Setup Location Data from Plugin.
        val lastLocation: Location?
        try {
            val task: Task<Location> = fusedLocationClient.lastLocation
            // Blocks the worker's background thread until the location task finishes.
            lastLocation = Tasks.await(task)
        } catch (e: ExecutionException) {
            // Rewrapped as a plain Exception carrying only the message, which doWork catches and
            // answers with a retry.
            throw Exception(e.message)
        } catch (e: InterruptedException) {
            throw Exception(e.message)
        }

        if (lastLocation == null) {
            throw CyrizoException("Location Data was not retrieved. Please ensure you have access to Google Play Services on the device.")
        } else {
            return LocationData(lastLocation)
        }
    }

    override fun getRequiredPermissions(): Array<String> {
        return arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

}
