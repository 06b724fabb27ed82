// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.exceptions;

/**
 * A permission the SDK needs has not been granted. Unchecked: permission checks declare it
 * without their callers having to catch it.
 */
public class PermissionNotSetException extends RuntimeException {

    public PermissionNotSetException(String message) {
        super(message);
    }
}
