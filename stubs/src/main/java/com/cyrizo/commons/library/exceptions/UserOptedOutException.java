// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.exceptions;

/**
 * The connected user has opted out of Cyrizo.
 */
public class UserOptedOutException extends CyrizoException {

    public UserOptedOutException(String message) {
        super(message);
    }
}
