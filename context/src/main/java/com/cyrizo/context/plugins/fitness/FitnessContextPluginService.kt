/*
 * Implements the step-count plugin. getData hands this service to FitnessUtils as the IFitnessData
 * callback, so the sensor reading comes back through onGetSteps into totalSteps, and getData then
 * wraps that value in FitnessData. On a device without a step counter, onCancel only logs, and the
 * result carries the last known count, which is zero on a fresh instance.
 */
package com.cyrizo.context.plugins.fitness

import android.os.Bundle
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.services.CyrizoContextPluginService
import java.util.concurrent.TimeUnit

/**
 * Service form of [FitnessContextPluginWorker]: asks the step counter for its count, waits 5 s for
 * the answer and reports the steps known by then.
 */
class FitnessContextPluginService : CyrizoContextPluginService(), IFitnessData {

    /**
     * Written by onGetSteps on the main thread, read by getData on a task thread.
     */
    @Volatile
    private var totalSteps = 0L

    override fun initialize(options: Bundle?) {}
    override fun isSupported(): Boolean = true
    override fun getRequiredPermissions(): Array<String> = arrayOf()

    override fun onCancel() {
        Logger.appendTag(TAG).d("Error Fetching Fitness Data.")
    }

    override fun onGetSteps(steps: Long) {
        totalSteps = steps
    }

    override fun getData(): ContextData {
        Logger.appendTag(TAG).d("Fetching Fitness Data ...")
        FitnessUtils(applicationContext).getStepsToday(this)
        // A reading that lands after this call returns stays in totalSteps and only shows in the
        // next getData on this instance.
        wait(5, TimeUnit.SECONDS)
        return FitnessData(totalSteps)
    }
}
