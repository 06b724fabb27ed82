/*
 * Room type converters that store a BeaconType as the String returned by getValue and rebuild it
 * through BeaconType.fromValue when read.
 */
package com.cyrizo.context.db.converters;

import android.arch.persistence.room.TypeConverter;

import com.cyrizo.context.plugins.beacon.BeaconType;

public class BeaconTypeConverter {

    @TypeConverter
    public static BeaconType fromString(String value) {
        return BeaconType.fromValue(value);
    }

    @TypeConverter
    public static String beaconToInteger(BeaconType data) {
        return data.getValue();
    }
}
