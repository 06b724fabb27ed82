@file:JvmName("CyrizoContextPluginsWorkerKt")

package com.cyrizo.context.services

/**
 * Log tag for this package; each other package declares its own TAG.
 */
const val TAG = "CyrizoContext"
