/*
 * Battery plugin as a service, with no setup and no permissions, and always supported. Every
 * getData call builds a new BatteryData from the current sticky broadcast, so each report shows
 * the state at the moment of the call.
 */
package com.cyrizo.context.plugins.battery

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.services.CyrizoContextPluginService

/**
 * Service form of [BatteryContextPluginWorker]: reads the battery level and charging state from
 * the sticky battery intent.
 */
class BatteryContextPluginService : CyrizoContextPluginService() {
    override fun initialize(options: Bundle?) {}
    override fun isSupported(): Boolean = true
    override fun getRequiredPermissions(): Array<String> = arrayOf()
    override fun getData(): ContextData {
        Logger.appendTag(TAG).d("Fetching Battery Data...")
        // A new filter on every call. It only selects which broadcast is read.
        return BatteryData(applicationContext, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }
}
