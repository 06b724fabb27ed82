// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
package com.cyrizo.commons.library

import android.content.Context

/**
 * Hands out the [SharedElements] of the given context.
 */
object SharedElementsFactory {

    fun get(context: Context): SharedElements = SharedElements(context)
}
