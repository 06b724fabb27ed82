/*
 * Declares Room access to the plugin table: read every row, insert one or more plugins while
 * replacing any conflicting row, delete or update by entity, and clear the table.
 */
package com.cyrizo.context.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.cyrizo.context.models.internal.Plugin;

import java.util.List;

@Dao
public interface DBPluginDAO {
    @Query("Select * from plugin")
    List<Plugin> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Plugin... plugins);

    @Delete
    void delete(Plugin plugin);
    @Update
    void update(Plugin... plugins);

    @Query("DELETE FROM plugin")
    void deleteAll();
}
