/*
 * Reports the mobile carrier as a context plugin worker: getData asks the telephony system service
 * for the SIM operator code and wraps it in CarrierData, while setup is a no-op and
 * READ_PHONE_STATE is the one declared permission.
 */
package com.cyrizo.context.plugins.carrier

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import androidx.work.WorkerParameters
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.services.CyrizoContextPluginsWorker

const val TAG = "PluginCarrier"
class CarrierContextPluginWorker(context: Context, workerParameters: WorkerParameters) : CyrizoContextPluginsWorker(context,workerParameters) {
    override fun initialize(bundle: Bundle?) {}
    override fun isSupported(): Boolean = true
    override fun getRequiredPermissions(): Array<String> = arrayOf(Manifest.permission.READ_PHONE_STATE)
    override fun getData(): ContextData {
        Logger.appendTag(TAG).d("Fetching Carrier Data... ")
        val tel = applicationContext.getSystemService(Context.TELEPHONY_SERVICE)
        // simOperator is the MCC+MNC code of the SIM provider; a service of any other type, null
        // included, ends in the thrown NullPointerException.
        return if (tel is TelephonyManager) {
            CarrierData(tel.simOperator)
        } else {
            throw NullPointerException("getSystemService() returns null")
        }
    }
}
