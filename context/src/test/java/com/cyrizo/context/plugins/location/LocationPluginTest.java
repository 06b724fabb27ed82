/*
 * Tests the location plugin's worker and service paths, and the analytics actions it records when
 * location permission state changes. device() turns the shadowed LocationManager's providers on or
 * off, fix() makes a GPS fix at a chosen latitude, start() runs startSync, and latitude() reads
 * back the stored "ctx.sdk.location" row. trackedActions() parses the JSON array of events saved
 * under "analyticsEvents" in the commons preferences, so each recorded permission change shows as
 * one more action, in order.
 */
package com.cyrizo.context.plugins.location;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.cyrizo.context.ContextManager;
import com.cyrizo.context.ReservedContextPlugin;
import com.cyrizo.context.TestHost;
import com.cyrizo.context.models.BasicData;
import com.cyrizo.context.plugins.CyrizoContextPlugin;
import com.cyrizo.internal.db.CommonsDatabase;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {

    @Test
    public void workerAndServiceStoreLocationAndTrackPermissionChangesOnly() throws Exception {
        final Application app = TestHost.start();
        TestHost.connect(app, true);
        // Fine and coarse are granted but not background, which is recorded as "inUse".
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        final ShadowLocationManager gps = device(app, true);
        // The worker stores this last known fix, latitude 45.5.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.5));

        start(app, new CyrizoContextPlugin.Builder(ReservedContextPlugin.LOCATION).build());
        // Exact == holds because the latitude round-trips through the stored JSON unchanged.
        TestHost.await("worker's location", () -> latitude(app) == 45.5);

        // The service path, by a GCM task; the permission state is unchanged, so tracked once.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(46.8));
        start(app, new CyrizoContextPlugin.Builder(ReservedContextPlugin.LOCATION, false).build());
        // Unrelated recorded starts are skipped until the location service's intent.
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(LocationContextPluginService.class.getName()))
            started = shadowOf(app).getNextStartedService();
        // The service is run with the recorded intent, flags 0 and start id 1.
        Robolectric.buildService(LocationContextPluginService.class, started).create().startCommand(0, 1);
        TestHost.await("service's location", () -> latitude(app) == 46.8);
        // Two starts with the same permission state still give one "inUse", so an action is
        // recorded only when the state changes.
        assertEquals(List.of("inUse"), trackedActions(app));

        // Background access granted: "always"; then revoked: "never", and the worker fails.
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        start(app, new CyrizoContextPlugin.Builder(ReservedContextPlugin.LOCATION).build());
        TestHost.await("always tracked", () -> trackedActions(app).equals(List.of("inUse", "always")));
        // With fine location denied, the next start records "never".
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        start(app, new CyrizoContextPlugin.Builder(ReservedContextPlugin.LOCATION).build());
        TestHost.await("never tracked", () -> trackedActions(app).equals(List.of("inUse", "always", "never")));
    }

    @Test
    public void workerFailsWithClearExceptionWhenProvidersAreOff() throws Exception {
        final Application app = TestHost.start();
        TestHost.connect(app, true);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // A last known fix is present, so the failure can only come from the providers being off.
        device(app, false).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.5));

        start(app, new CyrizoContextPlugin.Builder(ReservedContextPlugin.LOCATION).build());
        // The worker runs asynchronously, so the test awaits its log message under the "Cyrizo"
        // tag.
        TestHost.await("provider exception", () -> ShadowLog.getLogsForTag("Cyrizo").stream().anyMatch(log ->
                log.msg.contains("Please ensure both GPS and Network provider are enabled on the device.")));
        // Neither a location row nor a tracked action is left by the failed run.
        assertNull(TestHost.stored(app, "ctx.sdk.location"));
        assertEquals(List.of(), trackedActions(app));
    }

    private static ShadowLocationManager device(Application app, boolean providersOn) {
        final ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The location setting and both providers are switched together, matching the message that
        // names both providers.
        manager.setLocationEnabled(providersOn);
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, providersOn);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, providersOn);
        return manager;
    }

    /**
     * Longitude -73.6 and accuracy 12 stay fixed; only the latitude varies, which is what
     * latitude() reads.
     */
    private static Location fix(double latitude) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-73.6);
        location.setAccuracy(12f);
        return location;
    }

    private static void start(Application app, CyrizoContextPlugin plugin) throws Exception {
        TestHost.off(() -> {
            ContextManager.startSync(app, plugin);
            return null;
        });
    }

    private static double latitude(Application app) {
        final BasicData row = TestHost.stored(app, "ctx.sdk.location");
        // NaN equals nothing, so awaits comparing latitudes keep polling until a row exists.
        if (row == null) return Double.NaN;
        final LocationData data = new LocationData();
        data.fromJson(row.getValueAsString());
        return data.getLatitude();
    }

    /** The actions the commons Analytics stand-in recorded. */
    private static List<String> trackedActions(Application app) {
        final List<String> actions = new ArrayList<>();
        // The default "[]" yields an empty list when nothing has been recorded.
        final String events = app.getSharedPreferences(CommonsDatabase.PREFERENCES, Context.MODE_PRIVATE).getString("analyticsEvents", "[]");
        for (JsonElement event : JsonParser.parseString(events).getAsJsonArray())
            actions.add(event.getAsJsonObject().get("action").getAsString());
        return actions;
    }
}
