package com.cyrizo.context.plugins.activity;

import android.app.IntentService;
import android.content.Intent;

import com.cyrizo.commons.library.logging.Logger;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

/**
 * Receives activity recognition results on a worker thread and turns them into an ActivityData
 * update.
 */
public class DeviceRecognitionServiceIntent extends IntentService {

    private final static String TAG_DEVICE = "DeviceRecognitionServiceIntent";
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public DeviceRecognitionServiceIntent() {
        super(TAG_DEVICE);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Logger.appendTag(TAG_DEVICE).d("onHandleIntent() - Start");

        final ActivityData activityData = processIntent(intent);
        if (activityData != null) {
            Logger.appendTag(TAG_DEVICE).d("Received Data: " + activityData.toString());

            long time = 0;
            if (activityData.getTime() > 0) {
                time = activityData.getTime();
            } else {
                // Falls back to the current time in whole seconds, not milliseconds. Integer
                // division truncates, so 5999 ms becomes 5.
                time = (System.currentTimeMillis() / 1000);
            }

            activityData.update(getBaseContext(), time, null);
        }

        Logger.appendTag(TAG_DEVICE).d("onHandleIntent() - End");
    }

    /**
     * This method will process the intent and extract the ActivityRecognitionResult from it.
     *
     * @param intent the returned intent with data from the Activity Recognition Service from Google.
     * @return a constructed ActivityData object with the results from the ActivityRecognitionResult
     * result.
     */
    ActivityData processIntent(final Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            boolean oIsDriving = false;
            boolean oIsOnBicycle = false;
            boolean oIsStill = false;
            boolean oIsRunning = false;
            boolean oIsWalking = false;
            boolean oIsUnknown = false;

            final List<DetectedActivity> detectedActivity = result.getProbableActivities();
            for (final DetectedActivity activity : detectedActivity) {
                // Only activities with confidence above 10 count, so a confidence of exactly 10 is
                // ignored. Several flags can be true at once when more than one activity passes.
                if (activity.getConfidence() > 10) {
                    switch (getActivityName(activity.getType())) {
                        case IN_VEHICLE:
                            oIsDriving = true;
                            break;
                        case ON_BICYCLE:
                            oIsOnBicycle = true;
                            break;
                        case STILL:
                            oIsStill = true;
                            break;
                        case RUNNING:
                            oIsRunning = true;
                            break;
                        case WALKING:
                            oIsWalking = true;
                            break;
                        default:
                            // Reached for UNKNOWN and for any type that getActivityName does not
                            // map, as long as its confidence is above 10.
                            oIsUnknown = true;
                    }
                }
            }

            // The argument order differs from the order the flags are declared in, with bicycle
            // before driving. Keep it matched to the constructor when editing.
            return new ActivityData(oIsOnBicycle, oIsDriving, oIsRunning, oIsStill, oIsWalking, oIsUnknown);
        }

        Logger.appendTag(TAG_DEVICE).e("Intent had no data returned");
        // Returning null makes onHandleIntent skip the update, so nothing is stored for this
        // intent.
        return null;
    }

    /**
     * This method will get the activity type by the ID specified.
     *
     * @param type the ID number for the activity recognition activity.
     * @return an ActivityType object from the ID specified.
     */
    ActivityData.ActivityType getActivityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return ActivityData.ActivityType.IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return ActivityData.ActivityType.ON_BICYCLE;
            // ON_FOOT is reported as WALKING, and TILTING as STILL, so these flags cannot tell
            // those types apart.
            case DetectedActivity.ON_FOOT:
                return ActivityData.ActivityType.WALKING;
            case DetectedActivity.WALKING:
                return ActivityData.ActivityType.WALKING;
            case DetectedActivity.TILTING:
            case DetectedActivity.STILL:
                return ActivityData.ActivityType.STILL;
            case DetectedActivity.RUNNING:
                return ActivityData.ActivityType.RUNNING;
            case DetectedActivity.UNKNOWN:
            default:
                return ActivityData.ActivityType.UNKNOWN;
        }
    }
}
