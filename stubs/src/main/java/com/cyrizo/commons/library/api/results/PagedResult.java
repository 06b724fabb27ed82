// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library.api.results;

import android.content.Context;
import android.os.Handler;

import com.cyrizo.commons.library.api.results.callbacks.PagedResultCallback;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.models.internal.PagedResponse;
import com.cyrizo.commons.library.models.internal.QueryParameters;
import com.cyrizo.commons.library.models.internal.Result;

import java.util.concurrent.ExecutorService;

/**
 * The pending page of a list request. The request runs on the executor and hands its
 * {@link Result} to {@link #setResult(Result)}, which delivers it to the callback through the
 * handler.
 *
 * @param <T> type of the items
 */
public class PagedResult<T> {

    private final PagedResultCallback<T> callback;
    private final ExecutorService executorService;
    private final Handler handler;
    private volatile Result<PagedResponse<T>> result;

    public PagedResult(Context context, QueryParameters params, PagedResultCallback<T> callback, ExecutorService executorService, Handler handler) {
        this.callback = callback;
        this.executorService = executorService;
        this.handler = handler;
    }

    /**
     * @return the outcome, null while the request is running
     */
    public Result<PagedResponse<T>> getResult() {
        return result;
    }

    /**
     * Keeps and delivers the outcome: onSuccess with the page for a COMPLETED result,
     * onException otherwise. The executor is shut down, since the request is over.
     */
    public void setResult(final Result<PagedResponse<T>> result) {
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
}
