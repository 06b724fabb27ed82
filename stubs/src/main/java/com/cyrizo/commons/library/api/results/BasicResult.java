// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.api.results;

import android.os.Handler;

import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.models.internal.Result;

import java.util.concurrent.ExecutorService;

/**
 * The pending outcome of a request without a response value. The request runs on the executor
 * and hands its {@link Result} to {@link #setResult(Result)}, which delivers it to the callback
 * through the handler.
 */
public class BasicResult {

    private final BasicResultCallback callback;
    private final Handler handler;
    private final ExecutorService executorService;

    public BasicResult(BasicResultCallback callback, Handler handler) {
        this(callback, handler, null);
    }

    public BasicResult(BasicResultCallback callback, Handler handler, ExecutorService executorService) {
        this.callback = callback;
        this.handler = handler;
        this.executorService = executorService;
    }

    /**
     * @return the executor the request runs on, null if none was given
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Delivers the outcome: onSuccess for a COMPLETED result, onException otherwise. The
     * executor is shut down, since the request is over.
     */
    public void setResult(final Result<Object> result) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (result.getStatus() == RequestStatus.COMPLETED) {
                        callback.onSuccess();
                    } else {
                        callback.onException(result.getException());
                    }
                }
            });
        }
        if (executorService != null) {
            executorService.shutdown();
        }
    }

    public void setSuccess() {
        setResult(new Result<>(200, ""));
    }

    public void setFailed(CyrizoException e) {
        setResult(new Result<>(e, ""));
    }
}
