/*
 * Runs a context refresh as a WorkManager job: the instance doWork hands its stored context to the
 * companion doWork, which calls ContextManager.refreshAll under one shared lock and maps the
 * outcome to a WorkManager result.
 */
package com.cyrizo.context.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.ContextManager

class ContextUploadingWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    var context: Context = context

    companion object {
        private const val TAG_LOGGING = "CtxWorker"

        /**
         * Only a CyrizoException becomes failure(); any other exception propagates to the caller.
         */
        fun doWork(context: Context): ListenableWorker.Result {
            try {
                // The lock is the companion object, shared by every worker instance and direct
                // caller, so refreshes run one at a time.
                synchronized(this) {
                    Logger.appendTag(TAG_LOGGING).i("Starting Context Plugin Fetching & Uploading...")
                    ContextManager.refreshAll(context, null)
                    Logger.appendTag(TAG_LOGGING).i("Done Context Uploading...")
                    return ListenableWorker.Result.success()
                }
            } catch (e: CyrizoException) {
                Logger.appendTag(TAG_LOGGING).e("Error Context Uploading...", e)
                // Marks this run failed instead of asking WorkManager to retry it.
                return ListenableWorker.Result.failure()
            }
        }

    }

    /**
     * Delegates to the companion method so scheduled runs and direct calls share the same lock and
     * error handling.
     */
    override fun doWork(): Result {
        return doWork(context)
    }
}
