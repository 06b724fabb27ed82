// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.models.internal;

import java.util.ArrayList;

/**
 * One page of a list from the gateway, {"items":[...],"total":n}: the page's items and the
 * size of the whole list.
 *
 * @param <T> type of the items
 */
public class PagedResponse<T> {

    private final ArrayList<T> items;
    private final long total;

    public PagedResponse(ArrayList<T> items, long total) {
        this.items = items;
        this.total = total;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    /**
     * @return the number of items in the whole list, not only in this page
     */
    public long getTotal() {
        return total;
    }
}
