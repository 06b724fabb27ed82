package com.cyrizo.context

/**
 * Relative path of the context data endpoint on the server.
 */
private const val TAG_CM = "CtxManager"
private const val API_CONTEXT_DATA = "/context/ctxdata"
private const val KEY_PRIORITY = "priority"
