/*
 * Exercises rules end to end against a GatewayStandIn: creating, paging and deleting rules,
 * reading and requesting evaluations, and letting ContextRulesService mirror the server's
 * evaluations into the local rule table. create() builds a rule whose predicate tests
 * ctx.sample.<lower-case name> for true. Got collects whatever any callback delivers, so each
 * asynchronous call can be awaited in turn. stored() reads the table off the main thread.
 * changed() lists the rule ids of every BROADCAST_RULE_CHANGED broadcast sent so far, so its list
 * only grows within a test.
 */
package com.cyrizo.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.PagedResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.models.internal.PagedResponse;
import com.cyrizo.commons.library.models.internal.QueryBuilder;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.models.Rule;
import com.cyrizo.context.models.RuleEvalutated;
import com.cyrizo.context.models.RulePredicate;
import com.cyrizo.context.utils.RuleBuilder;
import com.cyrizo.context.utils.RulesQueryParameters;
import com.cyrizo.gateway.GatewayStandIn;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final GatewayStandIn gateway = new GatewayStandIn();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.start();
        TestHost.connect(app, true);
        gateway.start(Collections.emptyList());
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void rulesAreCreatedPagedDeletedAndEvaluated() throws Exception {
        final Rule home = create("Home", false);
        assertEquals("Home", home.getName());
        assertEquals(GatewayStandIn.CREATOR_ID, home.getCreatorID());
        // The first rule the gateway holds carries Home's predicate in string form: the name, then
        // boolEq on ctx.sample.home.
        assertEquals("Home() :- (boolEq(ctx.sample.home,true))", gateway.getRules().get(0).get("stringRepresentation").getAsString());
        final Rule work = create("Work", true);

        final Got<Rule> page = new Got<>();
        // A page of one rule: the test expects Work, the later created, as its only item, while
        // getTotal still counts both.
        Rule.get(app, new RulesQueryParameters(new QueryBuilder().setPaging(1, 1)), page);
        final PagedResponse<Rule> rules = page.await();
        assertEquals(2, rules.getTotal());
        assertEquals(work.getId(), rules.getItems().get(0).getId());

        final Got<Void> deleted = new Got<>();
        home.delete(app, deleted);
        deleted.await();
        assertEquals(1, gateway.getRules().size());

        final Got<RuleEvalutated> evaluations = new Got<>();
        RuleEvalutated.get(app, new RulesQueryParameters(new QueryBuilder()), evaluations);
        // Got<RuleEvalutated> holds a paged response here, so the type is named explicitly for the
        // unchecked cast in await.
        final RuleEvalutated evaluation = evaluations.<PagedResponse<RuleEvalutated>>await().getItems().get(0);
        assertEquals(work.getId(), evaluation.getId());
        // Work was built with setDefaultEvaluationAsTrue, so its last result is expected to be
        // true.
        assertTrue(evaluation.isLastResult());

        final Got<Void> evaluated = new Got<>();
        RuleEvalutated.Companion.evaluateAll(app, evaluated, true);
        evaluated.await();
        // The third argument of evaluateAll is expected as allDevices in the evaluate request
        // body.
        assertTrue(gateway.getEvaluateRequests().get(0).get("allDevices").getAsBoolean());
    }

    @Test
    public void rulesServiceMirrorsEvaluationsAndBroadcastsChanges() throws Exception {
        final Rule home = create("Home", false);
        final Rule work = create("Work", true);

        // The first run, as registerForRules starts it, inserts both evaluations and announces each.
        ContextManager.registerForRules(app, 1, 1, TimeUnit.HOURS);
        // registerForRules starts the service through an intent; building the service from that
        // same intent and calling startCommand runs its first pass.
        final Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ContextRulesService.class, started).create().startCommand(0, 1);
        TestHost.await("evaluations stored", () -> stored().size() == 2);
        // One broadcast per inserted evaluation, in creation order.
        assertEquals(List.of(home.getId(), work.getId()), changed());

        // A stored result that differs from the server's is updated and announced; a gone rule is deleted.
        TestHost.off(() -> {
            // Home is stored as true against the server's false, so the next run finds a
            // difference.
            ContextDatabase.getDatabase(app).ruleDao().update(new RuleEvalutated(home.getId(), "Home", true));
            return null;
        });
        final Got<Void> deleted = new Got<>();
        work.delete(app, deleted);
        deleted.await();
        // The cast unboxes the Integer so assertEquals(long, long) is chosen; an int and an
        // Integer together would make the call ambiguous.
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, (int) runRules());
        // The list is cumulative: the third entry is Home, announced for its changed result, and
        // Work's removal adds no broadcast.
        assertEquals(List.of(home.getId(), work.getId(), home.getId()), changed());
        assertEquals(1, stored().size());
        // The row now holds the server's false for Home.
        assertFalse(stored().get(0).isLastResult());

        // A refused request leaves the table as it was.
        gateway.failWith(500);
        // With status 500 the run reports failure, and the Home row stays in place.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, (int) runRules());
        assertEquals(home.getId(), stored().get(0).getId());
    }

    private Integer runRules() throws Exception {
        // setupService creates the service before onRunTask is called off the main thread.
        final ContextRulesService service = Robolectric.setupService(ContextRulesService.class);
        return TestHost.off(() -> service.onRunTask(new TaskParams("Context_Rules", new Bundle())));
    }

    private List<RuleEvalutated> stored() {
        try {
            // Checked exceptions become AssertionError so stored() can be called inside await
            // conditions.
            return TestHost.off(() -> ContextDatabase.getDatabase(app).ruleDao().getAll());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The rule ids of the BROADCAST_RULE_CHANGED broadcasts sent so far. */
    private List<String> changed() {
        final List<String> ids = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (FlyingContextConstants.BROADCAST_RULE_CHANGED.equals(intent.getAction())) {
                // Each broadcast carries the evaluated rule as a parcelable extra; only its id is
                // kept.
                final RuleEvalutated rule = intent.getParcelableExtra(FlyingContextConstants.BROADCAST_RULE_CHANGED_PARAM_RULE);
                ids.add(rule.getId());
            }
        }
        return ids;
    }

    private Rule create(String name, boolean defaultEvaluated) {
        // For the name Home the predicate is equals on ctx.sample.home with true.
        final RuleBuilder.Builder builder = new RuleBuilder.Builder(name, RulePredicate.equals("ctx.sample." + name.toLowerCase(), true));
        if (defaultEvaluated) builder.setDefaultEvaluationAsTrue();
        final Got<Rule> created = new Got<>();
        Rule.create(app, builder.build(), created);
        return created.await();
    }

    /** Keeps what a callback delivered. */
    private static final class Got<T> implements ObjectResultCallback<T>, PagedResultCallback<T>, BasicResultCallback {
        /**
         * Volatile because the callback may run on another thread while await polls; done is
         * written last, so a reader that sees it also sees value or error.
         */
        private volatile Object value;
        private volatile CyrizoException error;
        private volatile boolean done;

        @Override
        public void onSuccess(T data) {
            value = data;
            done = true;
        }

        /**
         * The two onSuccess overloads erase to Object and PagedResponse, so one instance can serve
         * both object and paged calls.
         */
        @Override
        public void onSuccess(PagedResponse<T> page) {
            value = page;
            done = true;
        }

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onException(CyrizoException e) {
            error = e;
            done = true;
        }

        /** Waits for the callback and returns the delivered value, failing on an exception. */
        @SuppressWarnings("unchecked")
        <R> R await() {
            // The wait idles the main looper, so callbacks posted there run while waiting.
            TestHost.await("callback", () -> done);
            assertNull(error);
            // Unchecked: the caller picks R, and a wrong choice fails with ClassCastException at
            // the call site.
            return (R) value;
        }
    }
}
