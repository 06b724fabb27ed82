// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.api.results.callbacks;

import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.models.internal.PagedResponse;

/**
 * Hears one page of a list request, or why it failed. Called on the main thread.
 *
 * @param <T> type of the items
 */
public interface PagedResultCallback<T> {

    void onSuccess(PagedResponse<T> page);

    void onException(CyrizoException e);
}
