/*
 * Room entity for the beaconsMonitored table, with one row per identifier. The primary key is the
 * uuid column alone, so two beacons with the same identifier but different types can't both be
 * stored. BeaconScanningService reads every row when it connects and ranges one region per
 * identifier.
 */
package com.cyrizo.context.plugins.beacon;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * A beacon the beacon plugin looks for: its type and identifier (the iBeacon uuid or the
 * Eddystone namespace), stored in the uuid column.
 */
@Entity(tableName = "beaconsMonitored")
public class BeaconMonitored {

    @ColumnInfo(name = "type")
    private BeaconType type;

    @PrimaryKey
    @ColumnInfo(name = "uuid")
    @NonNull
    private String identifier;

    public BeaconMonitored() {
    }

    @Ignore
    public BeaconMonitored(@NonNull BeaconType type, @NonNull String identifier) {
        this.type = type;
        this.identifier = identifier;
    }

    public BeaconType getType() {
        return type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setType(BeaconType type) {
        this.type = type;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
