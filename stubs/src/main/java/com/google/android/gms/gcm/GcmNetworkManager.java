// Stand-in for the GCM Network Manager (com.google.android.gms.gcm, play-services-gcm), which is not
// served. Scheduling a task starts its service at once with the task's tag and extras.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Schedules tasks for {@link GcmTaskService}s. This stand-in runs a task as soon as it is
 * scheduled, by starting its service with the task's tag and extras.
 */
public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;

    private static GcmNetworkManager instance;

    private final Context context;
    private final Map<String, Task> tasks = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    /**
     * @return the manager of the application the context belongs to
     */
    public static synchronized GcmNetworkManager getInstance(Context context) {
        final Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new GcmNetworkManager(application);
        }
        return instance;
    }

    /**
     * Keeps the task under its tag and starts its service. A task whose tag is already scheduled
     * is ignored unless it is set to update the current one.
     */
    public synchronized void schedule(Task task) {
        if (tasks.containsKey(task.getTag()) && !task.isUpdateCurrent()) {
            return;
        }
        tasks.put(task.getTag(), task);
        final Intent intent = new Intent().setClassName(context, task.getServiceName());
        if (task.getExtras() != null) {
            intent.putExtras(task.getExtras());
        }
        intent.putExtra(GcmTaskService.EXTRA_TAG, task.getTag());
        context.startService(intent);
    }

    /**
     * Forgets the task with the given tag and stops its service.
     */
    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        tasks.remove(tag);
        // Stopping the whole service goes further than the Play services manager, whose cancel
        // only drops the scheduled task and leaves a task already running alone.
        context.stopService(new Intent(context, service));
    }
}
