/*
 * Checks how CyrizoContextPlugin.Builder picks a retriever class for a reserved plugin and adjusts
 * the requested refresh times. Worker plugins get their times raised to at least 900 s and a 300 s
 * flex. Service plugins keep the time they are given, but build refuses them without a foreground
 * notification when the time is under 60 s. The beacon plugin always keeps its -99 refresh time
 * and always needs a notification.
 */
package com.cyrizo.context.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Notification;

import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.plugins.battery.BatteryContextPluginService;
import com.cyrizo.context.plugins.battery.BatteryContextPluginWorker;
import com.cyrizo.context.plugins.beacon.BeaconScanningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BuilderTest {

    @Test
    public void reservedPluginsMapToTheirRetrieverWithValidRefreshTimes() {
        // Workers: raised to WorkManager's minimums (15 min, 5 min flex), longer times kept.
        final CyrizoContextPlugin byDefault = new CyrizoContextPlugin.Builder(ReservedContextPlugin.BATTERY).build();
        assertEquals(BatteryContextPluginWorker.class, byDefault.getContextPluginRetriever());
        // Times come back in seconds: 900 s is 15 min and 300 s is 5 min.
        assertEquals(900, byDefault.getRefreshTime());
        assertEquals(300, byDefault.getRefreshTimeFlex());
        final CyrizoContextPlugin hourly = new CyrizoContextPlugin.Builder(ReservedContextPlugin.BATTERY)
                .setRefreshTime(60, 10, TimeUnit.MINUTES).build();
        // 60 and 10 minutes are already above the minimums, so they stay as given: 3600 s and 600
        // s.
        assertEquals(3600, hourly.getRefreshTime());
        assertEquals(600, hourly.getRefreshTimeFlex());

        // Services keep their time; under 60 s they need a notification.
        final CyrizoContextPlugin service = new CyrizoContextPlugin.Builder(ReservedContextPlugin.BATTERY, false).build();
        assertEquals(BatteryContextPluginService.class, service.getContextPluginRetriever());
        assertEquals(60, service.getRefreshTime());
        // 30 s is under the 60 s limit and no notification was set, so build throws.
        assertThrows(IllegalStateException.class, () -> new CyrizoContextPlugin.Builder(ReservedContextPlugin.BATTERY, false)
                .setRefreshTime(30, 30, TimeUnit.SECONDS).build());

        // Beacon: a service whose sentinel -99 survives setRefreshTime, and needs a notification.
        final CyrizoContextPlugin beacon = new CyrizoContextPlugin.Builder(ReservedContextPlugin.BEACON)
                .setRefreshTime(2, 2, TimeUnit.HOURS).setForegroundServiceNotification(new Notification()).build();
        assertEquals(BeaconScanningService.class, beacon.getContextPluginRetriever());
        // The two hours asked for are dropped and the refresh time stays -99.
        assertEquals(-99, beacon.getRefreshTime());
        // Without a notification the beacon plugin cannot be built even with its default time.
        assertThrows(IllegalStateException.class, () -> new CyrizoContextPlugin.Builder(ReservedContextPlugin.BEACON).build());
    }
}
