// Stand-in for the Cyrizo commons SDK (com.cyrizo.commons.library), which is not available here.
// It writes to android.util.Log.
package com.cyrizo.commons.library.logging;

import android.util.Log;

/**
 * The SDK's log. Tagged lines go through {@link #appendTag(String)} or {@link #setTag(String)}.
 */
public final class Logger {

    private static final String TAG = "Cyrizo";

    private Logger() {
    }

    /**
     * @return a log whose tag is the SDK tag followed by the given one, e.g. "Cyrizo-CtxManager"
     */
    public static TaggedLogger appendTag(String tag) {
        return new TaggedLogger(TAG + "-" + tag);
    }

    /**
     * @return a log with exactly the given tag
     */
    public static TaggedLogger setTag(String tag) {
        return new TaggedLogger(tag);
    }

    /**
     * Logs an error under the SDK tag.
     */
    public static void e(String message) {
        Log.e(TAG, message);
    }

    /**
     * Logs an exception and where it was caught under the SDK tag.
     */
    public static void exception(String where, Throwable exception) {
        Log.e(TAG, where + ": " + exception.getMessage(), exception);
    }

    /**
     * A log with a fixed tag.
     */
    public static final class TaggedLogger {

        private final String tag;

        private TaggedLogger(String tag) {
            this.tag = tag;
        }

        public void d(String message) {
            Log.d(tag, message);
        }

        public void i(String message) {
            Log.i(tag, message);
        }

        public void w(String message) {
            Log.w(tag, message);
        }

        public void e(String message) {
            Log.e(tag, message);
        }

        public void e(String message, Throwable exception) {
            Log.e(tag, message, exception);
        }
    }
}
