/*
 * Robolectric tests of ContextScope's lifecycle callbacks. They check the callbacks' effects on
 * the context database, WorkManager unique work, started and stopped services, and shared
 * preferences. Each test seeds state through the DAOs and ContextManager, then calls onStart,
 * onConnected, onOptedStateChange or onDisconnected. It then asserts directly or polls with
 * TestHost.await. Database work goes through the db and get helpers, and state reads the newest
 * WorkInfo for a unique work name.
 */
package com.cyrizo.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyrizo.commons.library.SharedElementsFactory;
import com.cyrizo.commons.library.models.User;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.models.BasicData;
import com.cyrizo.context.models.RuleEvalutated;
import com.cyrizo.context.models.internal.Plugin;
import com.cyrizo.context.plugins.CyrizoContextPlugin;
import com.cyrizo.context.plugins.battery.BatteryContextPluginWorker;
import com.cyrizo.context.plugins.beacon.BeaconActive;
import com.cyrizo.context.plugins.beacon.BeaconMonitored;
import com.cyrizo.context.plugins.beacon.BeaconType;
import com.cyrizo.context.plugins.carrier.CarrierContextPluginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContextScopeTest {

    private static final String UPLOAD = "ContextUploadingWorker";
    /**
     * Battery work is looked up by the worker's simple class name, and its one-time run by that
     * name plus "_OneTimeWorker".
     */
    private static final String BATTERY = BatteryContextPluginWorker.class.getSimpleName();
    private final Application app = TestHost.start();
    private final ContextDatabase database = ContextDatabase.getDatabase(app);
    /**
     * The map entry links the id "custom.id" to CarrierContextPluginService; both the
     * started-service check and the disconnect step rely on it.
     */
    private final ContextScope scope = new ContextScope(20, TimeUnit.MINUTES, new HashMap<>(Collections.singletonMap("custom.id", CarrierContextPluginService.class)));

    @Test
    public void connectAndStartSetUpOnlyForAnOptedInUserWithAToken() throws Exception {
        TestHost.connect(app, true);

        // Starting without a token only logs.
        SharedElementsFactory.INSTANCE.get(app).setSavedJWTToken("");
        new ContextScope(20, TimeUnit.MINUTES, app).onStart();
        // Waiting for a log under the Cyrizo-ContextScope tag makes sure onStart has acted before
        // the upload state is checked.
        TestHost.await("log", () -> !ShadowLog.getLogsForTag("Cyrizo-ContextScope").isEmpty());
        assertNull(state(UPLOAD));
        db(() -> {
            // A basic data row and a stored battery plugin are inserted so that onConnected's
            // clearing and resuming can be observed.
            database.basicDataDao().insert(new BasicData("ctx.sdk.carrier", 1, false, "{}"));
            database.cyrizoContextPluginDAO().insert(new CyrizoContextPlugin(300, 900, false, BatteryContextPluginWorker.class));
        });

        // Connecting clears basic data, schedules the upload and plugin updates, resumes the plugins.
        db(() -> scope.onConnected(app, new User("user-1", true)));
        assertNull(TestHost.stored(app, "ctx.sdk.carrier"));
        assertEquals(WorkInfo.State.ENQUEUED, state(UPLOAD));
        // Looks for a started service intent whose TASK_TAG extra is Context_Plugin and whose
        // class0 extra names the scope's CarrierContextPluginService.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> "Context_Plugin".equals(i.getStringExtra("com.google.android.gms.gcm.TASK_TAG"))
                && CarrierContextPluginService.class.getCanonicalName().equals(i.getStringExtra("class0"))));
        // Polled, since the resumed battery work may not be enqueued yet when onConnected returns.
        TestHost.await("resumed plugin", () -> state(BATTERY) == WorkInfo.State.ENQUEUED);

        // Starting with the stored user and token sets up as well.
        WorkManager.getInstance().cancelUniqueWork(UPLOAD);
        TestHost.connect(app, true);
        new ContextScope(20, TimeUnit.MINUTES, app).onStart();
        TestHost.await("upload worker", () -> state(UPLOAD) == WorkInfo.State.ENQUEUED);
    }

    @Test
    public void optOutClearsAndPausesDisconnectStopsStoredPlugins() throws Exception {
        TestHost.connect(app, true);
        // A sticky ACTION_BATTERY_CHANGED gives the battery plugin something to read when it runs.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        db(() -> {
            database.cyrizoContextPluginDAO().insert(new CyrizoContextPlugin(300, 900, false, BatteryContextPluginWorker.class));
            scope.onConnected(app, new User("user-1", true));
            // These rows are inserted after onConnected, which clears basic data, so they survive
            // until the opt-out has to clear them.
            database.basicDataDao().insert(new BasicData("ctx.sdk.battery", 1, false, "{}"));
            database.beaconMonitoredDao().insert(new BeaconMonitored(BeaconType.IBeacon, "uuid-1"));
            database.beaconActiveDao().insert(new BeaconActive(BeaconType.IBeacon, "uuid-1", "1", "2", 100));
            database.ruleDao().insert(new RuleEvalutated("rule-1", "Home", true));
            database.pluginDao().insert(new Plugin("ctx.sdk.battery", "Battery", 900, true, true, true));
        });
        ContextManager.registerForRules(app, 1, 1, TimeUnit.HOURS);
        // Waits until the plugin is marked running and its one-time run has finished, so the
        // opt-out acts on a running plugin.
        TestHost.await("resumed and run", () -> batteryRunning()
                && state(BATTERY + "_OneTimeWorker").isFinished());

        db(() -> scope.onOptedStateChange(app, false));
        assertTrue(ContextScope.getContextPreferences(app).getAll().isEmpty());
        assertTrue(get(() -> database.basicDataDao().getAllNotSent().isEmpty() && database.beaconMonitoredDao().getAll().isEmpty()
                && database.beaconActiveDao().getAll().isEmpty() && database.ruleDao().getAll().isEmpty() && database.pluginDao().getAll().isEmpty()));
        assertEquals(WorkInfo.State.CANCELLED, state(UPLOAD));
        final List<String> stopped = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        assertTrue(stopped.containsAll(Arrays.asList(ContextRulesService.class.getName(),
                ContextUploadingService.class.getName(), ContextPluginsService.class.getName())));
        TestHost.await("paused", () -> !batteryRunning());
        assertEquals(WorkInfo.State.CANCELLED, state(BATTERY));

        // Disconnecting stops (deletes) the stored plugins the scope knows.
        db(() -> {
            // startSync stores CarrierContextPluginService so that onDisconnected has a stored
            // plugin to stop.
            ContextManager.startSync(app, new CyrizoContextPlugin.Builder(CarrierContextPluginService.class).build());
            // A Plugin row under the scope's "custom.id" key, which disconnecting must also
            // remove.
            database.pluginDao().insert(new Plugin("custom.id", "Custom", 60, true, false, true));
            scope.onDisconnected(app, "jwt-1");
        });
        // Stopping deletes the stored plugin, so getSingle returns null; the check is polled
        // because the stop is not immediate.
        TestHost.await("custom plugin stopped", () -> get(() -> database.cyrizoContextPluginDAO().getSingle(CarrierContextPluginService.class.getName()) == null));
        assertTrue(get(() -> database.pluginDao().getAll().isEmpty()));
    }

    private boolean batteryRunning() {
        return get(() -> database.cyrizoContextPluginDAO().getSingle(BatteryContextPluginWorker.class.getName()).isRunning());
    }

    private static WorkInfo.State state(String uniqueName) {
        final List<WorkInfo> infos = get(() -> WorkManager.getInstance().getWorkInfosForUniqueWork(uniqueName).get());
        // Takes the last WorkInfo in the list as the current one, and returns null when the name
        // has never been enqueued.
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    private static void db(Runnable r) throws Exception {
        // Wraps the Runnable as a Callable returning null so that TestHost.off can take it.
        TestHost.off(() -> {
            r.run();
            return null;
        });
    }

    private static <T> T get(Callable<T> c) {
        try {
            return TestHost.off(c);
        } catch (Exception e) {
            // Turns checked exceptions into AssertionError so that get can be used inside lambdas
            // and assertions.
            throw new AssertionError(e);
        }
    }
}
