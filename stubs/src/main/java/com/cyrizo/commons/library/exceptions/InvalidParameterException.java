// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.exceptions;

/**
 * A parameter given to the SDK is not valid.
 */
public class InvalidParameterException extends CyrizoException {

    public InvalidParameterException(String message) {
        super(message);
    }
}
