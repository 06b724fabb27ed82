// Stand-in for the GCM Network Manager (com.google.android.gms.gcm, play-services-gcm), which is not
// served. Scheduling a task starts its service at once with the task's tag and extras.
package com.google.android.gms.gcm;

/**
 * A task meant to run once every period.
 */
public class PeriodicTask extends Task {

    private final long period;
    private final long flex;

    private PeriodicTask(Builder builder) {
        super(builder);
        period = builder.period;
        flex = builder.flex;
    }

    /**
     * @return seconds between runs
     */
    public long getPeriod() {
        return period;
    }

    /**
     * @return seconds before the end of a period in which the task may run
     */
    public long getFlex() {
        return flex;
    }

    public static class Builder extends Task.Builder<Builder> {

        long period;
        long flex;

        public Builder setPeriod(long periodInSeconds) {
            this.period = periodInSeconds;
            return this;
        }

        public Builder setFlex(long flexInSeconds) {
            this.flex = flexInSeconds;
            return this;
        }

        @Override
        Builder self() {
            return this;
        }

        @Override
        public PeriodicTask build() {
            // The period is not checked here, unlike Play services, whose builder throws
            // IllegalArgumentException when no period was set.
            return new PeriodicTask(this);
        }
    }
}
