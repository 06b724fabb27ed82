/*
 * Runs the beacon scanning service through its lifecycle against one monitored iBeacon UUID.
 * start() calls startSync and returns the recorded intent for BeaconScanningService, which the
 * test builds twice: once without Bluetooth LE, where it stops itself, and once with LE and an
 * enabled adapter, where it runs in the foreground and ranges a region for the UUID. Ranging
 * callbacks are invoked directly. A ranged beacon becomes a BeaconActive row keyed id1_id2_id3 and
 * the stored "ctx.sdk.beacon" data; an empty range clears both, and destroying the service ends
 * ranging.
 */
package com.cyrizo.context.plugins.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyrizo.context.ContextManager;
import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.TestHost;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.db.dao.BeaconActiveDAO;
import com.cyrizo.context.plugins.CyrizoContextPlugin;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconPluginTest {

    /**
     * Used both as the monitored id and as id1 of the ranged beacon and region.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    @Test
    public void scanningServiceRangesMonitoredBeaconsAndReportsThoseInRange() throws Exception {
        final Application app = TestHost.start();
        TestHost.connect(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final BeaconActiveDAO active = ContextDatabase.getDatabase(app).beaconActiveDao();
        TestHost.off(() -> {
            // The monitored entry is stored before the service starts, so the service has a region
            // to range.
            ContextDatabase.getDatabase(app).beaconMonitoredDao().insert(new BeaconMonitored(BeaconType.IBeacon, UUID));
            return null;
        });
        // This exact instance is expected back as the service's foreground notification.
        final Notification notification = new Notification.Builder(app, "beacons").setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).build();
        final CyrizoContextPlugin plugin = new CyrizoContextPlugin.Builder(ReservedContextPlugin.BEACON)
                .setForegroundServiceNotification(notification).build();

        // A device without Bluetooth LE: the service stops itself.
        assertTrue(shadowOf(Robolectric.buildService(BeaconScanningService.class, start(app, plugin)).create().get()).isStoppedBySelf());

        // Both the LE feature and an enabled adapter are set before the second start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // startCommand passes flags 0 and start id 1.
        final ServiceController<BeaconScanningService> controller = Robolectric.buildService(BeaconScanningService.class, start(app, plugin)).create().startCommand(0, 1);
        final BeaconScanningService service = controller.get();
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
        final BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        // Ranging starts asynchronously; the await matches a region whose id1 is the monitored
        // UUID.
        TestHost.await("ranging", () -> manager.getRangedRegions().stream().anyMatch(region -> UUID.equals(String.valueOf(region.getId1()))));
        // The first ranged region is taken as the monitored one.
        final Region region = manager.getRangedRegions().iterator().next();

        // The radio ranges one beacon of the region.
        service.didRangeBeaconsInRegion(List.of(new Beacon.Builder().setId1(UUID).setId2("1").setId3("2").build()), region);
        // DAO queries go through off, since the await lambda cannot throw checked exceptions.
        TestHost.await("active beacon", () -> off(() -> active.get(UUID + "_1_2")) != null);
        TestHost.await("reported beacon", () -> TestHost.stored(app, "ctx.sdk.beacon") != null);
        final BeaconActive reported = new BeaconActive();
        reported.fromJson(TestHost.stored(app, "ctx.sdk.beacon").getValueAsString());
        // The reported ids are joined the same way to compare against the row key.
        assertEquals(UUID + "_1_2", reported.getId1() + "_" + reported.getId2() + "_" + reported.getId3());

        // It leaves: forgotten, nothing in range.
        service.didRangeBeaconsInRegion(List.of(), region);
        TestHost.await("beacon forgotten", () -> off(active::getAll).isEmpty());
        // getData returns null once nothing is in range.
        assertNull(service.getData());

        // Stopped: ranging ends.
        controller.destroy();
        assertTrue(manager.getRangedRegions().isEmpty());
    }

    /**
     * startSync may start several services, so recorded starts are skipped until
     * BeaconScanningService; if it never appears, getNextStartedService returns null and the loop
     * throws.
     */
    private static Intent start(Application app, CyrizoContextPlugin plugin) throws Exception {
        TestHost.off(() -> {
            ContextManager.startSync(app, plugin);
            return null;
        });
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(BeaconScanningService.class.getName()))
            started = shadowOf(app).getNextStartedService();
        return started;
    }

    /**
     * Rethrows TestHost.off's checked exceptions as AssertionError for use inside lambdas.
     */
    private static <T> T off(java.util.concurrent.Callable<T> call) {
        try {
            return TestHost.off(call);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
