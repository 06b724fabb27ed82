/*
 * Fixes the generic paged result to Plugin items and adds no behaviour of its own. The context,
 * query parameters, callback, executor and handler all go unchanged to PagedResult.
 */
package com.cyrizo.context.models.results;

import android.content.Context;
import android.os.Handler;

import com.cyrizo.commons.library.api.results.PagedResult;
import com.cyrizo.commons.library.api.results.callbacks.PagedResultCallback;
import com.cyrizo.commons.library.models.internal.QueryParameters;
import com.cyrizo.context.models.internal.Plugin;

import java.util.concurrent.ExecutorService;

/**
 * A page of the server's context plugins, from {@link Plugin#get}.
 */
public class ContextPluginResult extends PagedResult<Plugin> {

    public ContextPluginResult(Context context, QueryParameters params, PagedResultCallback<Plugin> callback, ExecutorService executorService, Handler handler) {
        super(context, params, callback, executorService, handler);
    }
}
