package com.cyrizo.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.cyrizo.context.services.CyrizoContextPluginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContextScopeTest {

    private static final String UPLOAD = "ContextUploadingWorker";
    private static final String BATTERY = BatteryContextPluginWorker.class.getSimpleName();

    @Test
    public void connectAndStartSetUpOnlyForAnOptedInUserWithAToken() throws Exception {
        final Application app = TestHost.start();
        TestHost.connect(app, true);
        db(app, () -> {
            ContextDatabase.getDatabase(app).basicDataDao().insert(new BasicData("ctx.sdk.battery", 1, false, "{}"));
            ContextDatabase.getDatabase(app).cyrizoContextPluginDAO().insert(new CyrizoContextPlugin(300, 900, false, BatteryContextPluginWorker.class));
        });

        // Starting without a token only logs.
        SharedElementsFactory.INSTANCE.get(app).setSavedJWTToken("");
        new ContextScope(20, TimeUnit.MINUTES, app).onStart();
        TestHost.await("log", () -> !ShadowLog.getLogsForTag("Cyrizo-ContextScope").isEmpty());
        assertNull(state(UPLOAD));

        // Connecting clears basic data, schedules the upload and plugin updates, resumes the plugins.
        final HashMap<String, Class<? extends CyrizoContextPluginService>> classes = new HashMap<>();
        classes.put("custom.id", CarrierContextPluginService.class);
        final ContextScope scope = new ContextScope(20, TimeUnit.MINUTES, classes);
        db(app, () -> scope.onConnected(app, new User("user-1", true)));
        assertNull(TestHost.stored(app, "ctx.sdk.battery"));
        assertEquals(WorkInfo.State.ENQUEUED, state(UPLOAD));
        Intent pluginUpdates = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if ("Context_Plugin".equals(intent.getStringExtra("com.google.android.gms.gcm.TASK_TAG"))) pluginUpdates = intent;
        }
        assertEquals(CarrierContextPluginService.class.getCanonicalName(), pluginUpdates.getStringExtra("class0"));
        TestHost.await("resumed plugin", () -> state(BATTERY) == WorkInfo.State.ENQUEUED);

        // Starting with the stored user and token sets up as well.
        WorkManager.getInstance().cancelUniqueWork(UPLOAD);
        TestHost.connect(app, true);
        new ContextScope(20, TimeUnit.MINUTES, app).onStart();
        TestHost.await("upload worker", () -> state(UPLOAD) == WorkInfo.State.ENQUEUED);
    }

    @Test
    public void optOutClearsAndPausesDisconnectStopsStoredPlugins() throws Exception {
        final Application app = TestHost.start();
        TestHost.connect(app, true);
        final HashMap<String, Class<? extends CyrizoContextPluginService>> classes = new HashMap<>();
        classes.put("custom.id", CarrierContextPluginService.class);
        final ContextScope scope = new ContextScope(20, TimeUnit.MINUTES, classes);
        final ContextDatabase database = ContextDatabase.getDatabase(app);
        db(app, () -> {
            ContextManager.startSync(app, new CyrizoContextPlugin.Builder(ReservedContextPlugin.BATTERY).build());
            scope.onConnected(app, new User("user-1", true));
            database.basicDataDao().insert(new BasicData("ctx.sdk.battery", 1, false, "{}"));
            database.beaconMonitoredDao().insert(new BeaconMonitored(BeaconType.IBeacon, "uuid-1"));
            database.beaconActiveDao().insert(new BeaconActive(BeaconType.IBeacon, "uuid-1", "1", "2", 100));
            database.ruleDao().insert(new RuleEvalutated("rule-1", "Home", true));
            database.pluginDao().insert(new Plugin("ctx.sdk.battery", "Battery", 900, true, true, true));
        });
        ContextManager.registerForRules(app, 1, 1, TimeUnit.HOURS);

        db(app, () -> scope.onOptedStateChange(app, false));
        assertTrue(ContextScope.getContextPreferences(app).getAll().isEmpty());
        assertTrue(db(app, () -> database.basicDataDao().getAllNotSent().isEmpty() && database.beaconMonitoredDao().getAll().isEmpty()
                && database.beaconActiveDao().getAll().isEmpty() && database.ruleDao().getAll().isEmpty() && database.pluginDao().getAll().isEmpty()));
        assertEquals(WorkInfo.State.CANCELLED, state(UPLOAD));
        final List<String> stopped = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        assertTrue(stopped.containsAll(java.util.Arrays.asList(ContextRulesService.class.getName(),
                ContextUploadingService.class.getName(), ContextPluginsService.class.getName())));
        TestHost.await("battery paused", () -> state(BATTERY) == WorkInfo.State.CANCELLED);
        assertFalse(db(app, () -> database.cyrizoContextPluginDAO().getSingle(BatteryContextPluginWorker.class.getName()).isRunning()));

        // Disconnecting stops (deletes) the stored plugins the scope knows.
        db(app, () -> {
            ContextManager.startSync(app, new CyrizoContextPlugin.Builder(CarrierContextPluginService.class).build());
            database.pluginDao().insert(new Plugin("custom.id", "Custom", 60, true, false, true));
        });
        db(app, () -> scope.onDisconnected(app, "jwt-1"));
        TestHost.await("custom plugin stopped", () -> db(app, () -> database.cyrizoContextPluginDAO().getSingle(CarrierContextPluginService.class.getName()) == null));
        assertTrue(db(app, () -> database.pluginDao().getAll().isEmpty()));
    }

    private static WorkInfo.State state(String uniqueName) {
        try {
            final List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosForUniqueWork(uniqueName).get();
            return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void db(Application app, Runnable r) throws Exception {
        TestHost.off(() -> {
            r.run();
            return null;
        });
    }

    private static <T> T db(Application app, Callable<T> c) {
        try {
            return TestHost.off(c);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
