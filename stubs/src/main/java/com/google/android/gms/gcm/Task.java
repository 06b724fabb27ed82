// Stand-in for the GCM Network Manager (com.google.android.gms.gcm, play-services-gcm), which is not
// served. Scheduling a task starts its service at once with the task's tag and extras.
package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * A task for a {@link GcmTaskService}, named by its tag.
 */
public abstract class Task {

    /**
     * The task may run with or without a network connection.
     */
    public static final int NETWORK_STATE_ANY = 2;

    private final String tag;
    private final String serviceName;
    private final Bundle extras;
    private final boolean updateCurrent;
    private final boolean persisted;
    private final int requiredNetwork;

    /**
     * The builder's values are taken unchecked, whereas the Play services builder throws
     * IllegalArgumentException when the tag or the service is missing.
     */
    Task(Builder<?> builder) {
        tag = builder.tag;
        serviceName = builder.serviceName;
        extras = builder.extras;
        updateCurrent = builder.updateCurrent;
        persisted = builder.persisted;
        requiredNetwork = builder.requiredNetwork;
    }

    public String getTag() {
        return tag;
    }

    /**
     * @return class name of the service that runs the task
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @return extras handed to the service, or null
     */
    public Bundle getExtras() {
        return extras;
    }

    /**
     * @return whether the task replaces a scheduled task with the same tag
     */
    public boolean isUpdateCurrent() {
        return updateCurrent;
    }

    /**
     * @return whether the task should survive a reboot
     */
    public boolean isPersisted() {
        return persisted;
    }

    /**
     * @return the network state the task needs, e.g. {@link #NETWORK_STATE_ANY}
     */
    public int getRequiredNetwork() {
        return requiredNetwork;
    }

    /**
     * The settings common to all tasks.
     *
     * @param <B> the concrete builder, returned by each setter
     */
    public abstract static class Builder<B extends Builder<B>> {

        String tag;
        String serviceName;
        Bundle extras;
        boolean updateCurrent;
        boolean persisted;
        int requiredNetwork;

        public B setTag(String tag) {
            this.tag = tag;
            return self();
        }

        public B setService(Class<? extends GcmTaskService> service) {
            this.serviceName = service.getName();
            return self();
        }

        public B setExtras(Bundle extras) {
            this.extras = extras;
            return self();
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return self();
        }

        public B setPersisted(boolean persisted) {
            this.persisted = persisted;
            return self();
        }

        public B setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return self();
        }

        abstract B self();

        public abstract Task build();
    }
}
