package com.cyrizo.context.models;

import android.arch.persistence.room.Ignore;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.cyrizo.commons.library.api.results.BasicResult;
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.context.ContextManager;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.utils.ContextUtilities;
import com.cyrizo.internal.DeboucerContextReporting;
import com.cyrizo.internal.Debouncer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base for a plugin's context value. Subclasses supply JSON conversion and the plugin ID. This
 * class keeps one stored row per plugin and broadcasts changes.
 */
public abstract class ContextData implements Parcelable {

    @Ignore
    private long timeInSeconds;

    public ContextData() {
        // Time is kept in whole seconds, e.g. 1500000000123 ms becomes 1500000000.
        setTime(System.currentTimeMillis()/1000);
    }

    @Override
    abstract public boolean equals(Object o);
    /**
     * <p>Override this to provide your data in JSON</p>
     * @return String JSON representation of the context data object.
     */
    abstract public String toJson();

    /**
     * <p>Override this to parse your data back into the ContextData object</p>
     * @param json: String representation of the ContextData object
     */
    abstract public void fromJson(String json);

    /**
     * Gets the time in seconds.
     *
     * @return long time in seconds
     */
    public long getTime() {
        return timeInSeconds;
    }

    /**
     * Sets the time in seconds.
     *
     * @param timeInSeconds of type long
     */
    public void setTime(long timeInSeconds) {
        this.timeInSeconds = timeInSeconds;
    }

    /**
     * <p>Gets the context plugin's id</p>
     * @return context plugin id
     */
    abstract public String getPluginID();

    /**
     * <p>Counterpart of the updateNow function. Calling update() stores the data on a background
     * thread and, if it changed, broadcasts it and queues a debounced report</p>
     *
     * @param mContext of type Context
     * @param timeInSec of type long
     */
    public void update(final Context mContext, final long timeInSec) {
        // Each call gets its own single-thread executor, so the caller never waits on the
        // database.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            @Override
            public void run() {
                // Update the database
                if (updateDB(mContext, timeInSec)) {
                    // Send the update
                    ContextUtilities.broadcastContextUpdate(mContext, ContextData.this, getPluginID(), timeInSec);
                    // Reporting goes to the shared Debouncer rather than being sent at once;
                    // updateNow flushes directly instead.
                    DeboucerContextReporting task = new DeboucerContextReporting(mContext);
                    Debouncer.getInstance().call(task);
                }
            }
        });
        service.shutdown();
    }

    /**
     * <p>Calls {@link #update(Context, long)} and reports success to the callback.</p>
     * @param mContext of type Context
     * @param timeInSec of type long
     * @param callback of type BasicResultCallback
     * @return BasicResult
     */
    @Deprecated
    public BasicResult update(final Context mContext, final long timeInSec, final BasicResultCallback callback) {
        // The callback gets 200 straight away, before the background store has run, so this
        // success does not show that the data was saved.
        update(mContext, timeInSec);
        Handler handler = new Handler(Looper.getMainLooper());
        final ExecutorService service = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(callback, handler, service);
        Result<Object> result = new Result<>(200, "");
        request.setResult(result);
        return request;
    }

    /**
     * @param mContext of type Context
     * @param callback of type BasicResultCallback
     * @return BasicResult
     */
    public BasicResult updateNow(final Context mContext, final BasicResultCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        final ExecutorService service = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(callback, handler, service);
        service.execute(new Runnable() {
            @Override
            public void run() {
                // Any time already set on the object is ignored; the current second is used.
                long time = System.currentTimeMillis() / 1000;
                // Update the database
                if (updateDB(mContext, time)) {
                    // Send the update
                    ContextUtilities.broadcastContextUpdate(mContext, ContextData.this, getPluginID(), time);
                    // Only a changed value triggers a flush, and the callback result waits for the
                    // flush outcome.
                    ContextManager.flushContextData(mContext, new BasicResultCallback() {
                        @Override
                        public void onSuccess() {
                            Result<Object> result = new Result<>(200, "");
                            request.setResult(result);
                        }

                        @Override
                        public void onException(CyrizoException e) {
                            Result<Object> result = new Result<>(e, "");
                            request.setResult(result);
                        }
                    });
                } else {
                    // An unchanged value still reports success without contacting the server.
                    Result<Object> result = new Result<>(200, "");
                    request.setResult(result);
                }
            }
        });

        return request;
    }

    /**
     * Returns true when a row was inserted or rewritten; callers then broadcast the value and send
     * or queue a report.
     */
    protected boolean updateDB(final Context mContext, long timeInSeconds) {
        String pluginID = getPluginID();
        BasicData data = ContextDatabase.getDatabase(mContext).basicDataDao().get(pluginID);
        if (data != null) {
            if (data.getValueAsString() != null) {
                // A row is rewritten when its JSON differs or it has not been sent yet. Rewriting
                // always resets isSent to false.
                if (!data.getValueAsString().equals(toJson()) || !data.isSent()) {
                    BasicData updatedData = ContextDatabase.getDatabase(mContext).basicDataDao().get(pluginID);
                    updatedData.setTimestamp(timeInSeconds);
                    updatedData.setValueAsString(toJson());
                    updatedData.setSent(false);
                    Logger.appendTag("ContextData").i("Update: " + toJson());
                    ContextDatabase.getDatabase(mContext).basicDataDao().update(updatedData);
                    return true;
                } else {
                    return false;
                }
            } else {
                // A stored row whose value is null is left untouched and counts as unchanged.
                return false;
            }
        } else {
            // First value for this plugin: insert a new unsent row.
            BasicData basicData = new BasicData(pluginID, timeInSeconds, false, toJson());
            Logger.appendTag("ContextData").i("Insert: " + toJson());
            ContextDatabase.getDatabase(mContext).basicDataDao().insert(basicData);
            return true;
        }
    }

    @Override
    public String toString() {
        return toJson();
    }
}
