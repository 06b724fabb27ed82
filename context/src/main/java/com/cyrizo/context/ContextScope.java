package com.cyrizo.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.cyrizo.commons.library.SharedElementsFactory;
import com.cyrizo.commons.library.api.CyrizoScope;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.User;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.models.internal.Plugin;
import com.cyrizo.context.services.CyrizoContextPluginService;
import com.cyrizo.internal.db.CommonsDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Scope that ties the SDK lifecycle (connect, start, stop, opt state, disconnect) to registering
 * context tasks and clearing local context data.
 */
public class ContextScope extends CyrizoScope {
    public static final String ROOT = "/context";
    /**
     * Built with the private constructor: every interval is 0 and auto start is off, so setup only
     * calls resumeAll.
     */
    public static ContextScope SCOPE = new ContextScope();

    private HashMap<String, String> classesAsString;
    private boolean autoStartContextCollection;
    private long timeToRetrieveRules;
    private long timeToUploadContext;
    private long timeToRetrieveContextPlugins;
    private Context context;
    private String TAG = "ContextScope";

    private ContextScope() {
        super("ContextSDK");
    }

    /**
     * Enables user to create Context Scope with context that's used
     * primarily when in background mode. User does not need to set the parameters here.
     *
     * @param context The application context;
     */
    public ContextScope(Context context) {
        super("ContextSDK");
        this.context = context;
    }

    /**
     * Allows user to set:
     * <b>NOTE</b> this does not include the auto start of context plugins
     *
     * @param timeToUploadContext Sets time interval to upload the temporary context that has been collected up to this point
     * @param unit                The unit of time for the interval
     */
    public ContextScope(long timeToUploadContext, @NonNull TimeUnit unit) {
        super("CONTEXT_SDK");
        // A value of -1 disables uploading. Otherwise the value is truncated to minutes and raised
        // to at least 15; for example, 90 SECONDS gives 1, which becomes 15.
        if (timeToUploadContext != -1) {
            this.timeToUploadContext = unit.toMinutes(timeToUploadContext);
            if (this.timeToUploadContext < 15) this.timeToUploadContext = 15;
        } else {
            this.timeToUploadContext = -1;
        }
    }

    /**
     * Enables user to create Context Scope with context that's used
     * primarily when in background mode.
     *
     * @param timeToUploadContext Sets time interval to upload the temporary context that has been collected up to this point
     * @param unit                The unit of time for the interval
     * @param context             The application context;
     */
    public ContextScope(long timeToUploadContext, @NonNull TimeUnit unit, Context context) {
        super("ContextSDK");
        this.context = context;
        if (timeToUploadContext != -1) {
            this.timeToUploadContext = unit.toMinutes(timeToUploadContext);
            if (this.timeToUploadContext < 15) this.timeToUploadContext = 15;
        } else {
            this.timeToUploadContext = -1;
        }
    }

    /**
     * This is a legacy constructor
     * Allows user to set:
     *
     * @param timeToUploadContext Sets time interval to upload the temporary context that has been collected up to this point
     * @param unit                The unit of time for the interval
     * @param classes             Expects user to feed SDK with custom plugins with the HashMap <String, Class<? extends CyrizoContextPluginService>> paired such that the Key is the ID of the Context Plugin and the Value is the class representation of the class of the plugin implemented. please refer to CyrizoContextPluginService.
     */
    @Deprecated
    public ContextScope(long timeToUploadContext, @NonNull TimeUnit unit, HashMap<String, Class<? extends CyrizoContextPluginService>> classes) {
        // Rule retrieval is disabled (-1), the plugin refresh falls back to one day, and auto
        // start is on.
        this(timeToUploadContext, -1, unit, -1, true, classes);
    }

