/*
 * Checks that ContextManager's register and unregister calls start and stop the GCM task services
 * and the WorkManager upload job. It also checks that each service's onInitializeTasks
 * re-registers its task from what registration saved. started() picks the last service intent with
 * a given task tag and then clears the record, so each call sees only intents started since the
 * previous one. stopped() drains the queue of stopped services. Both helpers consume Robolectric's
 * shadow state, so the order of calls within the test matters.
 */
package com.cyrizo.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyrizo.context.models.ContextPriority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void tasksAreScheduledCancelledAndReRegisteredFromPreferences() throws Exception {
        final Application app = TestHost.start();

        // Rules.
        ContextManager.registerForRules(app, 2, 1, TimeUnit.HOURS);
        assertEquals(ContextRulesService.class.getName(), started(app, "Context_Rules").getComponent().getClassName());
        ContextManager.unregisterFromRuleCollection(app);
        assertTrue(stopped(app).contains(ContextRulesService.class.getName()));
        // After unregistering, the test still expects onInitializeTasks to start Context_Rules
        // again.
        Robolectric.buildService(ContextRulesService.class).create().get().onInitializeTasks();
        started(app, "Context_Rules");

        // Upload, GCM form and WorkManager form.
        ContextManager.registerUploadingContext(app, ContextPriority.HIGH, 30, 30, TimeUnit.MINUTES);
        // The priority travels as an int extra holding ContextPriority.HIGH.getKey(); the default
        // of -1 makes a missing extra fail the assertion.
        assertEquals(ContextPriority.HIGH.getKey(), started(app, "Context_Uploading").getIntExtra("priority", -1));
        ContextManager.unregisterUploadingContext(app);
        assertTrue(stopped(app).contains(ContextUploadingService.class.getName()));
        Robolectric.buildService(ContextUploadingService.class).create().get().onInitializeTasks();
        started(app, "Context_Uploading");
        // The overload without a context schedules WorkManager work instead of a GCM task; its
        // state is read from the unique work ContextUploadingWorker.
        ContextManager.registerUploadingContext(20);
        assertEquals(WorkInfo.State.ENQUEUED, uploadWork());
        ContextManager.unregisterUploadingContext();
        assertEquals(WorkInfo.State.CANCELLED, uploadWork());

        // Plugin updates: a one-off and a periodic task; the custom classes survive re-initialization.
        final HashMap<String, String> classes = new HashMap<>();
        classes.put("custom.id", "com.example.CustomPluginService");
        ContextManager.registerForPluginUpdates(app, classes, 7200);
        // registerForPluginUpdates empties the map it is given, so the caller cannot reuse it
        // afterwards.
        assertTrue(classes.isEmpty());
        assertEquals(ContextPluginsService.class.getName(), started(app, "Context_Plugin_Once").getComponent().getClassName());
        // Re-initialization must bring back both the id and its class, as item0 and class0 on the
        // periodic Context_Plugin intent.
        Robolectric.buildService(ContextPluginsService.class).create().get().onInitializeTasks();
        final Intent periodic = started(app, "Context_Plugin");
        assertEquals("custom.id", periodic.getStringExtra("item0"));
        assertEquals("com.example.CustomPluginService", periodic.getStringExtra("class0"));
        ContextManager.unregisterPluginContext(app);
        assertTrue(stopped(app).contains(ContextPluginsService.class.getName()));
    }

    private static WorkInfo.State uploadWork() throws Exception {
        // get() blocks until the future completes; the last entry of the returned list is the one
        // checked.
        final List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosForUniqueWork("ContextUploadingWorker").get();
        return infos.get(infos.size() - 1).getState();
    }

    /** The last started service intent with the given GCM task tag; clears the started services. */
    private static Intent started(Application app, String tag) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // found keeps being overwritten, so the last matching intent wins.
            if (tag.equals(intent.getStringExtra("com.google.android.gms.gcm.TASK_TAG"))) found = intent;
        }
        assertNotNull("no task " + tag, found);
        // Clearing makes the next call see only services started after this one.
        shadowOf(app).clearStartedServices();
        return found;
    }

    private static List<String> stopped(Application app) {
        final List<String> names = new ArrayList<>();
        // getNextStoppedService removes each intent it returns, so a later call sees only services
        // stopped in between.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }
}
