/*
 * Reports language as a context plugin worker with no setup and no permissions; getData logs a
 * debug line and returns a LanguageData built with no arguments.
 */
package com.cyrizo.context.plugins.language

import android.content.Context
import android.os.Bundle
import androidx.work.WorkerParameters
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.services.CyrizoContextPluginsWorker

const val TAG = "PluginLanguage"
class LanguageContextPluginWorker(context: Context, workerParameters: WorkerParameters) : CyrizoContextPluginsWorker(context,workerParameters){
    override fun initialize(bundle: Bundle?) {}
    override fun isSupported(): Boolean = true
    override fun getRequiredPermissions(): Array<String> = arrayOf()
    override fun getData(): ContextData {
        Logger.appendTag(TAG).d("Fetching Language Data ...")
        return LanguageData()
    }
}
