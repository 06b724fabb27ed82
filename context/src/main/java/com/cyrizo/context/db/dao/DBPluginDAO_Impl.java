/*
 * Maps Plugin objects to and from rows of the plugin table, matching rows on the contextID column.
 * Insert, delete, update and delete-all each run inside a transaction that commits only when the
 * statement call returns without throwing. getAll reads every row through a pooled query and a
 * cursor. Insert and update accept several plugins and apply them all in one transaction, so a
 * failure partway leaves none of that call's changes written.
 */
package com.cyrizo.context.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.cyrizo.context.models.internal.Plugin;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class DBPluginDAO_Impl implements DBPluginDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPlugin;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPlugin;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPlugin;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DBPluginDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlugin = new EntityInsertionAdapter<Plugin>(__db) {
      @Override
      public String createQuery() {
        // Columns are filled from getters in this order: contextID from getId, refreshTime from
        // getRefreshRate, then isSupported, className and isEnabled, matching bind indexes 1 to 5.
        return "INSERT OR REPLACE INTO `plugin`(`contextID`,`refreshTime`,`isSupported`,`className`,`isEnabled`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Plugin value) {
        // A null id is bound as SQL NULL; the same guard covers className at index 4.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        stmt.bindLong(2, value.getRefreshRate());
        final int _tmp;
        // Both flags are stored as integers, 1 for true and 0 for false.
        _tmp = value.isSupported() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getClassName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getClassName());
        }
        final int _tmp_1;
        _tmp_1 = value.isEnabled() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
      }
    };
    this.__deletionAdapterOfPlugin = new EntityDeletionOrUpdateAdapter<Plugin>(__db) {
      @Override
      public String createQuery() {
        // Matches on contextID only; a plugin with a null id binds NULL, and `contextID = NULL`
        // matches no row.
        return "DELETE FROM `plugin` WHERE `contextID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Plugin value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfPlugin = new EntityDeletionOrUpdateAdapter<Plugin>(__db) {
      @Override
      public String createQuery() {
        // The id fills both the SET value and the WHERE value, so an update rewrites the other
        // columns of the row with that contextID but can never change the id itself.
        return "UPDATE OR ABORT `plugin` SET `contextID` = ?,`refreshTime` = ?,`isSupported` = ?,`className` = ?,`isEnabled` = ? WHERE `contextID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Plugin value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        stmt.bindLong(2, value.getRefreshRate());
        final int _tmp;
        _tmp = value.isSupported() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getClassName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getClassName());
        }
        final int _tmp_1;
        _tmp_1 = value.isEnabled() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM plugin";
        return _query;
      }
    };
  }

  @Override
  public void insert(Plugin... plugins) {
    __db.beginTransaction();
    try {
      // Writes each plugin of the array in turn inside the one transaction; with REPLACE, a plugin
      // conflicting with a stored row on a unique key overwrites it.
      __insertionAdapterOfPlugin.insert(plugins);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Plugin plugin) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfPlugin.handle(plugin);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Plugin... plugin) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the UPDATE once per plugin; an empty array changes nothing and still
      // commits an empty transaction.
      __updateAdapterOfPlugin.handleMultiple(plugin);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction and released after it ends, in the finally block, so the
    // shared statement is returned even if the delete throws.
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
  public List<Plugin> getAll() {
    final String _sql = "Select * from plugin";
    // The pooled query is released, and the cursor closed, in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("contextID");
      final int _cursorIndexOfRefreshRate = _cursor.getColumnIndexOrThrow("refreshTime");
      final int _cursorIndexOfIsSupported = _cursor.getColumnIndexOrThrow("isSupported");
      final int _cursorIndexOfClassName = _cursor.getColumnIndexOrThrow("className");
      final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("isEnabled");
      // Sized to the row count; an empty table yields an empty list, not null.
      final List<Plugin> _result = new ArrayList<Plugin>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Plugin _item;
        // Plugin is built empty and then filled through setters one column at a time, the reverse
        // of the mapping used when binding.
        _item = new Plugin();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpRefreshRate;
        _tmpRefreshRate = _cursor.getLong(_cursorIndexOfRefreshRate);
        _item.setRefreshRate(_tmpRefreshRate);
        final boolean _tmpIsSupported;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSupported);
        // Any non-zero stored value reads as true; only 0 reads as false.
        _tmpIsSupported = _tmp != 0;
        _item.setSupported(_tmpIsSupported);
        final String _tmpClassName;
        _tmpClassName = _cursor.getString(_cursorIndexOfClassName);
        _item.setClassName(_tmpClassName);
        final boolean _tmpIsEnabled;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsEnabled);
        _tmpIsEnabled = _tmp_1 != 0;
        _item.setEnabled(_tmpIsEnabled);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
