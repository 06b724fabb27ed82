/*
 * Maps CyrizoContextPlugin objects to and from rows through Room. The constructor builds one
 * adapter or shared statement per kind of write. Each write method runs its adapter inside a
 * database transaction that commits only if the adapter call returns without throwing. The two
 * read methods take a pooled query, walk a cursor column by column into new CyrizoContextPlugin
 * instances, and close the cursor and release the query in a finally block.
 */
package com.cyrizo.context.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.cyrizo.context.db.converters.ServiceTypeConverter;
import com.cyrizo.context.plugins.CyrizoContextPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores CyrizoContextPlugin rows in `cyrizo_context_plugin`. The `service` column holds the
 * retriever class turned into a string by ServiceTypeConverter. Delete, update and getSingle match
 * rows on that column.
 */
@SuppressWarnings("unchecked")
public class CyrizoContextPluginDAO_Impl implements CyrizoContextPluginDAO {
  /**
   * Database that every adapter, shared statement and query in this class runs against; the write
   * methods also use it to open and close their transactions.
   */
  private final RoomDatabase __db;

  /**
   * Writes with INSERT OR REPLACE, so a plugin that conflicts with a stored row on a unique key
   * replaces that row rather than making the insert fail.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCyrizoContextPlugin;

  /**
   * One converter instance serves all adapters and both read methods, so a class is written and
   * read back through the same toString/fromString pair.
   */
  private final ServiceTypeConverter __serviceTypeConverter = new ServiceTypeConverter();

