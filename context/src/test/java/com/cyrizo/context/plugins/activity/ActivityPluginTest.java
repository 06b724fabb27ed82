/*
 * Follows the activity-recognition plugin from start to stop under Robolectric. startSync runs the
 * plugin's one-time worker, which only schedules ActivityRecognitionJobIntent. Running that job by
 * hand registers with the shadowed recognition client, and a result delivered through it reaches
 * ActivityRecognitionBroadcast and is stored as ActivityData under "ctx.sdk.activity". After
 * stopSync unregisters, the captured broadcast intent is replayed through
 * DeviceRecognitionServiceIntent to show it stores the same data.
 */
package com.cyrizo.context.plugins.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyrizo.context.ContextManager;
import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.TestHost;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.models.BasicData;
import com.cyrizo.context.plugins.CyrizoContextPlugin;
import com.cyrizo.shadows.ShadowActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityPluginTest {

    @Test
    public void recognitionResultsBecomeActivityDataUntilThePluginStops() throws Exception {
        final Application app = TestHost.start();
        TestHost.connect(app, true);
        // Recognition is set up only after the ACTIVITY_RECOGNITION permission is granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        final CyrizoContextPlugin plugin = new CyrizoContextPlugin.Builder(ReservedContextPlugin.ACTIVITY).build();
        TestHost.off(() -> {
            ContextManager.startSync(app, plugin);
            return null;
        });

        // The worker enqueues the job that registers; it stores nothing itself.
        final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The job is found among pending jobs by its service class; the test runs it by hand
        // below.
        TestHost.await("registration job", () -> scheduler.getAllPendingJobs().stream().anyMatch(job ->
                job.getService().getClassName().equals(ActivityRecognitionJobIntent.class.getName())));
        TestHost.await("worker run", () -> workerState() == WorkInfo.State.SUCCEEDED);
        // Checked after the worker has succeeded, so an empty row shows the worker itself writes
        // no activity data.
        assertNull(TestHost.stored(app, "ctx.sdk.activity"));

        // The system runs the job; Play services delivers a result to ActivityRecognitionBroadcast.
        Robolectric.buildService(ActivityRecognitionJobIntent.class).create().get().onHandleWork(new Intent());
        assertTrue(ShadowActivityRecognitionClient.isRegistered());
        // Three detected activities with confidences 70, 20 and 10, timestamped now.
        ShadowActivityRecognitionClient.deliver(new ActivityRecognitionResult(List.of(
                new DetectedActivity(DetectedActivity.WALKING, 70),
                new DetectedActivity(DetectedActivity.TILTING, 20),
                new DetectedActivity(DetectedActivity.IN_VEHICLE, 10)), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        // Compared with equals, so the stored data must match all six flags of this value.
        final ActivityData expected = new ActivityData(false, false, false, true, true, false);
        TestHost.await("broadcast's activity", () -> expected.equals(stored(app)));

        // The result intent sent to the receiver is kept for replay; filtering on the component
        // skips unrelated broadcasts, and get() fails if none was sent.
        final Intent delivered = shadowOf(app).getBroadcastIntents().stream().filter(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(ActivityRecognitionBroadcast.class.getName())).findFirst().get();
        TestHost.off(() -> {
            ContextManager.stopSync(app, plugin);
            return null;
        });
        assertFalse(ShadowActivityRecognitionClient.isRegistered());

        // The older intent service turns the same result into the same data.
        TestHost.off(() -> {
            // The row is cleared so the next await can pass only on data written by the intent
            // service.
            ContextDatabase.getDatabase(app).basicDataDao().deleteAll();
            return null;
        });
        Robolectric.buildIntentService(DeviceRecognitionServiceIntent.class, delivered).create().get().onHandleIntent(delivered);
        TestHost.await("intent service's activity", () -> expected.equals(stored(app)));
    }

    /**
     * Reads the first WorkInfo of the worker's one-time unique work, rethrowing failures as
     * AssertionError.
     */
    private static WorkInfo.State workerState() {
        try {
            return WorkManager.getInstance().getWorkInfosForUniqueWork("ActivityContextPluginWorker_OneTimeWorker").get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Parses the stored JSON into ActivityData, or returns null when there is no row yet so awaits
     * keep polling.
     */
    private static ActivityData stored(Application app) {
        final BasicData row = TestHost.stored(app, "ctx.sdk.activity");
        if (row == null) return null;
        final ActivityData data = new ActivityData();
        data.fromJson(row.getValueAsString());
        return data;
    }
}
