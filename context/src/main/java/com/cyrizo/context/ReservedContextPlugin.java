/*
 * Maps each reserved context plugin to its lowercase string key and resolves keys back to
 * constants, with NOT_SUPPORTED as the fallback.
 */
package com.cyrizo.context;

public enum ReservedContextPlugin {
    ACTIVITY("ctx.sdk.activity"),
    BATTERY("ctx.sdk.battery"),
    BEACON("ctx.sdk.beacon"),
    CARRIER("ctx.sdk.carrier"),
    FITNESS("ctx.sdk.fitness"),
    LANGUAGE("ctx.sdk.device"),
    LOCATION("ctx.sdk.location"),
    WEATHER("ctx.sdk.weather"),
    NETWORK_CONNECTIVITY("ctx.sdk.network"),
    // Fallback for keys that match no known plugin
    NOT_SUPPORTED("not_supported");

    private final String value;

    ReservedContextPlugin(String value) {
        this.value = value;
    }

    public String getKey() {
        return this.value;
    }

    /**
     * Scans constants in declaration order and ignores case, so "CTX.SDK.BATTERY" gives BATTERY; a
     * null or unknown key matches nothing and yields NOT_SUPPORTED.
     */
    public static ReservedContextPlugin fromKey(String key) {
        for (ReservedContextPlugin type : values()) {
            if (type.getKey().equalsIgnoreCase(key))
                return type;
        }

        return NOT_SUPPORTED;
    }
}
