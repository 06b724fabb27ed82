/*
 * Typed PagedResult for rule evaluations. It accepts only RulesQueryParameters instead of any
 * QueryParameters, and forwards every argument unchanged to the base constructor.
 */
package com.cyrizo.context.models.results;

import android.content.Context;
import android.os.Handler;

import com.cyrizo.commons.library.api.results.PagedResult;
import com.cyrizo.commons.library.api.results.callbacks.PagedResultCallback;
import com.cyrizo.context.utils.RulesQueryParameters;
import com.cyrizo.context.models.RuleEvalutated;

import java.util.concurrent.ExecutorService;

/**
 * A page of rule evaluations, from {@link RuleEvalutated#get}.
 */
public class RulesEvaluatedResult extends PagedResult<RuleEvalutated> {

    public RulesEvaluatedResult(Context context, RulesQueryParameters params, PagedResultCallback<RuleEvalutated> callback, ExecutorService executorService, Handler handler) {
        super(context, params, callback, executorService, handler);
    }
}
