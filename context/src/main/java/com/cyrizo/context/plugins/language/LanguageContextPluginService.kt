/*
 * An always-supported plugin that needs no permissions and no setup. Each getData builds a new
 * LanguageData, which reads Locale.getDefault() at that moment, so a locale change shows on the
 * next call.
 */
package com.cyrizo.context.plugins.language

import android.os.Bundle
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.services.CyrizoContextPluginService

/**
 * Service form of [LanguageContextPluginWorker]: reads the device's default locale.
 */
class LanguageContextPluginService : CyrizoContextPluginService() {
    override fun initialize(options: Bundle?) {}
    override fun isSupported(): Boolean = true
    override fun getRequiredPermissions(): Array<String> = arrayOf()
    override fun getData(): ContextData {
        Logger.appendTag(TAG).d("Fetching Language Data ...")
        return LanguageData()
    }
}
