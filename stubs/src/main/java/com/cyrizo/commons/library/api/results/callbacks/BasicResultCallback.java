// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.api.results.callbacks;

import com.cyrizo.commons.library.exceptions.CyrizoException;

/**
 * Hears whether a request without a response value succeeded. Called on the main thread.
 */
public interface BasicResultCallback {

    void onSuccess();

    void onException(CyrizoException e);
}
