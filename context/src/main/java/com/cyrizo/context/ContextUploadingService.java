/*
 * Uploads collected context data periodically as a GCM task. onInitializeTasks registers the
 * upload again at HIGH priority, using the interval saved in preferences or one hour (3600
 * seconds) if none is saved, for both time arguments; each run flushes the stored context data.
 */
package com.cyrizo.context;

import android.content.SharedPreferences;

import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.context.models.ContextPriority;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.util.concurrent.TimeUnit;

public class ContextUploadingService extends GcmTaskService {
    private static final String TAG = "ContextUploadingService";

    public static final String PREF_REFRESH_RATE = "updateRate-ContextUpload";

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        final SharedPreferences preferences = ContextScope.getContextPreferences(getBaseContext());
        final long numberOfSeconds = preferences.getLong(PREF_REFRESH_RATE, 60 * 60);
        ContextManager.registerUploadingContext(getBaseContext(), ContextPriority.HIGH, numberOfSeconds, numberOfSeconds, TimeUnit.SECONDS);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        Logger.appendTag(TAG).d("Starting Context Uploading...");
        ContextManager.flushContextData(getBaseContext(), null);
        Logger.appendTag(TAG).d("Finished Context Uploading");
        // Success is reported whatever the flush did, since it returns nothing that is checked.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    @Override
    public void onDestroy() {
        Logger.appendTag(TAG).d("Destroyed Context Uploading");
        super.onDestroy();
    }
}
