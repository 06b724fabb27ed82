/*
 * Runs the battery plugin from start to finish: a sticky battery intent stands in for the device,
 * ContextManager.startSync starts the default battery plugin, and getData reads the stored row
 * back as BatteryData. The test waits for the row to exist before reading, then waits for the
 * callback.
 */
package com.cyrizo.context.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.context.ContextManager;
import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.TestHost;
import com.cyrizo.context.plugins.battery.BatteryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BatteryPluginTest {

    @Test
    public void workerStoresBatteryThatGetDataReadsBack() throws Exception {
        final Application app = TestHost.start();
        TestHost.connect(app, true);
        // With level 40 on a scale of 100 the stored level stays 40, and the charging status is
        // read back through isCharging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        // The one-argument builder picks the battery worker (see BuilderTest).
        final CyrizoContextPlugin battery = new CyrizoContextPlugin.Builder(ReservedContextPlugin.BATTERY).build();
        TestHost.off(() -> {
            ContextManager.startSync(app, battery);
            return null;
        });
        // Waiting for the row first keeps getData off its no-row path, which would go to
        // onException instead.
        TestHost.await("battery row", () -> TestHost.stored(app, "ctx.sdk.battery") != null);

        final AtomicReference<BatteryData> read = new AtomicReference<>();
        ContextManager.getData(app, "ctx.sdk.battery", BatteryData.class, new ObjectResultCallback<BatteryData>() {
            @Override
            public void onSuccess(BatteryData data) {
                read.set(data);
            }

            @Override
            public void onException(CyrizoException e) {
            }
        });
        TestHost.await("getData callback", () -> read.get() != null);
        assertEquals(40, read.get().getLevel());
        assertTrue(read.get().isCharging());
    }
}
