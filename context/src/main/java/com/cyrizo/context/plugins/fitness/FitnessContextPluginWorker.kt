/*
 * Reports today's step count as a context plugin worker that is also its own IFitnessData
 * callback. getData hands itself to FitnessUtils.getStepsToday, spins for five seconds, then wraps
 * whatever totalSteps holds in FitnessData; onGetSteps writes that field, and onCancel only logs.
 */
package com.cyrizo.context.plugins.fitness

import android.content.Context
import android.os.Bundle
import androidx.work.WorkerParameters
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.services.CyrizoContextPluginsWorker
import java.util.concurrent.TimeUnit

const val TAG = "PluginFitness"
class FitnessContextPluginWorker(context: Context, workerParameters: WorkerParameters) : CyrizoContextPluginsWorker(context,workerParameters),
    IFitnessData {

    /**
     * Stays 0 unless onGetSteps runs before the five-second wait ends.
     */
    var totalSteps = 0L

    override fun initialize(bundle: Bundle?) {}
    override fun isSupported(): Boolean = true
    override fun getRequiredPermissions(): Array<String> = arrayOf()
    override fun onCancel() {
        Logger.appendTag(TAG).d( "Error Fetching Fitness Data.")
    }

    override fun onGetSteps(steps: Long) {
        totalSteps = steps
    }

    override fun getData(): ContextData {
        Logger.appendTag(TAG).d("Fetching Fitness Data ...")
        try {
            val fitnessUtils = FitnessUtils(applicationContext)
            fitnessUtils.getStepsToday(this)
            wait(5,TimeUnit.SECONDS)
            return FitnessData(totalSteps)
        }
        catch (e : Exception) {
            // Any failure is rethrown as a plain Exception carrying only the original message.
            throw Exception(e.message)
        }
    }

    // Busy-waits so the asynchronous step count callback has time to arrive.
    private fun wait(time: Long, unit: TimeUnit) {
        val mServiceStartTime = System.currentTimeMillis()
        val waitInMilli = unit.toMillis(time)
        // Uses <= so the loop covers at least the full span; for (5, SECONDS) that is 5000 ms.
        while ((System.currentTimeMillis() - mServiceStartTime) <= waitInMilli)
            Thread.yield()
    }
}
