package com.cyrizo.context.plugins

/**
 * Logging tag for Context Plugins
 */
internal const val TAG_CONTEXT_PLUGIN = "ContextPlugin"
