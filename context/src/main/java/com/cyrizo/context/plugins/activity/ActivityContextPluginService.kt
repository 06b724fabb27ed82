/*
 * Of the plugin hooks, only initialize does any work, and it returns as soon as the job is
 * enqueued. isSupported is always true, so the base class never stops this service for lack of
 * support. The permission list depends on the Android version running the app.
 */
package com.cyrizo.context.plugins.activity

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.services.CyrizoContextPluginService

/**
 * Service form of [ActivityContextPluginWorker]: hands the registration for activity updates to
 * [ActivityRecognitionJobIntent]. The results arrive later at [ActivityRecognitionBroadcast],
 * which stores them as [ActivityData].
 */
class ActivityContextPluginService : CyrizoContextPluginService() {

    override fun initialize(options: Bundle?) {
        Logger.appendTag(TAG_ACTIVITY_PLUGIN).d("Start ActivityContextPluginService...")
        // enqueueWork runs the job away from the caller's thread. The Intent only names the job
        // class and carries no extras.
        ActivityRecognitionJobIntent.enqueueWork(applicationContext, Intent(applicationContext, ActivityRecognitionJobIntent::class.java))
    }

    override fun isSupported(): Boolean = true

    override fun getRequiredPermissions(): Array<String> {
        // ACTIVITY_RECOGNITION is a runtime permission only from Android Q onward.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
        } else {
            // Below Q the empty array means no runtime permission is requested.
            emptyArray()
        }
    }

    /**
     * Null: the activity arrives asynchronously through [ActivityRecognitionBroadcast].
     */
    override fun getData(): ContextData? = null

    private companion object {
        const val TAG_ACTIVITY_PLUGIN = "PluginActivity"
    }
}
