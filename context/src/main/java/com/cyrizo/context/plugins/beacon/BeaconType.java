/*
 * Maps beacon formats to lowercase text and back. getValue gives the text. fromValue scans every
 * constant for a match that ignores case, so "IBEACON" and "ibeacon" both give IBeacon.
 */
package com.cyrizo.context.plugins.beacon;

/**
 * Beacon formats. The value is what the database and JSON store.
 */
public enum BeaconType {
    IBeacon("ibeacon"),
    Eddystone("eddystone");

    private final String value;

    BeaconType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The match ignores case. A null or unknown value yields null.
     */
    public static BeaconType fromValue(String value) {
        for (BeaconType type : values()) {
            // equalsIgnoreCase(null) is false, so a null value falls through every constant.
            if (type.getValue().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
