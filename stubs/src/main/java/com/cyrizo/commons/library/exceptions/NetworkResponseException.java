// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.exceptions;

/**
 * The gateway answered a request with a status other than 2xx.
 */
public class NetworkResponseException extends CyrizoException {

    public NetworkResponseException(String message) {
        super(message);
    }
}
