/*
 * Unchecked exception for an invalid context plugin; it offers the four usual constructors: none,
 * message only, cause only, and message with cause.
 */
package com.cyrizo.context.exceptions;

/**
 *
 * Exception thrown when a context plugin is invalid.
 */

public class InvalidContextPluginException extends RuntimeException {

    public InvalidContextPluginException() {
    }

    public InvalidContextPluginException(String message) {
        super(message);
    }

    public InvalidContextPluginException(Throwable cause) {
        super(cause);
    }

    public InvalidContextPluginException(String message, Throwable cause) {
        super(message, cause);
    }

}
