/*
 * Room queries behind the beaconsActive table. The isInRange flag splits the rows into beacons
 * currently seen and beacons that are not. getAllNotInRange lists the second group, and
 * deleteBeaconsNotInRange removes it in a single statement.
 */
package com.cyrizo.context.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.cyrizo.context.plugins.beacon.BeaconActive;

import java.util.List;

/**
 * Room DAO for the beaconsActive table, keyed by the beacon's composite id.
 */
@Dao
public interface BeaconActiveDAO {
    /**
     * REPLACE means inserting a beacon whose composite id already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(BeaconActive beacon);

    /**
     * Matches by composite id. A beacon that is no longer stored is ignored.
     */
    @Delete
    void delete(BeaconActive beacon);

    @Update
    void update(BeaconActive... beacons);

    /**
     * Removes exactly the rows that getAllNotInRange returns.
     */
    @Query("DELETE from beaconsActive where isInRange = 0")
    void deleteBeaconsNotInRange();

    @Query("DELETE FROM beaconsActive")
    void deleteAll();

    /**
     * An empty table gives an empty list, not null.
     */
    @Query("Select * from beaconsActive")
    List<BeaconActive> getAll();

    @Query("Select * from beaconsActive where isInRange = 0")
    List<BeaconActive> getAllNotInRange();

    /**
     * The beacon's row, or null when none is stored.
     */
    @Query("Select * from beaconsActive where id = :compositeID")
    BeaconActive get(String compositeID);
}
