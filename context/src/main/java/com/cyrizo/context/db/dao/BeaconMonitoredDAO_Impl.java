/*
 * Maps BeaconMonitored objects to and from the two-column beaconsMonitored table through Room. The
 * constructor builds reusable insert, delete and update adapters and one shared delete-all
 * statement on the given database. Each write runs inside a transaction that commits only if the
 * statement completes, and getAll copies each cursor row into a new BeaconMonitored. Rows are
 * matched by the `uuid` column, which holds the object's identifier, and the type is stored as a
 * string through BeaconTypeConverter.
 */
package com.cyrizo.context.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.cyrizo.context.db.converters.BeaconTypeConverter;
import com.cyrizo.context.plugins.beacon.BeaconMonitored;
import com.cyrizo.context.plugins.beacon.BeaconType;

import java.util.ArrayList;
import java.util.List;

public class BeaconMonitoredDAO_Impl implements BeaconMonitoredDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfBeaconMonitored;
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfBeaconMonitored;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfBeaconMonitored;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BeaconMonitoredDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBeaconMonitored = new EntityInsertionAdapter<BeaconMonitored>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE turns a uniqueness conflict into an overwrite of the existing row. Bind
        // position 1 is type and position 2 is the identifier, stored in `uuid`.
        return "INSERT OR REPLACE INTO `beaconsMonitored`(`type`,`uuid`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconMonitored value) {
        final String _tmp;
        // A null converter result is stored as NULL instead of being passed to bindString.
        _tmp = BeaconTypeConverter.beaconToInteger(value.getType());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        if (value.getIdentifier() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getIdentifier());
        }
      }
    };
    this.__deletionAdapterOfBeaconMonitored = new EntityDeletionOrUpdateAdapter<BeaconMonitored>(__db) {
      @Override
      public String createQuery() {
        // A null identifier binds NULL, which matches no row, so nothing is deleted.
        return "DELETE FROM `beaconsMonitored` WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconMonitored value) {
        if (value.getIdentifier() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getIdentifier());
        }
      }
    };
    this.__updateAdapterOfBeaconMonitored = new EntityDeletionOrUpdateAdapter<BeaconMonitored>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw, which rolls back the whole update
        // transaction.
        return "UPDATE OR ABORT `beaconsMonitored` SET `type` = ?,`uuid` = ? WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconMonitored value) {
        final String _tmp;
        _tmp = BeaconTypeConverter.beaconToInteger(value.getType());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        if (value.getIdentifier() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getIdentifier());
        }
        // The identifier fills both the new `uuid` and the WHERE match, so update cannot change a
        // row's uuid; only its type changes.
        if (value.getIdentifier() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIdentifier());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM beaconsMonitored";
        return _query;
      }
    };
  }

  @Override
  public void insert(BeaconMonitored beacon) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfBeaconMonitored.insert(beacon);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(BeaconMonitored beacon) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfBeaconMonitored.handle(beacon);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(BeaconMonitored... beacons) {
    __db.beginTransaction();
    try {
      // Each element is updated inside one transaction, so the batch commits all together or not
      // at all.
      __updateAdapterOfBeaconMonitored.handleMultiple(beacons);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction and released after endTransaction in the finally block, so
    // the shared statement is returned even if the delete fails.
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
  public List<BeaconMonitored> getAll() {
    final String _sql = "Select * from beaconsMonitored";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      // The object's identifier lives in the `uuid` column. getColumnIndexOrThrow throws if either
      // column is missing.
      final int _cursorIndexOfIdentifier = _cursor.getColumnIndexOrThrow("uuid");
      // Presized to the row count; an empty table yields an empty list.
      final List<BeaconMonitored> _result = new ArrayList<BeaconMonitored>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BeaconMonitored _item;
        _item = new BeaconMonitored();
        final BeaconType _tmpType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfType);
        _tmpType = BeaconTypeConverter.fromString(_tmp);
        _item.setType(_tmpType);
        final String _tmpIdentifier;
        _tmpIdentifier = _cursor.getString(_cursorIndexOfIdentifier);
        _item.setIdentifier(_tmpIdentifier);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if a row fails to map.
      _cursor.close();
      _statement.release();
    }
  }
}
