/*
 * Contract the base worker drives: initialize, isSupported, permission check, then getData.
 */
package com.cyrizo.context.services

import android.os.Bundle
import com.cyrizo.context.models.ContextData

interface ContextDataRetriever {

    fun initialize(args: Bundle?)

    fun getData(): ContextData

    fun isSupported(): Boolean

    fun getRequiredPermissions(): Array<String>

}
