/*
 * Runs the context module end to end against a GatewayStandIn instance. It connects a user, starts
 * the battery and network plugins, reads their stored values, and flushes them to the gateway. It
 * then creates a rule, runs the rules service and fetches the rule evaluations. Each async API
 * answers through a callback that stores the result in an AtomicReference, which TestHost.await
 * polls until it is set, and onException throws AssertionError. Device state is set through
 * Robolectric shadows before the plugins start.
 */
package com.cyrizo.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.PagedResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.models.internal.PagedResponse;
import com.cyrizo.commons.library.models.internal.QueryBuilder;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.models.ContextData;
import com.cyrizo.context.models.Rule;
import com.cyrizo.context.models.RuleEvalutated;
import com.cyrizo.context.models.RulePredicate;
import com.cyrizo.context.models.RulePredicateQuery;
import com.cyrizo.context.plugins.CyrizoContextPlugin;
import com.cyrizo.context.plugins.battery.BatteryData;
import com.cyrizo.context.plugins.network.NetworkData;
import com.cyrizo.context.utils.RuleBuilder;
import com.cyrizo.context.utils.RulesQueryParameters;
import com.cyrizo.gateway.GatewayStandIn;
import com.cyrizo.internal.db.CommonsDatabase;
import com.google.android.gms.gcm.TaskParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The module used as an app uses it. Only the host's part is played here: the gateway stand-in,
 * the commons SDK connecting an opted-in user, WorkManager, and the device's battery and network.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextSdkExample {

    @Test
    public void run() throws Exception {
        final GatewayStandIn gateway = new GatewayStandIn();
        // Started with an empty list and stopped in finally, so it stops even when an assertion
        // fails.
        gateway.start(Collections.emptyList());
        try {
            final Application app = TestHost.start();
            TestHost.connect(app, true);
            final ContextScope scope = new ContextScope(15, TimeUnit.MINUTES, app);
            TestHost.off(() -> {
                // onConnected gets the active user stored by TestHost.connect, read back through
                // CommonsDatabase.
                scope.onConnected(app, CommonsDatabase.getDatabase(app).userDao().getActiveUser());
                return null;
            });
            // Level 80 of scale 100, with charging status; the later assertEquals(80,
            // battery.getLevel()) depends on this level.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
            // An LTE mobile network in the CONNECTED state becomes the active network that
            // NetworkData reads.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
            // Grants exactly the two permissions the network plugin requests.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);

            // Start the plugins and read their values back.
            ContextManager.start(app, new CyrizoContextPlugin.Builder(ReservedContextPlugin.BATTERY).build());
            ContextManager.start(app, new CyrizoContextPlugin.Builder(ReservedContextPlugin.NETWORK_CONNECTIVITY).build());
            final BatteryData battery = read(app, ReservedContextPlugin.BATTERY.getKey(), BatteryData.class);
            final NetworkData network = read(app, ReservedContextPlugin.NETWORK_CONNECTIVITY.getKey(), NetworkData.class);
            System.out.println("Battery: " + battery.toJson());
            System.out.println("Network: " + network.toJson());
            assertEquals(80, battery.getLevel());

            // Upload what was collected.
            assertTrue(TestHost.off(() -> ContextManager.flushContextData(app)));
            System.out.println("Gateway received: " + gateway.getUploads());

            // Create a rule, sync the rules and read their evaluations.
            final RulePredicateQuery query = new RulePredicateQuery.Builder(RulePredicate.greaterThan(ReservedContextPlugin.BATTERY.getKey(), 50))
                    .and(RulePredicate.equals(ReservedContextPlugin.NETWORK_CONNECTIVITY.getKey(), true)).build();
            // The query joins a battery predicate of greater than 50 with a network connectivity
            // predicate of true; the battery set above is at 80.
            final AtomicReference<Rule> created = new AtomicReference<>();
            // The rule is built with setDefaultEvaluationAsTrue, and the last assertion expects
            // the first evaluation's isLastResult to be true.
            Rule.create(app, new RuleBuilder.Builder("Charged and online", query).setDefaultEvaluationAsTrue().build(), new ObjectResultCallback<Rule>() {
                @Override
                public void onSuccess(Rule rule) {
                    created.set(rule);
                }

                @Override
                public void onException(CyrizoException e) {
                    throw new AssertionError(e);
                }
            });
            TestHost.await("the created rule", () -> created.get() != null);
            System.out.println("Rule created: " + gateway.getRules());

            // setupService builds the service through Robolectric's create lifecycle.
            final ContextRulesService rulesService = Robolectric.setupService(ContextRulesService.class);
            // onRunTask is called directly with the Context_Rules tag, so the rules sync runs now
            // instead of when scheduled.
            TestHost.off(() -> rulesService.onRunTask(new TaskParams("Context_Rules", null)));
            System.out.println("Rule evaluations stored: " + TestHost.off(() -> ContextDatabase.getDatabase(app).ruleDao().getAll()));
            final AtomicReference<PagedResponse<RuleEvalutated>> evaluations = new AtomicReference<>();
            // The parameters are built from a fresh QueryBuilder with nothing set.
            RuleEvalutated.get(app, new RulesQueryParameters(new QueryBuilder()), new PagedResultCallback<RuleEvalutated>() {
                @Override
                public void onSuccess(PagedResponse<RuleEvalutated> page) {
                    evaluations.set(page);
                }

                @Override
                public void onException(CyrizoException e) {
                    throw new AssertionError(e);
                }
            });
            TestHost.await("the evaluations", () -> evaluations.get() != null);
            System.out.println("Evaluations from the gateway: " + evaluations.get().getItems());
            // Only the first item is checked, so the page must not be empty; an empty page fails
            // with IndexOutOfBoundsException.
            assertTrue(evaluations.get().getItems().get(0).isLastResult());
        } finally {
            gateway.stop();
        }
    }

    /**
     * Generic over the ContextData type, so callers get BatteryData or NetworkData without casts.
     */
    private static <T extends ContextData> T read(Application app, String pluginId, Class<T> type) throws Exception {
        // Polls until TestHost.stored finds data under the plugin id, so getData is not called
        // before the plugin has run.
        TestHost.await(pluginId, () -> TestHost.stored(app, pluginId) != null);
        final AtomicReference<T> value = new AtomicReference<>();
        ContextManager.getData(app, pluginId, type, new ObjectResultCallback<T>() {
            @Override
            public void onSuccess(T data) {
                value.set(data);
            }

            @Override
            public void onException(CyrizoException e) {
                throw new AssertionError(e);
            }
        });
        // The callback may run later, so the value is polled before it is returned.
        TestHost.await(pluginId + " value", () -> value.get() != null);
        assertNotNull(value.get());
        return value.get();
    }
}
