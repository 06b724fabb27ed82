// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.models.internal;

import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.http.RequestStatus;

/**
 * Outcome of one request: its status, the parsed response on success or the exception on
 * failure.
 *
 * @param <T> type of the parsed response
 */
public class Result<T> {

    private final RequestStatus status;
    private final int code;
    private final String message;
    private final CyrizoException exception;
    private T response;

    /**
     * A request answered with the given HTTP code: 2xx is COMPLETED, anything else FAILED.
     *
     * @param code    HTTP status code
     * @param message what the request was, for logs
     */
    public Result(int code, String message) {
        this.status = code >= 200 && code < 300 ? RequestStatus.COMPLETED : RequestStatus.FAILED;
        this.code = code;
        this.message = message;
        this.exception = null;
    }

    /**
     * A failed request.
     *
     * @param exception why it failed
     * @param message   what the request was, for logs
     */
    public Result(CyrizoException exception, String message) {
        this.status = RequestStatus.FAILED;
        this.code = 0;
        this.message = message;
        this.exception = exception;
    }

    public RequestStatus getStatus() {
        return status;
    }

    /**
     * @return the exception of a failed result, null for a completed one
     */
    public CyrizoException getException() {
        return exception;
    }

    /**
     * @return the parsed response, null when there is none
     */
    public T getResponse() {
        return response;
    }

    /**
     * @return the parsed response, the same as {@link #getResponse()}
     */
    public T getResult() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "[ " + message + ": " + status + " " + code + (exception != null ? ", " + exception.getMessage() : "") + " ]";
    }
}
