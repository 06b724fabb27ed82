package com.cyrizo.context.plugins

import android.content.Context

/**
 * Basic Interface to be able to manage Context Plugins/Providers where Developers are free to write their own and use it in the SDK.
 */
interface ContextPlugin {
    /**
     * Function to define an implementation for the Context Plugin when it needs to start or
     * on the initial Context Provider launch.
     */
    fun onStart(context: Context)

    /**
     * Function being called to define an implementation for the Context Plugin when it needs to
     * stop
     */
    fun onStop(context: Context)

    /**
     * Function being called to define an implementation for the behavior on refresh of the
     * Context Plugin.
     */
    fun onRefresh(context: Context)
}
