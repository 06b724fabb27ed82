/*
 * Handles activity-recognition intents on the IntentService worker thread, turns each one into an
 * ActivityData of flags and saves it. onHandleIntent calls processIntent, which keeps only
 * activities with confidence above 10 and maps each type through getActivityName to one flag;
 * several flags can be set at once. An intent with no recognition result yields null, and then
 * nothing is saved.
 */
package com.cyrizo.context.plugins.activity;

import android.app.IntentService;
import android.content.Intent;

import com.cyrizo.commons.library.logging.Logger;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

public class DeviceRecognitionServiceIntent extends IntentService {

    private static final String TAG_DEVICE = "DeviceRecognitionServiceIntent";

    public DeviceRecognitionServiceIntent() {
        super(TAG_DEVICE);
    }

    protected void onHandleIntent(Intent intent) {
        Logger.appendTag(TAG_DEVICE).d("DeviceRecognitionServiceIntent() - Start");
        ActivityData activityData = processIntent(intent);
        // activityData is null when the intent carried no recognition result.
        if (activityData != null) {
            Logger.appendTag(TAG_DEVICE).d("Received Data: " + activityData.toString());
            // Get relevant data
            long ts = activityData.getTime() > 0 ? activityData.getTime() : System.currentTimeMillis() / 1000;
            // Save
            activityData.update(getBaseContext(), ts, null);
        }
        Logger.appendTag(TAG_DEVICE).d("DeviceRecognitionServiceIntent() - End");
    }

    ActivityData processIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            boolean isCycling = false, isDriving = false, isRunning = false, isStationary = false, isWalking = false, isUnknown = false;
            // Get a list of the probable activities
            List<DetectedActivity> list = result.getProbableActivities();
            for (DetectedActivity activity : list) {
                // The check is strictly above 10, so a confidence of exactly 10 is skipped. With
                // STILL at 80, TILTING at 15 and WALKING at 5, only isStationary becomes true,
                // because TILTING also maps to STILL and WALKING falls below the threshold.
                if (activity.getConfidence() > 10) {
                    switch (getActivityName(activity.getType())) {
                        case IN_VEHICLE:
                            isDriving = true;
                            break;
                        case ON_BICYCLE:
                            isCycling = true;
                            break;
                        case STILL:
                            isStationary = true;
                            break;
                        case RUNNING:
                            isRunning = true;
                            break;
                        case WALKING:
                            isWalking = true;
                            break;
                        // Catches UNKNOWN and any other type the mapping yields, so unrecognised
                        // activities still set isUnknown.
                        default:
                            isUnknown = true;
                            break;
                    }
                }
            }
            // The flags start false for every intent, so an activity missing from this result
            // leaves its flag false.
            return new ActivityData(isCycling, isDriving, isRunning, isStationary, isWalking, isUnknown);
        } else {
            Logger.appendTag(TAG_DEVICE).e("Intent had no data returned");
            return null;
        }
    }

    ActivityData.ActivityType getActivityName(int detectedActivityType) {
        switch (detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                return ActivityData.ActivityType.IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return ActivityData.ActivityType.ON_BICYCLE;
            // ON_FOOT carries no split between walking and running, so it is counted as walking.
            case DetectedActivity.ON_FOOT:
                return ActivityData.ActivityType.WALKING;
            case DetectedActivity.STILL:
                return ActivityData.ActivityType.STILL;
            case DetectedActivity.UNKNOWN:
                return ActivityData.ActivityType.UNKNOWN;
            // Tilting is treated as not moving and shares the STILL flag.
            case DetectedActivity.TILTING:
                return ActivityData.ActivityType.STILL;
            case DetectedActivity.WALKING:
                return ActivityData.ActivityType.WALKING;
            case DetectedActivity.RUNNING:
                return ActivityData.ActivityType.RUNNING;
        }
        // Any other code falls back to UNKNOWN rather than failing.
        return ActivityData.ActivityType.UNKNOWN;
    }
}
