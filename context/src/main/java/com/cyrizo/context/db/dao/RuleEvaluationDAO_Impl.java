/*
 * Stores RuleEvalutated objects in the ruleEvaluations table, matching rows on ruleEvaluationID,
 * and reads them back. Each write runs inside a transaction that commits only when its statement
 * call returns without throwing. getAll reads through a pooled query and a cursor, which are freed
 * in a finally block. update takes several evaluations and applies them in one transaction.
 */
package com.cyrizo.context.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.cyrizo.context.models.RuleEvalutated;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class RuleEvaluationDAO_Impl implements RuleEvaluationDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfRuleEvalutated;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfRuleEvalutated;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfRuleEvalutated;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RuleEvaluationDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRuleEvalutated = new EntityInsertionAdapter<RuleEvalutated>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order matches the bind indexes: 1 ruleEvaluationID from getId, 2 name, 3
        // isLastResult.
        return "INSERT OR REPLACE INTO `ruleEvaluations`(`ruleEvaluationID`,`name`,`isLastResult`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RuleEvalutated value) {
        // Null id and name are bound as SQL NULL rather than passed to bindString.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        final int _tmp;
        // The flag is stored as 1 for true and 0 for false.
        _tmp = value.isLastResult() ? 1 : 0;
        stmt.bindLong(3, _tmp);
      }
    };
    this.__deletionAdapterOfRuleEvalutated = new EntityDeletionOrUpdateAdapter<RuleEvalutated>(__db) {
      @Override
      public String createQuery() {
        // A null id binds NULL, and `ruleEvaluationID = NULL` is never true, so such an evaluation
        // deletes nothing.
        return "DELETE FROM `ruleEvaluations` WHERE `ruleEvaluationID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RuleEvalutated value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfRuleEvalutated = new EntityDeletionOrUpdateAdapter<RuleEvalutated>(__db) {
      @Override
      public String createQuery() {
        // The id fills both the SET and WHERE values, so an update rewrites name and isLastResult
        // of the matching row but cannot change its id. An evaluation with no matching row changes
        // nothing.
        return "UPDATE OR ABORT `ruleEvaluations` SET `ruleEvaluationID` = ?,`name` = ?,`isLastResult` = ? WHERE `ruleEvaluationID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RuleEvalutated value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        final int _tmp;
        _tmp = value.isLastResult() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ruleEvaluations";
        return _query;
      }
    };
  }

  @Override
  public void insert(RuleEvalutated plugins) {
    __db.beginTransaction();
    try {
      // If the insert throws, the transaction ends without being marked successful and the write
      // is rolled back.
      __insertionAdapterOfRuleEvalutated.insert(plugins);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(RuleEvalutated plugin) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfRuleEvalutated.handle(plugin);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(RuleEvalutated... plugin) {
    __db.beginTransaction();
    try {
      // Runs the UPDATE once per evaluation; since all share one transaction, a failure on a later
      // one also undoes earlier ones from the same call.
      __updateAdapterOfRuleEvalutated.handleMultiple(plugin);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction and released after it ends, so the shared statement returns
    // for reuse even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<RuleEvalutated> getAll() {
    final String _sql = "Select * from ruleEvaluations";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("ruleEvaluationID");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfIsLastResult = _cursor.getColumnIndexOrThrow("isLastResult");
      // Sized to the row count; an empty table yields an empty list, not null.
      final List<RuleEvalutated> _result = new ArrayList<RuleEvalutated>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RuleEvalutated _item;
        // Built empty and filled through setters, one column at a time.
        _item = new RuleEvalutated();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final boolean _tmpIsLastResult;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsLastResult);
        // Any non-zero stored value reads as true, e.g. 1 or 2; only 0 reads as false.
        _tmpIsLastResult = _tmp != 0;
        _item.setLastResult(_tmpIsLastResult);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
