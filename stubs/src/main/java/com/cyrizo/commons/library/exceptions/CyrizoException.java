// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.exceptions;

/**
 * Base of the SDK's checked exceptions: a request that could not be made or that failed.
 */
public class CyrizoException extends Exception {

    public CyrizoException(String message) {
        super(message);
    }

    public CyrizoException(String message, Throwable cause) {
        super(message, cause);
    }
}
