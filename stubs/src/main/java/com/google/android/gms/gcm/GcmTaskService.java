// Stand-in for the GCM Network Manager (com.google.android.gms.gcm, play-services-gcm), which is not
// served. Scheduling a task starts its service at once with the task's tag and extras.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that runs the tasks {@link GcmNetworkManager} schedules for it, one at a time on a
 * worker thread.
 */
public abstract class GcmTaskService extends Service {

    /**
     * Intent extra carrying the task's tag; the task's own extras sit beside it.
     */
    static final String EXTRA_TAG = "com.google.android.gms.gcm.TASK_TAG";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Runs one task.
     *
     * @return {@link GcmNetworkManager#RESULT_SUCCESS} or {@link GcmNetworkManager#RESULT_FAILURE}
     */
    public abstract int onRunTask(TaskParams params);

    /**
     * Called when scheduled tasks were lost (e.g. after an update of the app), for the service
     * to schedule its tasks again. Nothing to do here.
     */
    public void onInitializeTasks() {
    }

    /**
     * Runs the task named in the intent on the worker thread, then stops this start of the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle extras = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        final String tag = extras.getString(EXTRA_TAG);
        extras.remove(EXTRA_TAG);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The code onRunTask returns is discarded here, whereas Play services acts on it
                // and retries a task that asks to be rescheduled.
                onRunTask(new TaskParams(tag, extras));
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
