/*
 * Declares the Room operations on the ruleEvaluations table that RuleEvaluationDAO_Impl carries
 * out.
 */
package com.cyrizo.context.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.cyrizo.context.models.RuleEvalutated;

import java.util.List;

@Dao
public interface RuleEvaluationDAO {
    /**
     * REPLACE makes an evaluation that conflicts with a stored row on a unique key overwrite it
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(RuleEvalutated plugins);

    @Delete
    void delete(RuleEvalutated plugin);

    @Update
    void update(RuleEvalutated... plugin);

    @Query("DELETE FROM ruleEvaluations")
    void deleteAll();

    @Query("Select * from ruleEvaluations")
    List<RuleEvalutated> getAll();

}
