package com.cyrizo.context.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.cyrizo.commons.library.exceptions.PermissionNotSetException;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.context.ContextScope;
import com.cyrizo.context.models.ContextData;
import com.cyrizo.context.plugins.CyrizoContextPlugin;
import com.cyrizo.context.utils.ContextUtilities;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Refresh periods of 60 s or more run as a periodic GCM task; shorter periods run in a foreground
 * service with its own scheduler.
 */
public abstract class CyrizoContextPluginService extends GcmTaskService {

    private static final String TAG_CONTEXT_PLUGIN = "ContextPluginService";

    public static final String PREF_CP_REFRESH_RATE_START = "ContextPlugin-";

    private ScheduledExecutorService scheduleTaskExecutor;
    private long refreshTime;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.appendTag(TAG_CONTEXT_PLUGIN).d(this.getClass().getCanonicalName() + " : " + this.getClass().getSimpleName());
        if(!isSupported()){
            stopSelf();
        }
    }

    /**
     * Initializes the context plugin engine.
     * This will be called when an intent is received and it is time to initialize
     * the plugin.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId){
        initialize(startIntent.getExtras());

        // The default of 60 falls into the GCM branch.
        refreshTime = startIntent.getLongExtra(CyrizoContextPlugin.EXTRA_MINIMUM_REFRESH_TIME, 60);
        if (refreshTime < 60) {
            // The notification comes from the start intent. Periods are clamped to at least 10 s,
            // so 5 becomes 10. START_REDELIVER_INTENT brings back the same extras after a restart.
            startForeground(this.hashCode(), startIntent.getParcelableExtra(CyrizoContextPlugin.EXTRA_NOTIFICATION));
            refreshContextData(refreshTime < 10 ? 10 : refreshTime);
            return START_REDELIVER_INTENT;
        } else {
            return super.onStartCommand(startIntent, flags, startId);
        }
    }

    @Override
    public void onDestroy() {
        // Threads already started by the scheduler are not pool threads, so shutdownNow does not
        // stop them.
        if(scheduleTaskExecutor != null && !scheduleTaskExecutor.isShutdown()){
            scheduleTaskExecutor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        Logger.appendTag(TAG_CONTEXT_PLUGIN).d("onRunTask: " + this.getClass().getSimpleName());
        //Do data acquisition here
        if(checkPermissions(getBaseContext())) {
            initialize(taskParams.getExtras());
            ContextData contextData = getData();
            if (contextData != null) {
                // Times are in seconds; data with no time gets the current time.
                long time = contextData.getTime() > 0 ? contextData.getTime() : System.currentTimeMillis()/1000;
                contextData.update(getBaseContext(), time);
            }
            // Pause briefly after the update.
            wait(2, TimeUnit.SECONDS);
        }
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * @return A valid {@link Context}
     */
    public Context getContext(){
        return getBaseContext();
    }

    @Override
    public void onInitializeTasks() {
        Logger.appendTag(TAG_CONTEXT_PLUGIN).d("onInitializeTask: " + this.getClass().getSimpleName());

        // setup GCM SDK and register this task service
        SharedPreferences preferences = ContextScope.getContextPreferences(getBaseContext());

        // Read the refresh time stored under the plugin's preference name,
        // falling back to the value stored under the service class name.
        long refreshTime = preferences.getLong(CyrizoContextPlugin.Companion.getPrefName(this.getClass()), 3600);
        // 3600 doubles as the "not set" marker, so an explicit 3600 under the plugin name also
        // triggers the fallback lookup.
        if(refreshTime == 3600){
            refreshTime = preferences.getLong(this.getClass().getCanonicalName(), 3600);
        }

        Bundle bundleOfExtras = new Bundle();
        bundleOfExtras.putLong(CyrizoContextPlugin.EXTRA_MINIMUM_REFRESH_TIME, refreshTime);

        GcmNetworkManager mGcmNetworkManager = GcmNetworkManager.getInstance(getBaseContext());
        // The tag is the simple class name, and setUpdateCurrent replaces any scheduled task with
        // that tag. Two services with the same simple name in different packages share one task.
        Task task = new PeriodicTask.Builder()
                .setTag(getClass().getSimpleName())
                .setExtras(bundleOfExtras)
                .setPersisted(true)
                .setUpdateCurrent(true)
                .setService(getClass())
                .setPeriod(refreshTime).build();
        mGcmNetworkManager.schedule(task);
    }

    /**
     * Retrieve the data by extending a call to the correct plugin API.
     */
    public abstract ContextData getData();

    /**
     * @return Refresh time in seconds
     */
    public long getRefreshTime() {
        return refreshTime;
    }

    /**
     * Whether the plugin is supported on this device.
     */
    public abstract boolean isSupported();

    /**
     * Returns mandatory Android Manifest Permissions required by the plugin for execution
     */
    public abstract String[] getRequiredPermissions();

    /**
     * Retrieves the bundle that was sent when initalized.
     *
     * @param options
     */
    public abstract void initialize(Bundle options);


    /**
     * Waits a specific amount of time
     *
     * @param value
     * @param unit
     */
    public void wait(long value, TimeUnit unit) {
        // A spin loop with yield, not sleep: it keeps the CPU busy and ignores interrupts.
        long mServiceStartTime = System.currentTimeMillis();
        long waitInMilli = unit.toMillis(value);
        while ((System.currentTimeMillis() - mServiceStartTime) <= waitInMilli) {
            Thread.yield();
        }
    }

    /**
     * An empty permission list passes.
     */
    private boolean checkPermissions(Context mContext) throws PermissionNotSetException{
        //Required permissions
        String[] listOfPermissions = getRequiredPermissions();

        //Iterate through the list and make sure all the required permissions are declared.
        for(String permission: listOfPermissions){
            if(!ContextUtilities.isPermissionGranted(mContext, permission)){
                Log.e("Cyrizo","You are attempting to register to this context plugin without enabling the " +
                        permission + " permission. This is not possible. Please include this permission in your manifest. ");
                return false;
            }
        }
        return true;
    }

    private void refreshContextData(long seconds) {
        // Uses one scheduler thread; the first run starts at once. A new start replaces the
        // scheduler of the previous one.
        if(scheduleTaskExecutor != null){
            scheduleTaskExecutor.shutdownNow();
        }
        scheduleTaskExecutor = Executors.newScheduledThreadPool( 1 );
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Each tick reads on a new thread, so a slow getData neither delays later ticks
                // nor prevents reads from overlapping.
                new SeparateThread().start();
            }
        }, 0, seconds, TimeUnit.SECONDS);
    }

    /**
     * This path skips the permission check that onRunTask performs.
     */
    private class SeparateThread extends Thread {
        @Override
        public void run() {
            ContextData contextData = getData();
            if (contextData != null) {
                long time = contextData.getTime() > 0 ? contextData.getTime() : System.currentTimeMillis()/1000;
                contextData.update(getBaseContext(), time);
            }
        }
    }
}
