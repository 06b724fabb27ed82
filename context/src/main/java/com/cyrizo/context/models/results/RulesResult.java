/*
 * Typed PagedResult for rules. Its constructor takes RulesQueryParameters and passes every
 * argument straight to the base class.
 */
package com.cyrizo.context.models.results;

import android.content.Context;
import android.os.Handler;

import com.cyrizo.commons.library.api.results.PagedResult;
import com.cyrizo.commons.library.api.results.callbacks.PagedResultCallback;
import com.cyrizo.context.utils.RulesQueryParameters;
import com.cyrizo.context.models.Rule;

import java.util.concurrent.ExecutorService;

/**
 * A page of rules, from {@link Rule#get}.
 */
public class RulesResult extends PagedResult<Rule> {

    public RulesResult(Context context, RulesQueryParameters params, PagedResultCallback<Rule> callback, ExecutorService executorService, Handler handler) {
        super(context, params, callback, executorService, handler);
    }
}
