/*
 * Describes a context plugin both as a Room row in the plugin table and as the item type of a
 * paged server listing. Only isSupported, contextID, className, isEnabled and refreshTime are
 * stored as columns. Room ignores name, isReserved and the attribute map, so these hold values
 * only on instances built through the full constructors. The static get call runs the fetch on a
 * new background executor and returns a ContextPluginResult at once; that result later receives
 * the outcome and is also given the main-thread handler. Equality and hashing depend on the id
 * alone.
 */
package com.cyrizo.context.models.internal;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cyrizo.commons.library.api.FlyAway;
import com.cyrizo.commons.library.api.results.callbacks.PagedResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.models.internal.PagedResponse;
import com.cyrizo.commons.library.models.internal.QueryParameters;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.context.deserializations.DeserializeContextPlugins;
import com.cyrizo.context.models.results.ContextPluginResult;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Entity(tableName = "plugin")
public class Plugin {

    /**
     * Relative endpoint that get passes to FlyAway.get together with the query parameters.
     */
    public static final String API = "/context/ctxschema/contextplugins";
    // CONTROL
    @Ignore
    private boolean isReserved;
    @ColumnInfo(name = "isSupported")
    private boolean isSupported;
    // DATA
    @PrimaryKey
    @ColumnInfo(name = "contextID")
    @NonNull
    private String id;
    @ColumnInfo(name = "className")
    private String className;
    /**
     * Not persisted, so a row read back from the table leaves this null unless a constructor sets
     * it, which is why getAttributes is nullable.
     */
    @Ignore
    private HashMap<String, String> listOfAttributes;
    @ColumnInfo(name = "isEnabled")
    private boolean isEnabled;
    @Ignore
    private String name;
    @ColumnInfo(name = "refreshTime")
    private long refreshRate;

    /**
     * Leaves every field at its default, so id stays null until setId is called despite the
     * NonNull mark, and the attribute map stays null.
     */
    public Plugin() {
    }

    public Plugin(@NonNull final String id,
                  @NonNull final String name,
                  final long refreshRate,
                  final boolean isEnabled,
                  final boolean isReserved,
                  final boolean isSupported) {
        // Supplies an empty map, so instances made through this constructor never return null from
        // getAttributes.
        this(id, name, refreshRate, isEnabled, isReserved, isSupported, new HashMap<String, String>());
    }

    public Plugin(@NonNull final String id,
                  @NonNull final String name,
                  final long refreshRate,
                  final boolean isEnabled,
                  final boolean isReserved,
                  final boolean isSupported,
                  final HashMap<String, String> listOfAttributes) {
        this.id = id;
        this.isEnabled = isEnabled;
        this.isReserved = isReserved;
        this.name = name;
        this.refreshRate = refreshRate;
        this.isSupported = isSupported;
        this.listOfAttributes = listOfAttributes;
    }

    /**
     * Gets paged list of available SDK plugins.
     *
     * @param context    Context.
     * @param params     QueryParameters params
     * @param pagedCb    Paged callback
     */
    public static ContextPluginResult get(@NonNull final Context context, @NonNull final QueryParameters params, @NonNull final PagedResultCallback<Plugin> pagedCb) {
        // Pipeline Setup
        final Handler mCallbackHandler = new Handler(Looper.getMainLooper());
        // Each call makes its own single-thread executor and hands it to the result together with
        // the main-looper handler, so each request runs on a thread of its own.
        final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
        final ContextPluginResult result = new ContextPluginResult(context, params, pagedCb, mExecutor, mCallbackHandler);
        // Perform Action
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DeserializeContextPlugins parser = new DeserializeContextPlugins();
                    Result<PagedResponse<Plugin>> r = FlyAway.get(context, API, params, parser, "Plugin.get");
                    // Success and CyrizoException both end in setResult, so the failure reaches
                    // the callback rather than the caller. The result object is returned before
                    // this runs.
                    result.setResult(r);
                } catch (CyrizoException e) {
                    // The message is fixed, so the wrapped exception is what carries the specific
                    // cause of the failure.
                    result.setResult(new Result<PagedResponse<Plugin>>(e, "Plugin.get() failed"));
                }
            }
        });
        // Pipe second step result
        return result;
    }

    @Nullable
    public HashMap<String, String> getAttributes() {
        return listOfAttributes;
    }

    @Nullable
    public String getClassName() {
        return className;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Get the refresh rate of the plugin.
     *
     * @return The refresh rate stored for this plugin.
     */
    public long getRefreshRate() {
        return refreshRate;
    }

    /**
     * The raw flag, as the isSupported column stores it. A plugin is on when it is also enabled.
     */
    public boolean isSupported() {
        return isSupported;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isReserved() {
        return isReserved;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRefreshRate(long refreshRate) {
        this.refreshRate = refreshRate;
    }

    public void setSupported(boolean supported) {
        isSupported = supported;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Plugin plugin = (Plugin) obj;

        // Only the id is compared: two plugins with id "a" but different enabled or refresh values
        // are equal, and two plugins with null ids are equal too.
        return id != null ? id.equals(plugin.id) : plugin.id == null;

    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the id, with 0 for a null id, so a plugin must not change
        // its id through setId while it sits in a hash-based collection.
        return id != null ? id.hashCode() : 0;
    }
}
