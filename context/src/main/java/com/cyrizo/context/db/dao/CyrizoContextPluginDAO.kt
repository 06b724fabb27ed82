/*
 * Declares the Room operations on the cyrizo_context_plugin table of CyrizoContextPlugin rows,
 * whose implementation Room generates.
 */
package com.cyrizo.context.db.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy.REPLACE
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.cyrizo.context.plugins.CyrizoContextPlugin

@Dao
interface CyrizoContextPluginDAO {

    /**
     * On a conflict with a stored row, the new plugin replaces it instead of aborting the insert.
     */
    @Insert(onConflict = REPLACE)
    fun insert(cyrizoContextPlugin: CyrizoContextPlugin)

    @Update
    fun update(cyrizoContextPlugin: CyrizoContextPlugin)

    @Delete
    fun delete(cyrizoContextPlugin: CyrizoContextPlugin)

    @Query("SELECT * FROM cyrizo_context_plugin")
    fun getAll(): List<CyrizoContextPlugin>

    /**
     * Clears every row without needing the entities.
     */
    @Query("DELETE FROM cyrizo_context_plugin")
    fun deleteAll()

    /**
     * Matches on the service column; if several rows share it, only one is returned.
     */
    @Query("SELECT * FROM cyrizo_context_plugin where service = :serviceName")
    fun getSingle(serviceName: String): CyrizoContextPlugin
}
