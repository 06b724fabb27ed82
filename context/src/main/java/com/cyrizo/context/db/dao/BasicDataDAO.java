/*
 * Declares the Room queries that go through the contextData table. Room generates the
 * implementation, and each method runs as one statement. Because insert uses REPLACE, the table
 * keeps at most the newest row for each plugin. getAllNotSent selects rows by their isSent flag,
 * and update rewrites rows that already exist.
 */
package com.cyrizo.context.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.cyrizo.context.models.BasicData;

import java.util.List;

/**
 * Room DAO for the contextData table, one row per plugin ID.
 */
@Dao
public interface BasicDataDAO {
    /**
     * REPLACE means inserting a row whose plugin ID already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(BasicData plugins);

    /**
     * Deletes by primary key. A row that isn't stored is left alone and nothing fails.
     */
    @Delete
    void delete(BasicData plugin);

    /**
     * Each argument is matched by primary key and its whole row is rewritten. Arguments with no
     * stored row are ignored, not inserted.
     */
    @Update
    void update(BasicData... plugin);

    @Query("DELETE FROM contextData")
    void deleteAll();

    /**
     * An empty table gives an empty list, not null.
     */
    @Query("Select * from contextData")
    List<BasicData> getAll();

    /**
     * Rows not yet uploaded to the gateway.
     */
    @Query("Select * from contextData where isSent = 0")
    List<BasicData> getAllNotSent();

    /**
     * The plugin's row, or null when none is stored.
     */
    @Query("Select * from contextData where contextID = :contextID")
    BasicData get(String contextID);
}
