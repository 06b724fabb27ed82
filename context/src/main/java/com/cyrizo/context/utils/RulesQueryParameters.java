/*
 * Gives rules requests their own QueryParameters type; it adds no fields or behavior and passes
 * the QueryBuilder straight to the base constructor.
 */
package com.cyrizo.context.utils;

import com.cyrizo.commons.library.models.internal.QueryBuilder;
import com.cyrizo.commons.library.models.internal.QueryParameters;

/**
 * Query parameters of a rules request, as for {@link com.cyrizo.context.models.Rule#get} and
 * {@link com.cyrizo.context.models.RuleEvalutated#get}.
 */
public class RulesQueryParameters extends QueryParameters {

    public RulesQueryParameters(QueryBuilder builder) {
        super(builder);
    }
}
