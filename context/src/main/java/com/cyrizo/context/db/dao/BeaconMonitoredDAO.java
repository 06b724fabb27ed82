/*
 * Declares Room access to the beaconsMonitored table: read every row, insert while replacing
 * conflicts, delete or update by entity, and clear the table.
 */
package com.cyrizo.context.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.cyrizo.context.plugins.beacon.BeaconMonitored;

import java.util.List;

@Dao
public interface BeaconMonitoredDAO {
    @Query("Select * from beaconsMonitored")
    List<BeaconMonitored> getAll();

    /**
     * REPLACE removes a conflicting row and writes the new one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(BeaconMonitored beacon);

    @Delete
    void delete(BeaconMonitored beacon);
    @Update
    void update(BeaconMonitored... beacons);

    @Query("DELETE FROM beaconsMonitored")
    void deleteAll();
}
