package com.cyrizo.context.plugins.activity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService
import com.cyrizo.commons.library.logging.Logger
import com.google.android.gms.location.ActivityRecognitionClient

/**
 * Interval between activity recognition updates.
 */
private const val DETECTION_INTERVAL_IN_MILLISECONDS: Long = 30 * 1000 // 30 seconds

/**
 * Must differ from the job IDs of every other JobIntentService in the app.
 */
private const val ACTIVITY_EVENT_JOB_ID = 5

internal class ActivityRecognitionJobIntent : JobIntentService() {
    companion object {

        private const val TAG = "ActivityRecognitionJobIntent"

        /**
         * Set only by the first onCreate, to the application context, so no destroyed service is
         * held. The lazy properties below read it on first access and keep that context afterwards.
         */
        internal var appContext: Context? = null

        /**
         * Throws if first read before appContext is set, which is why the removal handler checks
         * appContext first.
         */
        private val mActivityRecognitionClient: ActivityRecognitionClient by lazy {
            ActivityRecognitionClient(appContext!!.applicationContext)
        }

        /**
         * PendingIntent that delivers activity recognition updates to
         * [ActivityRecognitionBroadcast].
         */
        private val mPendingIntent: PendingIntent by lazy {
            // The fixed request code and FLAG_UPDATE_CURRENT mean removal passes the same
            // PendingIntent that was used to register.
            PendingIntent.getBroadcast(
                appContext,
                1,
                mBroadcastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        private val mBroadcastIntent: Intent by lazy {
            Intent(appContext, ActivityRecognitionBroadcast::class.java)
        }

        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, ActivityRecognitionJobIntent::class.java, ACTIVITY_EVENT_JOB_ID, intent)
        }

        fun removeActivityUpdatesButtonHandler() {

            // Without a created service, the lazy client and PendingIntent cannot be built.
            if (appContext != null) {
                val task = mActivityRecognitionClient.removeActivityUpdates(mPendingIntent)
                task.addOnSuccessListener {
                    Logger.appendTag(TAG)
                        .d("Removed activity updates successfully!")
                }

                task.addOnFailureListener { Logger.appendTag(TAG).d("Failed to remove activity updates!") }
            } else {
                Logger.appendTag(TAG).d("No Activity plugin registered ")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (appContext == null) {
            appContext = applicationContext
        }
    }


    override fun onHandleWork(intent: Intent) {
        // Every enqueued work item requests updates again with the same PendingIntent.
        requestActivityUpdatesButtonHandler()
    }


    /**
     * Registers for activity recognition updates using the
     * [ActivityRecognitionClient.requestActivityUpdates] API.
     * Registers success and failure callbacks.
     */
    private fun requestActivityUpdatesButtonHandler() {
        val task =
            mActivityRecognitionClient.requestActivityUpdates(DETECTION_INTERVAL_IN_MILLISECONDS, mPendingIntent)

        task.addOnSuccessListener {
            Logger.appendTag(TAG).d("Successfully requested activity updates")
        }

        task.addOnFailureListener { Logger.appendTag(TAG).d("Requesting activity updates failed to start") }
    }
}