    /**
     * This is a legacy constructor
     * Allows user to set:
     *
     * @param timeToUploadContext           Sets time interval to upload the temporary context that has been collected up to this point
     * @param timeToRetrieveContextPlugins  Sets the ability that manages context plugins to query the server for updates.
     * @param unit                          The unit of time for the interval
     * @param classes                       Expects user to feed SDK with custom plugins with the HashMap <String, Class<? extends CyrizoContextPluginService>> paired such that the Key is the ID of the Context Plugin and the Value is the class representation of the class of the plugin implemented. please refer to CyrizoContextPluginService.
     */
    @Deprecated
    public ContextScope(long timeToUploadContext, long timeToRetrieveContextPlugins, @NonNull TimeUnit unit, HashMap<String, Class<? extends CyrizoContextPluginService>> classes) {
        this(timeToUploadContext, -1, unit, timeToRetrieveContextPlugins, true, classes);
    }

    /**
     * Upload and rule intervals are kept in minutes, with 0 raised to 1 and no 15-minute floor.
     * The plugin refresh is kept in seconds, and both 0 and -1 become 86400.
     */
    private ContextScope(long timeToUploadContext, long timeToRetrieveRules, @NonNull TimeUnit unit, long timeToRetrieveContextPlugins, boolean autoStartContextCollection, HashMap<String, Class<? extends CyrizoContextPluginService>> classes) {
        super("CONTEXT_SDK");
        this.autoStartContextCollection = autoStartContextCollection;
        classesAsString = new HashMap<>();
        if (timeToUploadContext != -1) {
            this.timeToUploadContext = unit.toMinutes(timeToUploadContext);
            if (this.timeToUploadContext == 0) this.timeToUploadContext = 1;
        } else {
            this.timeToUploadContext = -1;
        }
        if (timeToRetrieveRules != -1) {
            this.timeToRetrieveRules = unit.toMinutes(timeToRetrieveRules);
            if (this.timeToRetrieveRules == 0) this.timeToRetrieveRules = 1;
        } else {
            this.timeToRetrieveRules = -1;
        }
        if (timeToRetrieveContextPlugins != -1) {
            // For example, 2 HOURS gives 7200 seconds.
            this.timeToRetrieveContextPlugins = unit.toSeconds(timeToRetrieveContextPlugins);
            if (this.timeToRetrieveContextPlugins == 0) this.timeToRetrieveContextPlugins = TimeUnit.DAYS.toSeconds(1);
        } else {
            this.timeToRetrieveContextPlugins = TimeUnit.DAYS.toSeconds(1);
        }
        // Classes are kept as canonical-name strings keyed by plugin id. They are only copied when
        // auto start is on.
        if (autoStartContextCollection && classes != null && classes.size() > 0) {
            final Iterator<Map.Entry<String, Class<? extends CyrizoContextPluginService>>> it = classes.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<String, Class<? extends CyrizoContextPluginService>> pair = it.next();
                classesAsString.put(pair.getKey(), pair.getValue().getCanonicalName());
                // Removing through the iterator empties the caller's map as entries are copied.
                it.remove();
            }
        }
    }

    public static SharedPreferences getContextPreferences(Context context) {
        // A single private preferences file is shared by this scope and all the task services.
        return context.getSharedPreferences("CYRIZO_PREF_CONTEXT", Context.MODE_PRIVATE);
    }

    long getTimeToUploadContext() {
        return timeToUploadContext;
    }

    long getTimeToRetrieveRules() {
        return timeToRetrieveRules;
    }

    boolean isAutoStartContextCollection() {
        return autoStartContextCollection;
    }

    @Override
    public void onConnected(final Context context, final User user) {
        Logger.appendTag(TAG).d("onConnected: " + user);
        // Basic data is cleared on every connect, even when the user has not opted in.
        ContextDatabase.getDatabase(context).basicDataDao().deleteAll();
        if (user != null && user.isOptedIn()) {
            setup(context);
        }
    }

    @Override
    public void onStart() {
        if (context != null) {
            // Runs on a background thread because it reads from the databases.
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(new Runnable() {
                // The token is read when the Runnable is created, on the calling thread, not
                // inside run().
                final String savedJwtToken = SharedElementsFactory.INSTANCE.get(context).getSavedJWTToken();

                @Override
                public void run() {
                    User user = CommonsDatabase.getDatabase(context).userDao().getActiveUser();
                    ContextDatabase.getDatabase(context).basicDataDao().deleteAll();
                    // Setup needs an active user who has opted in and a non-empty saved token.
                    if (user != null && user.isOptedIn() && !savedJwtToken.isEmpty()) {
                        setup(context);
                    } else {
                        Logger.appendTag(TAG).e("User does not Exist");
                    }
                }
            });
            executorService.shutdown();
        }
    }

    @Override
    public void onStop() {
        if (context != null) {
            // Only scopes built with a context clean up on stop.
            cleanAll(context);
        }
    }


    @Override
    public void onDisconnected(Context context, String jwtToken) {
        Logger.appendTag(TAG).d("onDisconnected");
        cleanAll(context);
    }

    @Override
    public void onAccountDestroyed(Context context, String jwtToken) {
        Logger.appendTag(TAG).d("onAccountDestroyed");
        cleanAll(context);
    }

    @Override
    public void onOptedStateChange(Context context, boolean optedState) {
        Logger.appendTag(TAG).d("onOptedStateChange: " + optedState);
        if (!optedState) {
            cleanForOptOut(context);
            ContextManager.pauseAll(context);
        } else {
            setup(context);
        }
    }

    /**
     * Each part is registered only when configured. The rule interval is saved in seconds so
     * ContextRulesService can re-register; for example, 5 minutes is stored as 300.
     */
    void setup(Context context) {
        if (timeToUploadContext > 0)
            ContextManager.registerUploadingContext(timeToUploadContext);
        if (timeToRetrieveRules > 0) {
            final SharedPreferences.Editor editor = ContextScope.getContextPreferences(context).edit();
            editor.putLong(ContextRulesService.PREF_RULES_REFRESH_TIME, TimeUnit.MINUTES.toSeconds(timeToRetrieveRules));
            editor.apply();
            ContextManager.registerForRules(context, timeToRetrieveRules, 1, TimeUnit.MINUTES);
        }
        if (autoStartContextCollection) {
            // A copy: registerForPluginUpdates empties the map it is given, and cleanAll and later
            // setups still need the classes.
            ContextManager.registerForPluginUpdates(context, new HashMap<>(classesAsString), timeToRetrieveContextPlugins);
        }
        // Runs even when nothing above was registered.
        ContextManager.resumeAll(context);
    }

    void cleanForOptOut(final Context context) {
        ContextManager.unregisterUploadingContext(context);
        ContextManager.unregisterFromRuleCollection(context);
        ContextManager.unregisterPluginContext(context);
        ContextManager.unregisterUploadingContext();
        final SharedPreferences.Editor editor = ContextScope.getContextPreferences(context).edit();
        // Clears every key in the shared file, including the refresh intervals, so re-initialised
        // tasks fall back to their defaults.
        editor.clear();
        editor.apply();
        final ContextDatabase contextDatabase = ContextDatabase.getDatabase(context);
        contextDatabase.pluginDao().deleteAll();
        contextDatabase.basicDataDao().deleteAll();
        contextDatabase.beaconActiveDao().deleteAll();
        contextDatabase.beaconMonitoredDao().deleteAll();
        contextDatabase.ruleDao().deleteAll();
    }

    /**
     * Plugins are stopped while their rows still exist; cleanForOptOut then deletes the plugin
     * table.
     */
    void cleanAll(final Context context) {
        final ContextDatabase contextDatabase = ContextDatabase.getDatabase(context);
        final List<Plugin> listOfOldPlugins = contextDatabase.pluginDao().getAll();
        for (Plugin plugin : listOfOldPlugins) {
            ContextPluginsService.stopContextPlugin(context, classesAsString, plugin);
        }
        ContextManager.pauseAll(context);
        cleanForOptOut(context);
    }
}
