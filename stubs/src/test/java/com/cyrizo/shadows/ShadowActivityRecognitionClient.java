/*
 * Stand-in for Google Play services on the device (the activity recognition service behind
 * ActivityRecognitionClient): a Robolectric shadow that keeps the requested PendingIntent and
 * delivers results to it as Play services would.
 */
package com.cyrizo.shadows;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Requests and removals complete at once. The PendingIntent of the last request stays registered
 * until it is removed; {@link #deliver} sends a result to it.
 */
@Implements(ActivityRecognitionClient.class)
public class ShadowActivityRecognitionClient {

    /**
     * The extra ActivityRecognitionResult.hasResult/extractResult read.
     */
    private static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private static PendingIntent registeredIntent;
    private static Context registeredContext;

    @RealObject
    private ActivityRecognitionClient realClient;

    @Implementation
    protected Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        // detectionIntervalMillis is ignored: results arrive only when deliver is called, not
        // about once per interval as Play services sends them.
        registeredIntent = callbackIntent;
        registeredContext = realClient.getApplicationContext();
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        if (callbackIntent.equals(registeredIntent))
            registeredIntent = null;
        return Tasks.forResult(null);
    }

    /**
     * Whether a PendingIntent is registered for activity updates.
     */
    public static boolean isRegistered() {
        return registeredIntent != null;
    }

    /**
     * Sends the result to the registered PendingIntent, serialized into its extra as Play services
     * does. Returns false when no PendingIntent is registered.
     */
    public static boolean deliver(ActivityRecognitionResult result) throws PendingIntent.CanceledException {
        if (registeredIntent == null)
            return false;
        Intent intent = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, EXTRA_ACTIVITY_RESULT);
        registeredIntent.send(registeredContext, 0, intent);
        return true;
    }
}
