// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.http;

/**
 * Outcome of a request: COMPLETED for a 2xx answer, FAILED otherwise.
 */
public enum RequestStatus {
    COMPLETED,
    FAILED
}
