/*
 * Receives activity recognition results through the PendingIntent that
 * ActivityRecognitionJobIntent registers, and turns each one into an ActivityData record.
 * processIntent folds all probable activities into six flags, getActivityName maps the Play
 * services activity codes onto ActivityData.ActivityType, and onReceive passes the result and a
 * timestamp to ActivityData.update.
 */
package com.cyrizo.context.plugins.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cyrizo.commons.library.logging.Logger
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

internal class ActivityRecognitionBroadcast : BroadcastReceiver() {

    private val tagDevice = javaClass.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        Logger.appendTag(tagDevice).d("Fetching Data ... ")
        processIntent(intent)?.let {
            Logger.appendTag(tagDevice).d("Received Data: $it")

            // Uses the record's own time when it is positive, otherwise the current time in
            // seconds; for example, 12_345_678 milliseconds becomes 12_345.
            val timeSeconds = if (it.time > 0) it.time else System.currentTimeMillis() / 1000
            it.update(context, timeSeconds)
        }
    }

    private fun processIntent(intent: Intent): ActivityData? {
        if (ActivityRecognitionResult.hasResult(intent)) {
            // If data is available, then extract the ActivityRecognitionResult from the Intent.
            val result = ActivityRecognitionResult.extractResult(intent)
            var bicycle = false
            var vehicle = false
            var stationary = false
            var running = false
            var walking = false
            var unknown = false

            //get all probable activities
            for (event in result.probableActivities) {
                // Confidence runs from 0 to 100, and a value of exactly 10 is ignored. Several
                // flags can be true at once; for example, WALKING at 60 and STILL at 30 set both
                // walking and stationary.
                if (event.confidence > 10) {
                    when (getActivityName(event.type)) {
                        ActivityData.ActivityType.IN_VEHICLE -> vehicle = true
                        ActivityData.ActivityType.ON_BICYCLE -> bicycle = true
                        ActivityData.ActivityType.STILL -> stationary = true
                        ActivityData.ActivityType.RUNNING -> running = true
                        ActivityData.ActivityType.WALKING -> walking = true
                        else -> unknown = true
                    }
                }
            }

            // The flags are passed positionally in this order, so reordering ActivityData's
            // Boolean parameters would silently swap them.
            return ActivityData(bicycle, vehicle, running, stationary, walking, unknown)
        }
        Logger.appendTag(tagDevice).e("Intent had no data returned")
        return null
    }

    /**
     * ON_FOOT folds into WALKING and TILTING into STILL, and any unlisted code becomes UNKNOWN.
     */
    private fun getActivityName(type: Int): ActivityData.ActivityType {
        return when (type) {
            DetectedActivity.IN_VEHICLE -> ActivityData.ActivityType.IN_VEHICLE
            DetectedActivity.ON_BICYCLE -> ActivityData.ActivityType.ON_BICYCLE
            DetectedActivity.ON_FOOT -> ActivityData.ActivityType.WALKING
            DetectedActivity.STILL -> ActivityData.ActivityType.STILL
            DetectedActivity.UNKNOWN -> ActivityData.ActivityType.UNKNOWN
            DetectedActivity.TILTING -> ActivityData.ActivityType.STILL
            DetectedActivity.WALKING -> ActivityData.ActivityType.WALKING
            DetectedActivity.RUNNING -> ActivityData.ActivityType.RUNNING
            else -> ActivityData.ActivityType.UNKNOWN
        }
    }
}
