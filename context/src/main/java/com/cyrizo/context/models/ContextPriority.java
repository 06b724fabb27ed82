/*
 * Ranks context data reporting as LOW or HIGH, each tied to an int key for converting both ways.
 */
package com.cyrizo.context.models;

/**
 * <p>Priority for context data reporting.</p>
 */

public enum ContextPriority {
    LOW(0),
    HIGH(1);

    private final int key;

    public int getKey() {
        return key;
    }

    ContextPriority(int key) {
        this.key = key;
    }

    /**
     * Unknown keys fall back to LOW, so fromKey(5) returns LOW, as fromKey(0) does.
     */
    public static ContextPriority fromKey(int key) {
        for (ContextPriority e : values()) {
            if (e.getKey() == key) {
                return e;
            }
        }
        return LOW;
    }
}
