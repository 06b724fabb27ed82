package com.cyrizo.context.plugins.network

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import androidx.work.WorkerParameters
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.services.CyrizoContextPluginsWorker

/**
 * Log tag for this package; each other package declares its own TAG.
 */
const val TAG = "PluginNetwork"

/**
 * Class which represents the implementation required for the CyrizoContext Plugin for Network.
 * This class uses [WorkManager] and thus inherits internal work ability from [CyrizoContextPluginsWorker]
 */
class NetworkContextPluginWorker(context: Context, workerParameters: WorkerParameters) : CyrizoContextPluginsWorker(context, workerParameters) {

    /**
     * Initializes the task that should be executed for getting desired context data.
     *
     * @param args Bundle of Arguments Which client can provide to the task.
     */
    override fun initialize(args: Bundle?) {
        // We do not Require Any Initialization for this Context Plugin.
    }

    /**
     * Returns if this Plugin is supported by the Cyrizo Current Version or not.
     *
     * @return Boolean value determining Support for this Plugin
     */
    override fun isSupported(): Boolean = true

    /**
     * Depending on what data is being retrieved for the clients, they must declare what permissions they need
     * for it to work and thus declare it through this function.
     *
     * @return An Array of type String which lists all permissions needed
     */
    override fun getRequiredPermissions(): Array<String> = arrayOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE)

    /**
     * Implementation which gets the desired Context data for your plugin. This function
     * must also return it as context data.
     *
     * @return The desired data as a [NetworkData] class. Devs should ensure that the data is formatted in this class
     * It should be immutable and thus should declare or initialize all of its parameters through the constructor
     * of the class. This [NetworkData] describes how to do that.
     */
    override fun getData(): ContextData {
        Logger.appendTag(TAG).d("Fetching Network Data...")

        // getSystemService returns Any?, so this type check covers both a null result and an
        // unexpected service type.
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
        if (cm is ConnectivityManager) {
            // activeNetworkInfo is null when no network is active; that null is passed on to
            // NetworkData instead of failing here.
            val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
            return NetworkData(applicationContext, activeNetwork)
        } else {
            // doWork in the base class catches this, logs it and returns Result.retry().
            throw NullPointerException("getSystemService() returns null")
        }
    }

}
