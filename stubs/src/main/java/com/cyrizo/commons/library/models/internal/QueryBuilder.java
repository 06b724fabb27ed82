// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.models.internal;

/**
 * Collects the options of a list request. Options left unset are not sent.
 */
public class QueryBuilder {

    Long limit;
    Long offset;

    /**
     * Asks for at most limit items, starting at offset.
     */
    public QueryBuilder setPaging(long limit, long offset) {
        this.limit = limit;
        this.offset = offset;
        return this;
    }
}
