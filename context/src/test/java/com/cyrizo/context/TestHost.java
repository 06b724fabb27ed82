/*
 * Shared setup for the Robolectric tests. start() resets the ContextDatabase, the WorkManager and
 * any pending debounced upload, and connect() stores an active user and a JWT. off() and await()
 * let tests reach Room off the main thread and wait for asynchronous results. Tests call start()
 * before anything else, so nothing reads state left by a previous test.
 */
package com.cyrizo.context;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.cyrizo.commons.library.SharedElementsFactory;
import com.cyrizo.commons.library.models.User;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.models.BasicData;
import com.cyrizo.internal.Debouncer;
import com.cyrizo.internal.db.CommonsDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part in the tests: a fresh database and WorkManager, a connected user.
 */
public final class TestHost {

    private TestHost() {}

    /** A fresh application with its own database and WorkManager. */
    public static Application start() {
        final Application app = RuntimeEnvironment.getApplication();
        // An upload still queued by an earlier test would run against this test's database.
        Debouncer.getInstance().call(() -> { });
        // Drops the ContextDatabase instance kept from an earlier test.
        ContextDatabase.Companion.destroyInstance();
        // setDelegate swaps the WorkManager singleton, so WorkManager.getInstance() in the tests
        // returns this new instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().build(), new WorkManagerTaskExecutor(), true));
        return app;
    }

    /** Connects a user, as the commons SDK does, and saves its JWT. */
    public static void connect(Application app, boolean optedIn) {
        CommonsDatabase.getDatabase(app).userDao().setActiveUser(new User("user-1", optedIn));
        SharedElementsFactory.INSTANCE.get(app).setSavedJWTToken("jwt-1");
    }

    /** Runs the call off the main thread, where Room allows database access, and returns its value. */
    public static <T> T off(Callable<T> call) throws Exception {
        // A new single-thread executor per call; the shutdown in finally lets its thread end even
        // when get times out or the call throws.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // A slow call throws TimeoutException after 10 seconds; an exception from the call
            // arrives wrapped in ExecutionException.
            return executor.submit(call).get(10, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    /** The stored row of a plugin, or null. */
    public static BasicData stored(Application app, String pluginId) {
        try {
            // Checked exceptions become AssertionError so this can be used in await conditions.
            return off(() -> ContextDatabase.getDatabase(app).basicDataDao().get(pluginId));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(String what, BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // Idling first runs tasks posted to the main looper, such as callbacks, before the
            // condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // Polls every 20 ms until the 10-second deadline.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }
}
