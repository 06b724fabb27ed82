/*
 * Runs each device plugin's worker and service against a Robolectric device that device() sets up:
 * battery, SIM operator, locale, Wi-Fi, last known location and a step counter, with the needed
 * permissions granted. Workers are queued on WorkManager and services are started through
 * Robolectric controllers. Each then writes a row, and the test polls until the row exists and
 * compares its stored JSON. The fitness plugin only writes after a step event, so walk has to run
 * before waiting on its row. The last test gives the language service a 30 s refresh and a
 * notification, so it runs in the foreground.
 */
package com.cyrizo.context.plugins;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyrizo.context.TestHost;
import com.cyrizo.context.plugins.battery.BatteryContextPluginService;
import com.cyrizo.context.plugins.carrier.CarrierContextPluginService;
import com.cyrizo.context.plugins.carrier.CarrierContextPluginWorker;
import com.cyrizo.context.plugins.fitness.FitnessContextPluginService;
import com.cyrizo.context.plugins.fitness.FitnessContextPluginWorker;
import com.cyrizo.context.plugins.language.LanguageContextPluginService;
import com.cyrizo.context.plugins.language.LanguageContextPluginWorker;
import com.cyrizo.context.plugins.network.NetworkContextPluginService;
import com.cyrizo.context.plugins.network.NetworkContextPluginWorker;
import com.cyrizo.context.plugins.weather.WeatherContextPluginService;
import com.cyrizo.context.plugins.weather.WeatherContextPluginWorker;
import com.cyrizo.context.utils.ContextUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The device plugins, as WorkManager runs their workers and GCM or the app starts their services.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {

    /**
     * Expected stored values that follow from device(): connectionType 1 is
     * ConnectivityManager.TYPE_WIFI, and "fr-CA" comes from Locale.CANADA_FRENCH.
     */
    private static final String CARRIER = "{\"simOperator\":\"310260\"}";
    private static final String LANGUAGE = "{\"language\":\"fr-CA\"}";
    private static final String NETWORK = "{\"connectionType\":1,\"ssid\":\"Home\",\"isConnected\":true}";
    private static final String STEPS = "{\"steps\":1234}";

    @Test
    public void workersStoreWhatTheDeviceReports() {
        final Application app = device();
        // The language worker stores its row under "ctx.sdk.device", not under a language ID.
        for (Class<? extends ListenableWorker> worker : Arrays.asList(CarrierContextPluginWorker.class,
                LanguageContextPluginWorker.class, NetworkContextPluginWorker.class, FitnessContextPluginWorker.class))
            WorkManager.getInstance().enqueue(OneTimeWorkRequest.from(worker));
        // Must come before waiting on the rows, because the fitness row only appears once the step
        // event reaches its listener.
        walk(app);
        stored(app, "ctx.sdk.carrier", "ctx.sdk.device", "ctx.sdk.network", "ctx.sdk.fitness");
        assertEquals(CARRIER, value(app, "ctx.sdk.carrier"));
        assertEquals(LANGUAGE, value(app, "ctx.sdk.device"));
        assertEquals(NETWORK, value(app, "ctx.sdk.network"));
        assertEquals(STEPS, value(app, "ctx.sdk.fitness"));
    }

    @Test
    public void workerFailsWithoutPermissionAndWeatherWorkerIsUnsupported() {
        final Application app = device();
        // Only READ_PHONE_STATE is taken away, so only the carrier worker loses its permission;
        // the weather worker fails anyway.
        shadowOf(app).denyPermissions(READ_PHONE_STATE);
        final OneTimeWorkRequest carrierWork = OneTimeWorkRequest.from(CarrierContextPluginWorker.class);
        final OneTimeWorkRequest weatherWork = OneTimeWorkRequest.from(WeatherContextPluginWorker.class);
        WorkManager.getInstance().enqueue(Arrays.asList(carrierWork, weatherWork));
        // Finished includes FAILED, so this wait ends as soon as both workers have failed.
        TestHost.await("workers finished", () -> state(carrierWork).isFinished() && state(weatherWork).isFinished());
        assertEquals(WorkInfo.State.FAILED, state(carrierWork));
        assertEquals(WorkInfo.State.FAILED, state(weatherWork));
        assertNull(TestHost.stored(app, "ctx.sdk.carrier"));
        // The failed weather worker leaves no location row behind.
        assertNull(TestHost.stored(app, "ctx.sdk.location"));
        // Declared in the manifest but denied: the services' check refuses it as well.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[]{READ_PHONE_STATE};
        assertFalse(ContextUtilities.isPermissionGranted(app, READ_PHONE_STATE));
    }

    @Test
    public void servicesStoreWhatTheDeviceReportsOnTheirGcmTask() {
        final Application app = device();
        // GCM starts a task service without a refresh time under 60 s: onRunTask runs on the task thread.
        for (Class<? extends Service> service : Arrays.asList(BatteryContextPluginService.class, CarrierContextPluginService.class,
                LanguageContextPluginService.class, NetworkContextPluginService.class, FitnessContextPluginService.class,
                WeatherContextPluginService.class))
            Robolectric.buildService(service).create().startCommand(0, 1);
        walk(app);
        stored(app, "ctx.sdk.battery", "ctx.sdk.carrier", "ctx.sdk.device", "ctx.sdk.network", "ctx.sdk.fitness", "ctx.sdk.location");
        // Level 37 on a scale of 50 is stored as 74 (37 × 100 / 50), and the FULL status is stored
        // as charging.
        assertEquals("{\"level\":74,\"isCharging\":true}", value(app, "ctx.sdk.battery"));
        assertEquals(CARRIER, value(app, "ctx.sdk.carrier"));
        assertEquals(LANGUAGE, value(app, "ctx.sdk.device"));
        assertEquals(NETWORK, value(app, "ctx.sdk.network"));
        assertEquals(STEPS, value(app, "ctx.sdk.fitness"));
        // The location row comes from the last known GPS fix set in device(), with accuracy 12
        // stored as a whole number.
        assertEquals("{\"latitude\":45.5,\"longitude\":-73.6,\"accuracy\":12}", value(app, "ctx.sdk.location"));
    }

    @Test
    public void shortRefreshRunsTheServiceInTheForeground() {
        final Application app = device();
        final Notification notification = new Notification();
        // The extras ask for a 30 s refresh, under the 60 s limit, and supply the notification for
        // the foreground service.
        final ServiceController<LanguageContextPluginService> controller = Robolectric.buildService(LanguageContextPluginService.class,
                new Intent().putExtra("cyrizo_minimum_refresh_time", 30L).putExtra("cyrizo_extra_notification", notification))
                .create().startCommand(0, 1);
        // The service must use the very notification instance it was given.
        assertSame(notification, shadowOf(controller.get()).getLastForegroundNotification());
        stored(app, "ctx.sdk.device");
        assertEquals(LANGUAGE, value(app, "ctx.sdk.device"));
        // A second start replaces the first one's scheduler.
        final ScheduledExecutorService first = ReflectionHelpers.getField(controller.get(), "scheduleTaskExecutor");
        controller.startCommand(0, 2);
        assertTrue(first.isShutdown());
        // Destroying the controller stops the second scheduler, which the test would otherwise
        // leave running.
        controller.destroy();
    }

    /** A device with battery, SIM, locale, Wi-Fi, location and a step counter, and the plugins' permissions granted. */
    private static Application device() {
        final Application app = TestHost.start();
        // Grants every permission the plugins under test check; the failure test takes
        // READ_PHONE_STATE back afterwards.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, ACCESS_WIFI_STATE, ACCESS_NETWORK_STATE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("310260");
        // Changes the JVM-wide default locale, and any later code reading the default will see
        // fr-CA.
        Locale.setDefault(Locale.CANADA_FRENCH);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        // The network provider is enabled, but the location itself is set as the GPS provider's
        // last known fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        location.setAccuracy(12);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Without this sensor, getDefaultSensor(TYPE_STEP_COUNTER) would return null both for the
        // plugins and for walk.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        return app;
    }

    /** The step counter reports 1234 to the listener that registers, which then stops listening. */
    private static void walk(Application app) {
        final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        final ShadowSensorManager sensors = shadowOf(sensorManager);
        // The workers and services register their listener on their own threads, and an event sent
        // before that would reach no one.
        TestHost.await("step listener", () -> !sensors.getListeners().isEmpty());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER))
                .setValues(new float[]{1234}).setTimestamp(1).build());
        // The listener has to unregister after its first event; if it stays, this assertion fails.
        assertTrue(sensors.getListeners().isEmpty());
    }

    private static void stored(Application app, String... pluginIds) {
        for (String pluginId : pluginIds)
            TestHost.await(pluginId + " row", () -> TestHost.stored(app, pluginId) != null);
    }

    private static String value(Application app, String pluginId) {
        return TestHost.stored(app, pluginId).getValueAsString();
    }

    private static WorkInfo.State state(OneTimeWorkRequest work) {
        try {
            // get blocks until WorkManager reports the info, and checked exceptions are rethrown
            // as AssertionError so this can be called inside await's lambda.
            return WorkManager.getInstance().getWorkInfoById(work.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
