// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.models.internal;

/**
 * The query string of a list request, built from a {@link QueryBuilder}.
 */
public class QueryParameters {

    private final String queryString;

    public QueryParameters(QueryBuilder builder) {
        // Paging gives "?limit=100&offset=0"; a builder with nothing set gives "".
        queryString = builder.limit == null ? "" : "?limit=" + builder.limit + "&offset=" + builder.offset;
    }

    /**
     * @return the query string to append to the request path, with its leading '?', or ""
     */
    public String getQueryString() {
        return queryString;
    }
}
