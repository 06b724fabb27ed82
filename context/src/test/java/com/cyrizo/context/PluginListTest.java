/*
 * Checks that the plugin list served by a GatewayStandIn decides which context plugins are stored
 * and which periodic WorkManager jobs run. Each test starts the gateway with a list built by
 * plugin(...) and runs ContextPluginsService.onRunTask through sync(). It then reads back three
 * things: the plugin table through plugins(), the running retrievers through awaitRunning, and
 * each retriever's enqueued unique work through periodicWork. Database reads go through
 * TestHost.off because Room refuses them on the main thread. Waits go through TestHost.await,
 * which idles the main looper between checks. setUp gives every test a fresh database, a fresh
 * WorkManager and a connected, opted-in user, and tearDown stops the gateway so the next test can
 * start its own.
 */
package com.cyrizo.context;

import static com.cyrizo.gateway.GatewayStandIn.plugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyrizo.commons.library.api.results.callbacks.PagedResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.models.internal.PagedResponse;
import com.cyrizo.commons.library.models.internal.QueryBuilder;
import com.cyrizo.commons.library.models.internal.QueryParameters;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.models.internal.Plugin;
import com.cyrizo.context.plugins.CyrizoContextPlugin;
import com.cyrizo.context.plugins.weather.WeatherContextPluginWorker;
import com.cyrizo.gateway.GatewayStandIn;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PluginListTest {

    private final GatewayStandIn gateway = new GatewayStandIn();
    private Application app;

    @Before
    public void setUp() {
        app = TestHost.start();
        TestHost.connect(app, true);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void serverListStartsRestartsAndStopsPlugins() throws Exception {
        gateway.start(Arrays.asList(
                plugin("ctx.sdk.battery", "Battery", 900, true, true, true),
                plugin("ctx.sdk.device", "Language", 900, true, true, true),
                plugin("ctx.sdk.network", "Network", 900, true, true, true),
                plugin("ctx.sdk.carrier", "Carrier", 900, false, true, true),
                plugin("app.custom", "Custom", 900, true, false, true),
                plugin("app.other", "Other", 900, true, false, true)));

        final AtomicReference<PagedResponse<Plugin>> page = new AtomicReference<>();
        // Two per page, second page: with the six entries in the order given, the page holds the
        // third and fourth, network and carrier, while getTotal still counts all six.
        Plugin.get(app, new QueryParameters(new QueryBuilder().setPaging(2, 2)), callback(page, null));
        // Plugin.get answers through the callback, so the test polls the reference until onSuccess
        // has set it; the null failure reference is not touched on success.
        TestHost.await("second page", () -> page.get() != null);
        assertEquals(6, page.get().getTotal());
        assertEquals("ctx.sdk.network", page.get().getItems().get(0).getId());
        assertEquals("ctx.sdk.carrier", page.get().getItems().get(1).getId());
        assertEquals(2, page.get().getItems().size());

        // New supported plugins start, app.custom with the app's class; the disabled one and
        // app.other, which has no class, do not.
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, sync());
        // TreeMap keys sort, so app.custom comes before the ctx.sdk ids and the string is stable;
        // carrier and app.other are absent.
        assertEquals("{app.custom=900, ctx.sdk.battery=900, ctx.sdk.device=900, ctx.sdk.network=900}", plugins().toString());
        // WeatherContextPluginWorker appears without any weather plugin because sync() hands
        // app.custom that class in its extras.
        awaitRunning("[BatteryContextPluginWorker, LanguageContextPluginWorker, NetworkContextPluginWorker, WeatherContextPluginWorker]");
        // Kept to prove a restart later: a new enqueued work id under the same unique name means
        // the job was replaced, not left running.
        final UUID batteryWork = periodicWork("BatteryContextPluginWorker");

        // Battery's rate changes, language and app.custom are removed, network is disabled,
        // carrier is enabled.
        gateway.stop();
        gateway.start(Arrays.asList(
                plugin("ctx.sdk.battery", "Battery", 1800, true, true, true),
                plugin("ctx.sdk.network", "Network", 900, false, true, true),
                plugin("ctx.sdk.carrier", "Carrier", 900, true, true, true),
                plugin("app.other", "Other", 900, true, false, true)));
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, sync());
        // Only battery, now at 1800, and carrier, now enabled, remain; app.other still has no
        // class given in the extras.
        assertEquals("{ctx.sdk.battery=1800, ctx.sdk.carrier=900}", plugins().toString());
        awaitRunning("[BatteryContextPluginWorker, CarrierContextPluginWorker]");
        // The rate moves from 900 to 1800, so the test waits until battery's enqueued work has a
        // different id from batteryWork.
        TestHost.await("battery restarted", () -> !batteryWork.equals(periodicWork("BatteryContextPluginWorker")));
        // Removed or disabled plugins must have no enqueued work left; Weather goes because
        // app.custom left the list.
        assertNull(periodicWork("LanguageContextPluginWorker"));
        assertNull(periodicWork("NetworkContextPluginWorker"));
        assertNull(periodicWork("WeatherContextPluginWorker"));
    }

    @Test
    public void failedRequestReportsFailureAndKeepsPlugins() throws Exception {
        gateway.start(Arrays.asList(plugin("ctx.sdk.battery", "Battery", 900, true, true, true)));
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, sync());
        awaitRunning("[BatteryContextPluginWorker]");

        // From here the gateway answers with status 500, so both Plugin.get and the task run are
        // expected to fail.
        gateway.failWith(500);
        final AtomicReference<CyrizoException> failure = new AtomicReference<>();
        // Only the failure reference is given; the page reference is null, so this call relies on
        // onSuccess not being called.
        Plugin.get(app, new QueryParameters(new QueryBuilder()), callback(null, failure));
        TestHost.await("Plugin.get failure", () -> failure.get() != null);
        // A failed fetch gives RESULT_FAILURE and is not treated as an empty list: the stored
        // plugin, its retriever and its work all stay.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, sync());
        assertEquals("{ctx.sdk.battery=900}", plugins().toString());
        awaitRunning("[BatteryContextPluginWorker]");
        assertNotNull(periodicWork("BatteryContextPluginWorker"));
    }

    /**
     * Runs the plugin task as GCM would, off the main thread, with the app's custom plugin class in
     * the extras as registerForPluginUpdates puts it, and returns its result.
     */
    private int sync() throws Exception {
        final Bundle extras = new Bundle();
        // One item/class pair, so listOfItems is 1 and the keys use index 0.
        extras.putInt("listOfItems", 1);
        extras.putString("item0", "app.custom");
        // The tests later recognize app.custom's job by this class's simple name.
        extras.putString("class0", WeatherContextPluginWorker.class.getName());
        final ContextPluginsService service = Robolectric.buildService(ContextPluginsService.class).create().get();
        // onRunTask reads and writes Room, so it runs on a worker thread, and its result code is
        // returned to the caller.
        return TestHost.off(() -> service.onRunTask(new TaskParams("Context_Plugin", extras)));
    }

    /** The plugin table: id -> refresh rate. */
    private Map<String, Long> plugins() throws Exception {
        return TestHost.off(() -> {
            // Collected into a TreeMap so the printed map is sorted by id and can be compared as a
            // fixed string.
            final Map<String, Long> stored = new TreeMap<>();
            for (Plugin plugin : ContextDatabase.getDatabase(app).pluginDao().getAll())
                stored.put(plugin.getId(), plugin.getRefreshRate());
            return stored;
        });
    }

    /** Waits until the cyrizo_context_plugin table holds exactly these retrievers. */
    private void awaitRunning(String expected) {
        // Re-reads the table each round of TestHost.await; the TreeSet sorts the simple names and
        // drops duplicates before the string comparison.
        TestHost.await("running " + expected, () -> expected.equals(off(() -> {
            final Set<String> running = new TreeSet<>();
            for (CyrizoContextPlugin plugin : ContextDatabase.getDatabase(app).cyrizoContextPluginDAO().getAll())
                running.add(plugin.getContextPluginRetriever().getSimpleName());
            return running.toString();
        })));
    }

    /** The enqueued periodic work of a plugin, or null. */
    private static UUID periodicWork(String name) {
        return off(() -> {
            // Unique work is named after the worker's simple class name; only an ENQUEUED entry
            // counts, so cancelled or finished runs give null, and the lookup waits at most 10
            // seconds.
            for (WorkInfo info : WorkManager.getInstance().getWorkInfosForUniqueWork(name).get(10, TimeUnit.SECONDS))
                if (info.getState() == WorkInfo.State.ENQUEUED) return info.getId();
            return null;
        });
    }

    /**
     * Turns the checked exceptions of TestHost.off into AssertionError so it can be used inside
     * the BooleanSupplier lambdas given to TestHost.await.
     */
    private static <T> T off(Callable<T> call) {
        try {
            return TestHost.off(call);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each reference receives one outcome; pass null only for the outcome the test does not
     * expect, since calling that method would then throw NullPointerException.
     */
    private static PagedResultCallback<Plugin> callback(AtomicReference<PagedResponse<Plugin>> page, AtomicReference<CyrizoException> failure) {
        return new PagedResultCallback<Plugin>() {
            @Override
            public void onSuccess(PagedResponse<Plugin> response) {
                page.set(response);
            }

            @Override
            public void onException(CyrizoException e) {
                failure.set(e);
            }
        };
    }
}
