/*
 * Keeps the on-device set of context plugins in step with the list the server returns, run as a
 * periodic GCM task. onInitializeTasks rebuilds the plugin-id to class-name map from preferences
 * and registers for plugin updates again. onRunTask takes the same kind of map from the task
 * extras and hands it to getPlugins. getPlugins fetches the server list, stops and deletes stored
 * plugins that vanished or turned off, and starts and then inserts or updates those that are on.
 * The plugin table is the shared state: startContextPlugin writes a row after starting a plugin,
 * and stopContextPlugin deletes the row after stopping it.
 */
package com.cyrizo.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;

import com.cyrizo.commons.library.api.FlyAway;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.internal.PagedResponse;
import com.cyrizo.commons.library.models.internal.QueryBuilder;
import com.cyrizo.commons.library.models.internal.QueryParameters;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.deserializations.DeserializeContextPlugins;
import com.cyrizo.context.models.internal.Plugin;
import com.cyrizo.context.plugins.CyrizoContextPlugin;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ContextPluginsService extends GcmTaskService {
    private static final String TAG_CONTEXT_PLUGIN = "ContextPluginService";
    /**
     * Count of stored pairs; pair i lives under the keys "item"+i (plugin id) and "value"+i (class
     * name).
     */
    public static final String PREF_KEY_NUM_CPS = "ContextPlugin-size";
    /**
     * Refresh interval in seconds; when absent onInitializeTasks uses one day, 86400.
     */
    public static final String PREF_KEY_REFRESH_CPS = "ContextPlugin-refreshTime";

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        final SharedPreferences preferences = ContextScope.getContextPreferences(getBaseContext());
        HashMap<String, String> listOfClass = new HashMap<>();
        int sizeOfCustomPlugins = preferences.getInt(PREF_KEY_NUM_CPS, 0);
        long timeToRefresh = preferences.getLong(PREF_KEY_REFRESH_CPS,
                TimeUnit.DAYS.toSeconds(1));

        // Pairs where either key is missing or empty are skipped, so a count of 3 with pair 1
        // blank yields a map of two entries.
        for (int i = 0; i < sizeOfCustomPlugins; i++) {
            if (preferences.getString("item" + i, "").length() > 0 &&
                    preferences.getString("value" + i, "").length() > 0) {
                listOfClass.put(preferences.getString("item" + i, ""),
                        preferences.getString("value" + i, ""));
            }
        }
        ContextManager.registerForPluginUpdates(getBaseContext(), listOfClass, timeToRefresh);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        Logger.appendTag(TAG_CONTEXT_PLUGIN).d("Starting Context Plugin Retrieval...");
        final HashMap<String, String> listOfCustomClasses = new HashMap<>();
        // The extras carry a count under "listOfItems" and, for each index i, the id under
        // "item"+i and the class name under "class"+i; with no extras the map stays empty, so only
        // reserved plugins can start.
        if (taskParams.getExtras() != null) {
            final Bundle bundle = taskParams.getExtras();
            for (int i = 0; i < bundle.getInt("listOfItems", 0); i++) {
                listOfCustomClasses.put(bundle.getString("item" + i), bundle.getString("class" + i));
            }
        }

        return getPlugins(listOfCustomClasses) ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_FAILURE;
    }

    /**
     * Returns false when the request fails, returns nothing or is not COMPLETED, or when a
     * CyrizoException or SQLException is thrown. Only the first page is requested: up to 100
     * plugins at offset 0.
     */
    boolean getPlugins(HashMap<String, String> listOfCustomClasses) {
        try {
            //Retrieve Context Plugins
            final DeserializeContextPlugins deserializer = new DeserializeContextPlugins();
            final QueryBuilder builder = new QueryBuilder().setPaging(100L, 0L);
            final QueryParameters params = new QueryParameters(builder);
            final Result<PagedResponse<Plugin>> result = FlyAway.get(getBaseContext(), Plugin.API, params, deserializer, "Plugin.get");
            if (result == null || result.getResult() == null || result.getStatus() != RequestStatus.COMPLETED) {
                return false;
            }

            // Stored rows are matched to fetched items with List.indexOf, so both loops rely on
            // Plugin.equals to decide when two plugins are the same.
            final List<Plugin> listOfOldPlugins = ContextDatabase.getDatabase(getBaseContext()).pluginDao().getAll();

            //Stop plugins that are no longer present
            for (Plugin plugin : listOfOldPlugins) {
                // A stored plugin absent from the response is stopped and its row deleted, whether
                // or not it was on.
                int index = result.getResult().getItems().indexOf(plugin);
                if (index == -1) {
                    Logger.appendTag(TAG_CONTEXT_PLUGIN).w("Plugin: " + plugin.getId() + " is NOT present any more");
                    stopContextPlugin(getBaseContext(), listOfCustomClasses, plugin);
                } else {
                    Logger.appendTag(TAG_CONTEXT_PLUGIN).w("Plugin: " + plugin.getId() + " All Good");
                }
            }

            //Add or update the ones that are present currently
            for (Plugin plugin : result.getResult().getItems()) {
                // An unknown plugin is started and inserted only if it is on; one that is off is
                // neither started nor stored.
                int index = listOfOldPlugins.indexOf(plugin);
                if (index != -1) {
                    // For a known plugin only three changes act: turning on restarts it and
                    // updates the row, turning off stops it and deletes the row, and a new refresh
                    // rate while on restarts it with the new rate; any other case leaves the row
                    // as it is.
                    Plugin oldSavedPlugin = listOfOldPlugins.get(index);

                    // If the CP was off, but now is on
                    if (isOn(plugin) && !isOn(oldSavedPlugin)) {
                        // Start and update
                        startContextPlugin(listOfCustomClasses, plugin, true);
                        continue;
                    }
                    // If the CP was on, but now is off
                    if (!isOn(plugin) && isOn(oldSavedPlugin)) {
                        // Stop and remove
                        stopContextPlugin(getBaseContext(), listOfCustomClasses, plugin);
                        continue;
                    }
                    // If the CP was on and now is on but the refresh rate changed
                    if (isOn(plugin) && plugin.getRefreshRate() != oldSavedPlugin.getRefreshRate()) {
                        // Start and update
                        startContextPlugin(listOfCustomClasses, plugin, true);
                    }
                } else if (isOn(plugin)) {
                    // Insert and start
                    startContextPlugin(listOfCustomClasses, plugin, false);
                }
            }
            return true;
        } catch (CyrizoException | SQLException e) {
            Logger.exception("ContextRulesService.onRunTask_II", e);
        }
        // Reached only after a CyrizoException or SQLException has been caught and logged.
        return false;
    }

    // A plugin from the gateway is on only while it is both enabled and supported.
    private static boolean isOn(Plugin plugin) {
        return plugin.isEnabled() && plugin.isSupported();
    }

    private void startContextPlugin(HashMap<String, String> listOfCustomClasses, Plugin plugin, boolean isUpdate) {
        CyrizoContextPlugin.Builder pluginToBeCreated = null;
        // Reserved plugins are built from their ReservedContextPlugin key; an unrecognised key
        // only logs, leaves the builder null and so nothing is started or stored.
        if (plugin.isReserved()) {
            ReservedContextPlugin availablePlugin = ReservedContextPlugin.fromKey(plugin.getId());
            if (availablePlugin != ReservedContextPlugin.NOT_SUPPORTED) {
                pluginToBeCreated = new CyrizoContextPlugin.Builder(availablePlugin);
            } else {
                Logger.appendTag(TAG_CONTEXT_PLUGIN).w(plugin.getId() + " is currently not supported!");
            }
        } else {
            // A custom plugin needs an entry in the id-to-class map naming a loadable class;
            // otherwise the method returns without starting or storing anything.
            if (listOfCustomClasses == null || listOfCustomClasses.get(plugin.getId()) == null) {
                //Easy check here, we know wheter or not we have the right classes to handle this
                Logger.appendTag(TAG_CONTEXT_PLUGIN).w(plugin.getId() + " has currently has not been implemented by the Application.");
                return;
            }
            try {
                final Class<?> pluginClass = Class.forName(listOfCustomClasses.get(plugin.getId()));
                pluginToBeCreated = new CyrizoContextPlugin.Builder((Class) pluginClass, true);
            } catch (ClassNotFoundException e) {
                Logger.appendTag(TAG_CONTEXT_PLUGIN).w("The class: " + listOfCustomClasses.get(plugin.getId()) + " was not found");
                return;
            }
        }
        if (pluginToBeCreated != null) {
            // The refresh rate, in seconds, is passed as both time arguments; a rate of 600 gives
            // 600 and 600.
            pluginToBeCreated.setRefreshTime(plugin.getRefreshRate(), plugin.getRefreshRate(), TimeUnit.SECONDS);
            final CyrizoContextPlugin pluginBuilt = pluginToBeCreated.build();
            // Starting comes before the database write because the stored row records the class
            // name read from the built plugin.
            ContextManager.start(getBaseContext(), pluginBuilt);
            plugin.setClassName(pluginBuilt.getContextPluginRetriever().getCanonicalName());
            // isUpdate selects update for a plugin already in the table and insert for a new one.
            if (isUpdate) {
                ContextDatabase.getDatabase(getBaseContext()).pluginDao().update(plugin);
            } else {
                ContextDatabase.getDatabase(getBaseContext()).pluginDao().insert(plugin);
            }
        }
    }

    /**
     * Public and static, so ContextScope.cleanAll also calls it for each stored plugin. If no
     * builder can be made, because of an unknown reserved key, no mapped class or a class that
     * fails to load, it returns early and the row stays in the table.
     */
    public static void stopContextPlugin(Context mContext, HashMap<String, String> listOfCustomClasses, Plugin plugin) {
        CyrizoContextPlugin.Builder pluginToBeCreated = null;
        // Rows of the plugin table do not keep isReserved, so a reserved plugin is also known by its key.
        if (plugin.isReserved() || ReservedContextPlugin.fromKey(plugin.getId()) != ReservedContextPlugin.NOT_SUPPORTED) {
            // The condition also accepts a recognised key, so the return below is reached only for
            // a plugin flagged reserved whose key is not recognised.
            ReservedContextPlugin availablePlugin = ReservedContextPlugin.fromKey(plugin.getId());
            if (availablePlugin != ReservedContextPlugin.NOT_SUPPORTED) {
                pluginToBeCreated = new CyrizoContextPlugin.Builder(availablePlugin);
            } else {
                return;
            }
        } else {
            //Easy check here, we know wheter or not we have the right classes to handle this
            if (listOfCustomClasses == null || listOfCustomClasses.get(plugin.getId()) == null) {
                Logger.appendTag(TAG_CONTEXT_PLUGIN).w(plugin.getId() + " has currently has not been implemented by the Application.");
                return;
            }
            try {
                final Class<?> pluginClass = Class.forName(listOfCustomClasses.get(plugin.getId()));
                pluginToBeCreated = new CyrizoContextPlugin.Builder((Class) pluginClass);
            } catch (ClassNotFoundException e) {
                Logger.appendTag(TAG_CONTEXT_PLUGIN).w("The class: " + listOfCustomClasses.get(plugin.getId()) + " was not found");
                return;
            }
        }
        // The plugin is stopped first and its row deleted only afterwards.
        ContextManager.stop(mContext, pluginToBeCreated.build());
        ContextDatabase.getDatabase(mContext).pluginDao().delete(plugin);
    }

    @Override
    public void onDestroy() {
        Logger.appendTag(TAG_CONTEXT_PLUGIN).d("... Destroyed Context Plugin Retrieval");
        super.onDestroy();
    }
}