  /**
   * Deletes by the service string alone; the refresh times and running flag of the passed plugin
   * are bound nowhere and play no part in which row goes.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCyrizoContextPlugin;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCyrizoContextPlugin;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CyrizoContextPluginDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCyrizoContextPlugin = new EntityInsertionAdapter<CyrizoContextPlugin>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order must match the bind indexes below: 1 flex, 2 refresh time, 3 running,
        // 4 service.
        return "INSERT OR REPLACE INTO `cyrizo_context_plugin`(`refresh_time_flex`,`refresh_time`,`running`,`service`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CyrizoContextPlugin value) {
        stmt.bindLong(1, value.getRefreshTimeFlex());
        stmt.bindLong(2, value.getRefreshTime());
        final int _tmp;
        // The boolean is stored as an integer, 1 for true and 0 for false; the read methods turn
        // it back with != 0.
        _tmp = value.isRunning() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final String _tmp_1;
        _tmp_1 = __serviceTypeConverter.toString(value.getContextPluginRetriever());
        // A null string from the converter is bound as SQL NULL instead of being passed to
        // bindString.
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfCyrizoContextPlugin = new EntityDeletionOrUpdateAdapter<CyrizoContextPlugin>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `cyrizo_context_plugin` WHERE `service` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CyrizoContextPlugin value) {
        final String _tmp;
        _tmp = __serviceTypeConverter.toString(value.getContextPluginRetriever());
        // With NULL bound, `service = NULL` is never true in SQL, so deleting a plugin whose
        // retriever converts to null removes no row.
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
      }
    };
    this.__updateAdapterOfCyrizoContextPlugin = new EntityDeletionOrUpdateAdapter<CyrizoContextPlugin>(__db) {
      @Override
      public String createQuery() {
        // The service value fills both the SET list and the WHERE clause, so an update rewrites
        // the other three columns but never moves a row to a new service. A plugin with no
        // matching row updates nothing, and OR ABORT undoes just this statement on a constraint
        // violation.
        return "UPDATE OR ABORT `cyrizo_context_plugin` SET `refresh_time_flex` = ?,`refresh_time` = ?,`running` = ?,`service` = ? WHERE `service` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CyrizoContextPlugin value) {
        stmt.bindLong(1, value.getRefreshTimeFlex());
        stmt.bindLong(2, value.getRefreshTime());
        final int _tmp;
        _tmp = value.isRunning() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final String _tmp_1;
        _tmp_1 = __serviceTypeConverter.toString(value.getContextPluginRetriever());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final String _tmp_2;
        // Converts the same retriever a second time for the WHERE parameter, so parameters 4 and 5
        // are built from one value.
        _tmp_2 = __serviceTypeConverter.toString(value.getContextPluginRetriever());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
      }
    };
    // Shared so the compiled DELETE can be reused across calls; each acquire must be paired with a
    // release, as deleteAll does.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM cyrizo_context_plugin";
        return _query;
      }
    };
  }

  @Override
  public void insert(CyrizoContextPlugin cyrizoContextPlugin) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCyrizoContextPlugin.insert(cyrizoContextPlugin);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(CyrizoContextPlugin cyrizoContextPlugin) {
    __db.beginTransaction();
    try {
      // handle returns the number of rows removed, which is dropped here, so a caller cannot tell
      // a miss from a real delete.
      __deletionAdapterOfCyrizoContextPlugin.handle(cyrizoContextPlugin);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(CyrizoContextPlugin cyrizoContextPlugin) {
    __db.beginTransaction();
    try {
      // As with delete, the affected-row count is discarded; a plugin whose service matches no row
      // leaves the table unchanged without any signal.
      __updateAdapterOfCyrizoContextPlugin.handle(cyrizoContextPlugin);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction opens and released in the finally block after it ends, so
    // the statement goes back for reuse even when the delete throws.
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
  public List<CyrizoContextPlugin> getAll() {
    final String _sql = "SELECT * FROM cyrizo_context_plugin";
    // No arguments are bound; the query object comes from Room's pool and is handed back in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws if the table lacks a column, instead of returning -1 and
      // reading the wrong data.
      final int _cursorIndexOfRefreshTimeFlex = _cursor.getColumnIndexOrThrow("refresh_time_flex");
      final int _cursorIndexOfRefreshTime = _cursor.getColumnIndexOrThrow("refresh_time");
      final int _cursorIndexOfIsRunning = _cursor.getColumnIndexOrThrow("running");
      final int _cursorIndexOfContextPluginRetriever = _cursor.getColumnIndexOrThrow("service");
      // Sized to the row count; an empty table yields an empty list, not null.
      final List<CyrizoContextPlugin> _result = new ArrayList<CyrizoContextPlugin>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CyrizoContextPlugin _item;
        final long _tmpRefreshTimeFlex;
        _tmpRefreshTimeFlex = _cursor.getLong(_cursorIndexOfRefreshTimeFlex);
        final long _tmpRefreshTime;
        _tmpRefreshTime = _cursor.getLong(_cursorIndexOfRefreshTime);
        final boolean _tmpIsRunning;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRunning);
        // Any non-zero stored value reads as true, e.g. 2 gives true and 0 gives false.
        _tmpIsRunning = _tmp != 0;
        final Class<?> _tmpContextPluginRetriever;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfContextPluginRetriever);
        // Reverses the conversion the bind methods apply, turning the stored string back into the
        // retriever class.
        _tmpContextPluginRetriever = __serviceTypeConverter.fromString(_tmp_1);
        _item = new CyrizoContextPlugin(_tmpRefreshTimeFlex,_tmpRefreshTime,_tmpIsRunning,_tmpContextPluginRetriever);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public CyrizoContextPlugin getSingle(String serviceName) {
    // Binds the raw string given, not a class run through the converter, so callers must pass the
    // same string form that ServiceTypeConverter writes.
    final String _sql = "SELECT * FROM cyrizo_context_plugin where service = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds SQL NULL; `service = NULL` matches nothing, so getSingle(null) returns
    // null.
    if (serviceName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serviceName);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRefreshTimeFlex = _cursor.getColumnIndexOrThrow("refresh_time_flex");
      final int _cursorIndexOfRefreshTime = _cursor.getColumnIndexOrThrow("refresh_time");
      final int _cursorIndexOfIsRunning = _cursor.getColumnIndexOrThrow("running");
      final int _cursorIndexOfContextPluginRetriever = _cursor.getColumnIndexOrThrow("service");
      final CyrizoContextPlugin _result;
      // Only the first row is read even if several match; with no row the method returns null.
      if(_cursor.moveToFirst()) {
        final long _tmpRefreshTimeFlex;
        _tmpRefreshTimeFlex = _cursor.getLong(_cursorIndexOfRefreshTimeFlex);
        final long _tmpRefreshTime;
        _tmpRefreshTime = _cursor.getLong(_cursorIndexOfRefreshTime);
        final boolean _tmpIsRunning;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRunning);
        _tmpIsRunning = _tmp != 0;
        final Class<?> _tmpContextPluginRetriever;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfContextPluginRetriever);
        _tmpContextPluginRetriever = __serviceTypeConverter.fromString(_tmp_1);
        _result = new CyrizoContextPlugin(_tmpRefreshTimeFlex,_tmpRefreshTime,_tmpIsRunning,_tmpContextPluginRetriever);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
