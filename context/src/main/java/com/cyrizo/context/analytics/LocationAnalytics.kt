package com.cyrizo.context.analytics

import android.content.Context
import com.cyrizo.commons.library.analytics.Analytics

class LocationAnalytics(context: Context) : Analytics(context) {
    /**
     * value defaults to true, so each public tracker records only that its action happened at the
     * given timestamp.
     */
    private fun track(action: Action, value: Boolean = true, timestamp: Long) {
        super.track(Analytics.AnalyticsEvent(analyticsScope, action.actionName, value, timestamp))
    }

    /**
     * Track that location access is set to always
     */
    fun trackAlways(timestamp: Long = System.currentTimeMillis()) = track(Action.ALWAYS, timestamp = timestamp)

    /**
     * Track that location access is set to in use only
     */
    fun trackInUse(timestamp: Long = System.currentTimeMillis()) = track(Action.INUSE, timestamp = timestamp)

    /**
     * Track that location access is set to never
     */
    fun trackNever(timestamp: Long = System.currentTimeMillis()) = track(Action.NEVER, timestamp = timestamp)

    companion object {
        // Every event from this class shares this scope, and actions are told apart by actionName.
        const val analyticsScope = "locationDeviceAnalytics"
    }

    /**
     * actionName is the string sent as the event action, so renaming it changes the recorded data.
     */
    enum class Action(val actionName: String) {
        ALWAYS("always"),
        INUSE("inUse"),
        NEVER("never")
    }
}
