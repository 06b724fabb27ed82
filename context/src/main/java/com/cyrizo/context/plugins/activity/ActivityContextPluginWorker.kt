/*
 * Runs the activity context plugin under WorkManager: each initialize call enqueues
 * ActivityRecognitionJobIntent, which registers for recognition updates delivered to
 * ActivityRecognitionBroadcast. It reports itself supported on every device and returns a fresh
 * ActivityData() as its data.
 */
package com.cyrizo.context.plugins.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.work.WorkerParameters
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.services.CyrizoContextPluginsWorker

internal class ActivityContextPluginWorker(context: Context, workerParameters: WorkerParameters) :
    CyrizoContextPluginsWorker(context, workerParameters) {

    override fun getData(): ContextData = ActivityData()

    override fun isSupported(): Boolean {
        return true
    }

    override fun getRequiredPermissions(): Array<String> {
        // ACTIVITY_RECOGNITION is requested only on Android Q and later, where it is a runtime
        // permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
        } else {
            emptyArray()
        }
    }

    override fun initialize(bundle: Bundle?) {
        Logger.appendTag("PluginBattery").d("Start ActivityContextPluginWorker...")
        applicationContext.also {
            val intent = Intent(it, ActivityRecognitionJobIntent::class.java)
            ActivityRecognitionJobIntent.enqueueWork(it, intent)
        }
    }
}
