/*
 * Checks how ContextManager schedules, pauses, resumes, refreshes and stops context plugins, in
 * both their WorkManager worker form and their service form. Each action goes through run, which
 * hands it to TestHost.off. Its effect is read back from three places: the plugin row in
 * ContextDatabase keyed by retriever class name (row), the state of the unique work named after
 * the worker (state), and the services Robolectric recorded as started or stopped. Steps within a
 * test build on the rows, work and recorded services the previous steps left, so their order
 * matters.
 */
package com.cyrizo.context.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.NotConnectedException;
import com.cyrizo.commons.library.exceptions.UserOptedOutException;
import com.cyrizo.context.ContextManager;
import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.TestHost;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.models.ContextData;
import com.cyrizo.context.plugins.battery.BatteryContextPluginService;
import com.cyrizo.context.plugins.battery.BatteryContextPluginWorker;
import com.cyrizo.context.plugins.carrier.CarrierContextPluginService;
import com.cyrizo.context.plugins.language.LanguageContextPluginWorker;
import com.cyrizo.context.plugins.weather.WeatherContextPluginService;
import com.cyrizo.context.services.CyrizoContextPluginService;
import com.cyrizo.internal.db.CommonsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PluginLifecycleTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own Application from
     * TestHost.start.
     */
    private final Application app = TestHost.start();

    /**
     * Declared only here and absent from the manifest, as the second test shows, so startSync must
     * refuse it; its methods return minimal values.
     */
    public static class UndeclaredService extends CyrizoContextPluginService {
        @Override public ContextData getData() { return null; }
        @Override public boolean isSupported() { return true; }
        @Override public String[] getRequiredPermissions() { return new String[0]; }
        @Override public void initialize(Bundle options) { }
    }

    @Test
    public void workerIsScheduledPausedResumedRefreshedAndStopped() throws Exception {
        TestHost.connect(app, true);
        // A sticky battery broadcast gives the battery worker a current battery intent to read.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        final CyrizoContextPlugin battery = new CyrizoContextPlugin.Builder(ReservedContextPlugin.BATTERY).build();
        // The periodic work is enqueued under the worker's simple class name, and its one-time run
        // under that name plus "_OneTimeWorker".
        final String name = BatteryContextPluginWorker.class.getSimpleName();

        run(() -> ContextManager.startSync(app, battery));
        assertEquals(WorkInfo.State.ENQUEUED, state(name));
        assertTrue(row(BatteryContextPluginWorker.class).isRunning());
        // Starting also runs the worker once, which writes the "ctx.sdk.battery" row.
        TestHost.await("one-time run", () -> TestHost.stored(app, "ctx.sdk.battery") != null);

        // Pausing cancels the periodic work and marks the row not running, but keeps the row.
        run(() -> ContextManager.pauseSync(app, battery));
        assertEquals(WorkInfo.State.CANCELLED, state(name));
        assertFalse(row(BatteryContextPluginWorker.class).isRunning());

        run(() -> ContextManager.resumeAllSync(app));
        assertEquals(WorkInfo.State.ENQUEUED, state(name));
        assertTrue(row(BatteryContextPluginWorker.class).isRunning());

        // refreshAll runs the running plugin once more (after resume's own run): its row comes back.
        TestHost.await("resume run", () -> state(name + "_OneTimeWorker").isFinished());
        run(() -> ContextDatabase.getDatabase(app).basicDataDao().deleteAll());
        // null means refreshAll reported success.
        assertNull(refreshAll());
        TestHost.await("refreshed row", () -> TestHost.stored(app, "ctx.sdk.battery") != null);

        run(() -> ContextManager.stopSync(app, battery));
        // Unlike pause, stopSync removes the plugin row entirely.
        assertNull(row(BatteryContextPluginWorker.class));

        // An opted-out user's plugin is stored but not started; refreshAll reports why.
        TestHost.connect(app, false);
        final CyrizoContextPlugin language = new CyrizoContextPlugin.Builder(ReservedContextPlugin.LANGUAGE).build();
        run(() -> ContextManager.startSync(app, language));
        assertFalse(row(LanguageContextPluginWorker.class).isRunning());
        // The row exists but no work was ever enqueued, so state finds no WorkInfo and returns
        // null.
        assertNull(state(LanguageContextPluginWorker.class.getSimpleName()));
        assertTrue(refreshAll() instanceof UserOptedOutException);
        // With no active user, refreshAll reports NotConnectedException instead.
        CommonsDatabase.getDatabase(app).userDao().setActiveUser(null);
        assertTrue(refreshAll() instanceof NotConnectedException);
    }

    @Test
    public void servicesAreScheduledOrStartedAndReplaceTheirWorker() throws Exception {
        TestHost.connect(app, true);
        // false selects the service form; the first refresh time, 120 s, is what the GCM task
        // carries as EXTRA_MINIMUM_REFRESH_TIME.
        final CyrizoContextPlugin battery = new CyrizoContextPlugin.Builder(ReservedContextPlugin.BATTERY, false)
                .setRefreshTime(120, 60, TimeUnit.SECONDS).build();

        // 60 s or more: a GCM task, its period saved for the service's onInitializeTasks.
        run(() -> ContextManager.startSync(app, battery));
        assertEquals(120, started("BatteryContextPluginService").getLongExtra(CyrizoContextPlugin.EXTRA_MINIMUM_REFRESH_TIME, 0));
        assertTrue(row(BatteryContextPluginService.class).isRunning());
        // Clearing recorded starts shows onInitializeTasks schedules the task anew from the saved
        // period, rather than the assertion reading the earlier intent.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(BatteryContextPluginService.class).create().get().onInitializeTasks();
        assertEquals(120, started("BatteryContextPluginService").getLongExtra(CyrizoContextPlugin.EXTRA_MINIMUM_REFRESH_TIME, 0));

        // Under 60 s: a foreground service carrying its notification.
        final CyrizoContextPlugin carrier = new CyrizoContextPlugin.Builder(ReservedContextPlugin.CARRIER, false)
                .setRefreshTime(30, 30, TimeUnit.SECONDS).setForegroundServiceNotification(new Notification()).build();
        shadowOf(app).clearStartedServices();
        run(() -> ContextManager.startSync(app, carrier));
        // After clearing, the first recorded start is the carrier service itself, not a GCM task
        // intent.
        final Intent foreground = shadowOf(app).getNextStartedService();
        assertEquals(CarrierContextPluginService.class.getName(), foreground.getComponent().getClassName());
        assertNotNull(foreground.getParcelableExtra(CyrizoContextPlugin.EXTRA_NOTIFICATION));
        assertTrue(row(CarrierContextPluginService.class).isRunning());

        // A service of a subclass of a plugin service (weather is the location service) starts too.
        run(() -> ContextManager.startSync(app, new CyrizoContextPlugin.Builder(ReservedContextPlugin.WEATHER, false).build()));
        assertTrue(row(WeatherContextPluginService.class).isRunning());

        // A service missing from the manifest is neither started nor stored.
        shadowOf(app).clearStartedServices();
        run(() -> ContextManager.startSync(app, new CyrizoContextPlugin.Builder(UndeclaredService.class).build()));
        // An undeclared service leaves no recorded start and no row.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(row(UndeclaredService.class));

        // Starting the worker form removes the service form, and the reverse.
        run(() -> ContextManager.startSync(app, new CyrizoContextPlugin.Builder(ReservedContextPlugin.BATTERY).build()));
        // The removal may finish after startSync returns, so it is awaited.
        TestHost.await("service record removed", () -> row(BatteryContextPluginService.class) == null);
        assertEquals(BatteryContextPluginService.class.getName(), stopped());
        // Starting the service form again cancels the worker's work and removes its row.
        run(() -> ContextManager.startSync(app, battery));
        TestHost.await("worker record removed", () -> row(BatteryContextPluginWorker.class) == null);
        assertEquals(WorkInfo.State.CANCELLED, state(BatteryContextPluginWorker.class.getSimpleName()));

        run(() -> ContextManager.stopSync(app, battery));
        assertEquals(BatteryContextPluginService.class.getName(), stopped());
        assertNull(row(BatteryContextPluginService.class));
    }

    /**
     * Wraps a Runnable as a Callable that returns null so it can go through TestHost.off.
     */
    private static void run(Runnable r) throws Exception {
        TestHost.off(() -> {
            r.run();
            return null;
        });
    }

    /**
     * Looks up the stored plugin by the retriever's class name; null when none is stored.
     */
    private CyrizoContextPlugin row(Class<?> retriever) {
        return get(() -> ContextDatabase.getDatabase(app).cyrizoContextPluginDAO().getSingle(retriever.getName()));
    }

    /**
     * With several WorkInfos under one unique name, the last in the list is taken as current; an
     * empty list gives null, which is how never-enqueued work shows.
     */
    private static WorkInfo.State state(String uniqueName) {
        final List<WorkInfo> infos = get(() -> WorkManager.getInstance().getWorkInfosForUniqueWork(uniqueName).get());
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    /**
     * Rethrows TestHost.off's checked exceptions as AssertionError so helpers can be called inside
     * lambdas and assertions.
     */
    private static <T> T get(Callable<T> call) {
        try {
            return TestHost.off(call);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Filters recorded starts by GCM task tag and keeps the last match via reduce, so the newest
     * scheduling wins; get() throws if none matched.
     */
    private Intent started(String tag) {
        return shadowOf(app).getAllStartedServices().stream()
                .filter(i -> tag.equals(i.getStringExtra("com.google.android.gms.gcm.TASK_TAG"))).reduce((a, b) -> b).get();
    }

    private String stopped() {
        return shadowOf(app).getNextStoppedService().getComponent().getClassName();
    }

    /** Runs refreshAll and returns the exception it reports, or null on success. */
    private CyrizoException refreshAll() {
        // Success stores Boolean.TRUE, so either outcome makes the holder non-null and ends the
        // wait, while only an exception is returned.
        final AtomicReference<Object> outcome = new AtomicReference<>();
        ContextManager.refreshAll(app, new BasicResultCallback() {
            @Override public void onSuccess() { outcome.set(Boolean.TRUE); }
            @Override public void onException(CyrizoException e) { outcome.set(e); }
        });
        TestHost.await("refreshAll callback", () -> outcome.get() != null);
        return outcome.get() instanceof CyrizoException ? (CyrizoException) outcome.get() : null;
    }
}
