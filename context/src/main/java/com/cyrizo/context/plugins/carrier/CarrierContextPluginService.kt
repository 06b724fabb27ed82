/*
 * Carrier plugin as a service, with no setup and always supported. It asks for READ_PHONE_STATE,
 * and each getData call reads the current SIM operator into a new CarrierData.
 */
package com.cyrizo.context.plugins.carrier

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.services.CyrizoContextPluginService

/**
 * Service form of [CarrierContextPluginWorker]: reads the SIM operator (MCC+MNC).
 */
class CarrierContextPluginService : CyrizoContextPluginService() {
    override fun initialize(options: Bundle?) {}
    override fun isSupported(): Boolean = true
    override fun getRequiredPermissions(): Array<String> = arrayOf(Manifest.permission.READ_PHONE_STATE)

    /**
     * Null when the device has no telephony service, as the base class skips a null value.
     */
    override fun getData(): ContextData? {
        Logger.appendTag(TAG).d("Fetching Carrier Data... ")
        // as? gives null instead of throwing when the service is absent or isn't a
        // TelephonyManager.
        val tel = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // The operator text is stored exactly as the TelephonyManager returns it.
        return tel?.let { CarrierData(it.simOperator) }
    }
}
