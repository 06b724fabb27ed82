/*
 * Holds a Context and, when run, calls ContextManager.flushContextData with it, ignoring the
 * returned result; the Context is kept as long as the task is pending.
 */
package com.cyrizo.internal;

import android.content.Context;

import com.cyrizo.context.ContextManager;

/**
 * Task for the {@link Debouncer}: uploads the unsent context data.
 */
public class DeboucerContextReporting implements Runnable {

    private final Context context;

    public DeboucerContextReporting(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        ContextManager.flushContextData(context);
    }
}
