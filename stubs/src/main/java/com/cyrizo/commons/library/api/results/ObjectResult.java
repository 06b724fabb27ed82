// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.api.results;

import android.os.Handler;

import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.models.internal.Result;

import java.util.concurrent.ExecutorService;

/**
 * The pending value of a request. The request runs on the executor and hands its
 * {@link Result} to {@link #setResult(Result)}, which delivers it to the callback through the
 * handler.
 *
 * @param <T> type of the value
 */
public class ObjectResult<T> {

    private final ObjectResultCallback<T> callback;
    private final Handler handler;
    private final ExecutorService executorService;
    private volatile Result<T> result;

    public ObjectResult(ObjectResultCallback<T> callback, Handler handler, ExecutorService executorService) {
        this.callback = callback;
        this.handler = handler;
        this.executorService = executorService;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * @return the outcome, null while the request is running
     */
    public Result<T> getResult() {
        return result;
    }

    /**
     * Keeps and delivers the outcome: onSuccess with the value for a COMPLETED result,
     * onException otherwise. The executor is shut down, since the request is over.
     */
    public void setResult(final Result<T> result) {
        this.result = result;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (result.getStatus() == RequestStatus.COMPLETED) {
                        callback.onSuccess(result.getResult());
                    } else {
                        callback.onException(result.getException());
                    }
                }
            });
        }
        executorService.shutdown();
    }

    public void setFailed(CyrizoException e) {
        setResult(new Result<T>(e, ""));
    }
}
