// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.exceptions;

/**
 * No user is connected to Cyrizo.
 */
public class NotConnectedException extends CyrizoException {

    public NotConnectedException(String message) {
        super(message);
    }
}
