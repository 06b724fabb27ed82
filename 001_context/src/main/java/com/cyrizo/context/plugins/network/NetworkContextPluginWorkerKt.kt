@file:JvmName("NetworkContextPluginWorkerKt")

package com.cyrizo.context.plugins.network

/**
 * Log tag for this package; each other package declares its own TAG.
 */
const val TAG = "PluginNetwork"
