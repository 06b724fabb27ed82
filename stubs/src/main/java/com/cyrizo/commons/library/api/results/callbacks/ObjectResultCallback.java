// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.api.results.callbacks;

import com.cyrizo.commons.library.exceptions.CyrizoException;

/**
 * Hears the value of a request, or why it failed. Called on the main thread.
 *
 * @param <T> type of the value
 */
public interface ObjectResultCallback<T> {

    void onSuccess(T data);

    void onException(CyrizoException e);
}
