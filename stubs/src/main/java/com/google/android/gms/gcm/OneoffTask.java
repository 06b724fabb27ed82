// Stand-in for the GCM Network Manager (com.google.android.gms.gcm, play-services-gcm), which is not
// served. Scheduling a task starts its service at once with the task's tag and extras.
package com.google.android.gms.gcm;

/**
 * A task meant to run once within a window of time.
 */
public class OneoffTask extends Task {

    private final long windowStart;
    private final long windowEnd;

    private OneoffTask(Builder builder) {
        super(builder);
        windowStart = builder.windowStart;
        windowEnd = builder.windowEnd;
    }

    /**
     * @return earliest run, in seconds from scheduling
     */
    public long getWindowStart() {
        return windowStart;
    }

    /**
     * @return latest run, in seconds from scheduling
     */
    public long getWindowEnd() {
        return windowEnd;
    }

    public static class Builder extends Task.Builder<Builder> {

        long windowStart;
        long windowEnd;

        public Builder setExecutionWindow(long windowStartInSeconds, long windowEndInSeconds) {
            this.windowStart = windowStartInSeconds;
            this.windowEnd = windowEndInSeconds;
            return this;
        }

        @Override
        Builder self() {
            return this;
        }

        @Override
        public OneoffTask build() {
            // The window is not checked here, unlike Play services, whose builder throws
            // IllegalArgumentException when no execution window was set.
            return new OneoffTask(this);
        }
    }
}
