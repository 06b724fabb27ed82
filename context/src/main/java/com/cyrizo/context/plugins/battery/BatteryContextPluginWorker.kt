/*
 * Reports battery state as a context plugin worker: it needs no setup or permissions, always
 * claims support, and getData logs a debug line and builds BatteryData from the application
 * context and an intent filter.
 */
package com.cyrizo.context.plugins.battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.work.WorkerParameters
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.services.CyrizoContextPluginsWorker

const val TAG = "PluginBattery"
class BatteryContextPluginWorker(context: Context, workerParameters: WorkerParameters) : CyrizoContextPluginsWorker(context,workerParameters) {
    override fun initialize(bundle: Bundle?) {}
    override fun isSupported(): Boolean = true
    override fun getRequiredPermissions(): Array<String> = arrayOf()
    override fun getData(): ContextData {
        Logger.appendTag(TAG).d("Fetching Battery Data...")
        // ACTION_BATTERY_CHANGED is a sticky system broadcast, so this filter names the latest
        // battery status.
        return BatteryData(
            applicationContext,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
    }
}
