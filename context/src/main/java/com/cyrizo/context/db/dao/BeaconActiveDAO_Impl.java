/*
 * Maps BeaconActive objects to and from rows of the beaconsActive table through Room. The
 * constructor builds one insert adapter, one delete adapter, one update adapter and two shared
 * delete statements, all bound to the given database, and the DAO methods reuse them. Each write
 * runs inside a transaction that commits only if its statement completes without throwing. Each
 * read takes a pooled query, walks a Cursor and copies every column into a new BeaconActive
 * through its setters. Rows are matched by the `id` column, which holds the composite ID; the type
 * is stored as a string through BeaconTypeConverter, and the two flags are stored as 0 or 1.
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
import com.cyrizo.context.plugins.beacon.BeaconActive;
import com.cyrizo.context.plugins.beacon.BeaconType;

import java.util.ArrayList;
import java.util.List;

public class BeaconActiveDAO_Impl implements BeaconActiveDAO {
  /**
   * Database that every adapter and statement here runs against; it also opens and ends the
   * transactions that wrap each write.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfBeaconActive;
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfBeaconActive;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfBeaconActive;
  /**
   * A shared statement compiles its SQL once and hands the same statement to each caller between
   * acquire and release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBeaconsNotInRange;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BeaconActiveDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBeaconActive = new EntityInsertionAdapter<BeaconActive>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that breaks a uniqueness constraint is removed and replaced
        // instead of raising an error, so insert also works as an overwrite.
        return "INSERT OR REPLACE INTO `beaconsActive`(`id1`,`id2`,`id3`,`type`,`lastSeen`,`isSent`,`isInRange`,`id`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconActive value) {
        if (value.getId1() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId1());
        }
        if (value.getId2() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getId2());
        }
        if (value.getId3() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getId3());
        }
        final String _tmp;
        // The type goes through BeaconTypeConverter and is bound as a string; a null result from
        // the converter is stored as NULL.
        _tmp = BeaconTypeConverter.beaconToInteger(value.getType());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        stmt.bindLong(5, value.getLastSeen());
        final int _tmp_1;
        // Booleans are stored as integers, so isSent true becomes 1 and false becomes 0; the read
        // methods turn any nonzero value back into true.
        _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isInRange() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        if (value.getCompositeID() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCompositeID());
        }
      }
    };
    this.__deletionAdapterOfBeaconActive = new EntityDeletionOrUpdateAdapter<BeaconActive>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on `id` alone. A null composite ID binds NULL, and `id` = NULL is never
        // true in SQL, so such a delete removes nothing.
        return "DELETE FROM `beaconsActive` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconActive value) {
        if (value.getCompositeID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCompositeID());
        }
      }
    };
    this.__updateAdapterOfBeaconActive = new EntityDeletionOrUpdateAdapter<BeaconActive>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation abort the statement with an exception, which also
        // stops setTransactionSuccessful in update so the whole batch rolls back.
        return "UPDATE OR ABORT `beaconsActive` SET `id1` = ?,`id2` = ?,`id3` = ?,`type` = ?,`lastSeen` = ?,`isSent` = ?,`isInRange` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconActive value) {
        if (value.getId1() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId1());
        }
        if (value.getId2() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getId2());
        }
        if (value.getId3() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getId3());
        }
        final String _tmp;
        _tmp = BeaconTypeConverter.beaconToInteger(value.getType());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        stmt.bindLong(5, value.getLastSeen());
        final int _tmp_1;
        _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isInRange() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        // Position 8 writes `id` and position 9 selects the row by the same value, so update can
        // never change a row's id. Moving a beacon to a new composite ID needs a delete and an
        // insert.
        if (value.getCompositeID() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCompositeID());
        }
        if (value.getCompositeID() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCompositeID());
        }
      }
    };
    this.__preparedStmtOfDeleteBeaconsNotInRange = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row whose isInRange flag was stored as 0, that is false.
        final String _query = "DELETE from beaconsActive where isInRange = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM beaconsActive";
        return _query;
      }
    };
  }

  @Override
  public void insert(BeaconActive beacon) {
    // setTransactionSuccessful is reached only if the insert returns normally. endTransaction in
    // the finally block then commits, or rolls back if an exception skipped that call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBeaconActive.insert(beacon);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(BeaconActive beacon) {
    __db.beginTransaction();
    try {
      // handle binds the beacon's composite ID and runs the delete; the method is void, so callers
      // cannot tell whether any row matched.
      __deletionAdapterOfBeaconActive.handle(beacon);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(BeaconActive... beacons) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the update once for each element inside this one transaction, so
      // either all updates commit or none do. An empty array runs no statement.
      __updateAdapterOfBeaconActive.handleMultiple(beacons);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBeaconsNotInRange() {
    // The statement is acquired before the transaction begins. It is released in the finally block
    // after endTransaction, so it returns to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBeaconsNotInRange.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBeaconsNotInRange.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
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
  public List<BeaconActive> getAll() {
    final String _sql = "Select * from beaconsActive";
    // Takes a query with zero bind arguments from Room's pool; release in the finally block gives
    // it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once before the loop. getColumnIndexOrThrow throws
      // IllegalArgumentException if the table lacks a column, for example after a schema change.
      final int _cursorIndexOfId1 = _cursor.getColumnIndexOrThrow("id1");
      final int _cursorIndexOfId2 = _cursor.getColumnIndexOrThrow("id2");
      final int _cursorIndexOfId3 = _cursor.getColumnIndexOrThrow("id3");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfLastSeen = _cursor.getColumnIndexOrThrow("lastSeen");
      final int _cursorIndexOfIsSent = _cursor.getColumnIndexOrThrow("isSent");
      final int _cursorIndexOfIsInRange = _cursor.getColumnIndexOrThrow("isInRange");
      final int _cursorIndexOfCompositeID = _cursor.getColumnIndexOrThrow("id");
      // The list is sized to the row count. An empty table gives an empty list, not null.
      final List<BeaconActive> _result = new ArrayList<BeaconActive>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BeaconActive _item;
        _item = new BeaconActive();
        final String _tmpId1;
        _tmpId1 = _cursor.getString(_cursorIndexOfId1);
        _item.setId1(_tmpId1);
        final String _tmpId2;
        _tmpId2 = _cursor.getString(_cursorIndexOfId2);
        _item.setId2(_tmpId2);
        final String _tmpId3;
        _tmpId3 = _cursor.getString(_cursorIndexOfId3);
        _item.setId3(_tmpId3);
        final BeaconType _tmpType;
        final String _tmp;
        // The stored type string goes back through BeaconTypeConverter.fromString, the reverse of
        // the conversion in the bind methods.
        _tmp = _cursor.getString(_cursorIndexOfType);
        _tmpType = BeaconTypeConverter.fromString(_tmp);
        _item.setType(_tmpType);
        final long _tmpLastSeen;
        _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        _item.setLastSeen(_tmpLastSeen);
        final boolean _tmpIsSent;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSent);
        // Any nonzero value reads as true, so a stored 1 gives true and 0 gives false.
        _tmpIsSent = _tmp_1 != 0;
        _item.setIsSent(_tmpIsSent);
        final boolean _tmpIsInRange;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsInRange);
        _tmpIsInRange = _tmp_2 != 0;
        _item.setInRange(_tmpIsInRange);
        final String _tmpCompositeID;
        _tmpCompositeID = _cursor.getString(_cursorIndexOfCompositeID);
        _item.setCompositeID(_tmpCompositeID);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<BeaconActive> getAllNotInRange() {
    // Maps rows exactly like getAll but keeps only rows whose isInRange is 0, the same rows
    // deleteBeaconsNotInRange removes.
    final String _sql = "Select * from beaconsActive where isInRange = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId1 = _cursor.getColumnIndexOrThrow("id1");
      final int _cursorIndexOfId2 = _cursor.getColumnIndexOrThrow("id2");
      final int _cursorIndexOfId3 = _cursor.getColumnIndexOrThrow("id3");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfLastSeen = _cursor.getColumnIndexOrThrow("lastSeen");
      final int _cursorIndexOfIsSent = _cursor.getColumnIndexOrThrow("isSent");
      final int _cursorIndexOfIsInRange = _cursor.getColumnIndexOrThrow("isInRange");
      final int _cursorIndexOfCompositeID = _cursor.getColumnIndexOrThrow("id");
      final List<BeaconActive> _result = new ArrayList<BeaconActive>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BeaconActive _item;
        _item = new BeaconActive();
        final String _tmpId1;
        _tmpId1 = _cursor.getString(_cursorIndexOfId1);
        _item.setId1(_tmpId1);
        final String _tmpId2;
        _tmpId2 = _cursor.getString(_cursorIndexOfId2);
        _item.setId2(_tmpId2);
        final String _tmpId3;
        _tmpId3 = _cursor.getString(_cursorIndexOfId3);
        _item.setId3(_tmpId3);
        final BeaconType _tmpType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfType);
        _tmpType = BeaconTypeConverter.fromString(_tmp);
        _item.setType(_tmpType);
        final long _tmpLastSeen;
        _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        _item.setLastSeen(_tmpLastSeen);
        final boolean _tmpIsSent;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSent);
        _tmpIsSent = _tmp_1 != 0;
        _item.setIsSent(_tmpIsSent);
        final boolean _tmpIsInRange;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsInRange);
        _tmpIsInRange = _tmp_2 != 0;
        _item.setInRange(_tmpIsInRange);
        final String _tmpCompositeID;
        _tmpCompositeID = _cursor.getString(_cursorIndexOfCompositeID);
        _item.setCompositeID(_tmpCompositeID);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public BeaconActive get(String compositeID) {
    final String _sql = "Select * from beaconsActive where id = ?";
    // Pooled query with one bind argument, the composite ID at position 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null compositeID binds NULL, which matches no row, so the method then returns null.
    if (compositeID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, compositeID);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId1 = _cursor.getColumnIndexOrThrow("id1");
      final int _cursorIndexOfId2 = _cursor.getColumnIndexOrThrow("id2");
      final int _cursorIndexOfId3 = _cursor.getColumnIndexOrThrow("id3");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfLastSeen = _cursor.getColumnIndexOrThrow("lastSeen");
      final int _cursorIndexOfIsSent = _cursor.getColumnIndexOrThrow("isSent");
      final int _cursorIndexOfIsInRange = _cursor.getColumnIndexOrThrow("isInRange");
      final int _cursorIndexOfCompositeID = _cursor.getColumnIndexOrThrow("id");
      final BeaconActive _result;
      // Only the first row is mapped. If the query finds nothing, the result is null, so callers
      // must check for it.
      if(_cursor.moveToFirst()) {
        _result = new BeaconActive();
        final String _tmpId1;
        _tmpId1 = _cursor.getString(_cursorIndexOfId1);
        _result.setId1(_tmpId1);
        final String _tmpId2;
        _tmpId2 = _cursor.getString(_cursorIndexOfId2);
        _result.setId2(_tmpId2);
        final String _tmpId3;
        _tmpId3 = _cursor.getString(_cursorIndexOfId3);
        _result.setId3(_tmpId3);
        final BeaconType _tmpType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfType);
        _tmpType = BeaconTypeConverter.fromString(_tmp);
        _result.setType(_tmpType);
        final long _tmpLastSeen;
        _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        _result.setLastSeen(_tmpLastSeen);
        final boolean _tmpIsSent;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSent);
        _tmpIsSent = _tmp_1 != 0;
        _result.setIsSent(_tmpIsSent);
        final boolean _tmpIsInRange;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsInRange);
        _tmpIsInRange = _tmp_2 != 0;
        _result.setInRange(_tmpIsInRange);
        final String _tmpCompositeID;
        _tmpCompositeID = _cursor.getString(_cursorIndexOfCompositeID);
        _result.setCompositeID(_tmpCompositeID);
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
