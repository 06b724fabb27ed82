// Stand-in for the GCM Network Manager (com.google.android.gms.gcm, play-services-gcm), which is not
// served. Scheduling a task starts its service at once with the task's tag and extras.
package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * What a {@link GcmTaskService} gets for one run of a task: its tag and extras.
 */
public class TaskParams {

    private final String tag;
    private final Bundle extras;

    public TaskParams(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
