/*
 * Checks how stored context values reach the gateway through three routes. The first is the
 * debounced upload after a plugin sync, the second is the refresh done by ContextUploadingWorker,
 * and the third is flushContextData, in its callback and boolean forms and through the GCM upload
 * service. battery() sets the sticky battery broadcast so the uploaded level can be predicted, and
 * level() reads that level back from the first row of an upload. Rows are checked through
 * TestHost.stored, whose isSent flag shows whether a row has been accepted.
 */
package com.cyrizo.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.models.BasicData;
import com.cyrizo.context.models.ContextPriority;
import com.cyrizo.context.plugins.CyrizoContextPlugin;
import com.cyrizo.context.plugins.language.LanguageContextPluginWorker;
import com.cyrizo.context.workers.ContextUploadingWorker;
import com.cyrizo.gateway.GatewayStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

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
    public void storedValuesAreUploadedOnceQuietAndTheWorkerRefreshesThem() throws Exception {
        battery(40);
        TestHost.off(() -> {
            // startSync touches Room, so it runs off the main thread.
            ContextManager.startSync(app, new CyrizoContextPlugin.Builder(ReservedContextPlugin.BATTERY).build());
            return null;
        });
        // ContextData.update queues the upload with the Debouncer.
        TestHost.await("debounced upload", () -> gateway.getUploads().size() == 1 && TestHost.stored(app, "ctx.sdk.battery").isSent());
        // Level 40 on scale 100 is expected in the upload as 40.
        assertEquals(40, level(gateway.getUploads().get(0)));

        ContextManager.registerUploadingContext(15);
        assertEquals(WorkInfo.State.ENQUEUED, uploadWork());
        // The worker refreshes the running plugins (not the stopped one); their new values are uploaded again.
        TestHost.off(() -> {
            // A language plugin row built with false in the third position; the test expects it
            // not to be refreshed, so the second upload holds only the battery row.
            ContextDatabase.getDatabase(app).cyrizoContextPluginDAO().insert(new CyrizoContextPlugin(300, 900, false, LanguageContextPluginWorker.class));
            return null;
        });
        battery(80);
        // doWork is called directly rather than through WorkManager, and reports success.
        assertEquals(ListenableWorker.Result.success(), ContextUploadingWorker.Companion.doWork(app));
        TestHost.await("refreshed upload", () -> gateway.getUploads().size() == 2);
        assertEquals(80, level(gateway.getUploads().get(1)));
        assertEquals(1, gateway.getUploads().get(1).size());
        ContextManager.unregisterUploadingContext();
        // Cancellation is awaited because WorkManager applies it asynchronously.
        TestHost.await("upload work cancelled", () -> uploadWork() == WorkInfo.State.CANCELLED);
    }

    @Test
    public void flushSendsUnsentRowsAsOneArrayOnlyWhenAccepted() throws Exception {
        // Nothing unsent: no request, and a failed result.
        final AtomicReference<CyrizoException> failure = new AtomicReference<>();
        // With no unsent rows the flush is expected to call onException and send nothing to the
        // gateway.
        ContextManager.flushContextData(app, new BasicResultCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onException(CyrizoException e) {
                failure.set(e);
            }
        });
        TestHost.await("failed flush", () -> failure.get() != null);
        assertTrue(gateway.getRequests().isEmpty());

        TestHost.off(() -> {
            ContextDatabase.getDatabase(app).basicDataDao().insert(new BasicData("ctx.sdk.battery", 5, false, "{\"level\":50}"));
            ContextDatabase.getDatabase(app).basicDataDao().insert(new BasicData("ctx.sdk.device", 6, false, "[\"en\"]"));
            // The carrier row is built with true and, as the later two-row upload shows, counts as
            // already sent.
            ContextDatabase.getDatabase(app).basicDataDao().insert(new BasicData("ctx.sdk.carrier", 7, true, "{}"));
            return null;
        });
        gateway.failWith(500);
        // The boolean form blocks, so it runs off the main thread; with the gateway answering 500
        // it returns false and the rows stay unsent.
        assertFalse(TestHost.off(() -> ContextManager.flushContextData(app)));
        assertFalse(TestHost.stored(app, "ctx.sdk.battery").isSent());

        // After failWith(0) the rest of the test expects requests to succeed.
        gateway.failWith(0);
        ContextManager.registerUploadingContext(app, ContextPriority.HIGH, 30, 30, TimeUnit.MINUTES);
        final Intent started = shadowOf(app).getNextStartedService();
        // The started intent carries the task extras, so the service is built from it to run one
        // upload pass.
        Robolectric.buildService(ContextUploadingService.class, started).create().startCommand(0, 1);
        TestHost.await("service upload", () -> TestHost.stored(app, "ctx.sdk.device").isSent());
        final JsonArray sent = gateway.getUploads().get(0);
        assertEquals(2, sent.size());
        // The battery row's stored object goes out under value and the device row's stored array
        // under values, so level 50 and the string en come back.
        assertEquals(50, sent.get(0).getAsJsonObject().getAsJsonObject("value").get("level").getAsInt());
        assertEquals("en", sent.get(1).getAsJsonObject().getAsJsonArray("values").get(0).getAsString());
        assertTrue(TestHost.stored(app, "ctx.sdk.battery").isSent());
        ContextManager.unregisterUploadingContext(app);
        assertEquals(ContextUploadingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static int level(JsonArray upload) {
        final JsonObject row = upload.get(0).getAsJsonObject();
        // Fails unless the first row is battery's.
        assertEquals("ctx.sdk.battery", row.get("dataTypeID").getAsString());
        return row.getAsJsonObject("value").get("level").getAsInt();
    }

    private static WorkInfo.State uploadWork() {
        try {
            // Reads the first WorkInfo of the unique work named after ContextUploadingWorker.
            return WorkManager.getInstance().getWorkInfosForUniqueWork(ContextUploadingWorker.class.getSimpleName()).get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
