/*
 * Room data-access implementation for BasicData rows in the contextData table, located by
 * contextID. The constructor prepares one statement adapter per write: insert-or-replace, delete
 * by id, update by id, and delete all. Each public write runs its adapter inside a transaction on
 * the shared RoomDatabase, so a failure rolls the write back. The three reads acquire a
 * RoomSQLiteQuery, copy each cursor row into a new BasicData through its setters, and release the
 * cursor and query in finally. In every bind method the placeholder numbers must follow the column
 * order of that adapter's SQL string.
 */
package com.cyrizo.context.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.cyrizo.context.models.BasicData;

import java.util.ArrayList;
import java.util.List;

public class BasicDataDAO_Impl implements BasicDataDAO {
    private final RoomDatabase db;

    /**
     * Writes all four columns; OR REPLACE makes a uniqueness conflict replace the existing row
     * instead of failing the insert.
     */
    private final EntityInsertionAdapter insertionAdapterOfBasicData;

    /**
     * Matches on contextID alone, so the other fields of the entity passed in play no part in
     * which row is deleted.
     */
    private final EntityDeletionOrUpdateAdapter deletionAdapterOfBasicData;

    /**
     * Rewrites all four columns of the row whose contextID equals the entity's; OR ABORT makes a
     * constraint conflict fail the statement.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapterOfBasicData;

    /**
     * Shared statement reused across deleteAll calls through acquire and release.
     */
    private final SharedSQLiteStatement preparedStmtOfDeleteAll;

    public BasicDataDAO_Impl(RoomDatabase db) {
        this.db = db;
        this.insertionAdapterOfBasicData = new EntityInsertionAdapter<BasicData>(db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `contextData`(`contextID`,`isSent`,`lastUpdated`,`data`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, BasicData value) {
                // Placeholder 1 is contextID; a null id is bound as SQL NULL rather than as a
                // string.
                if (value.getDataTypeID() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getDataTypeID());
                }
                final int _tmp;
                // SQLite has no boolean type, so isSent is stored as 1 or 0, and the readers below
                // map any non-zero value back to true.
                _tmp = value.isSent() ? 1 : 0;
                stmt.bindLong(2, _tmp);
                // lastUpdated holds getTimestamp and data holds getValueAsString, the same mapping
                // the readers reverse.
                stmt.bindLong(3, value.getTimestamp());
                if (value.getValueAsString() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getValueAsString());
                }
            }
        };
        this.deletionAdapterOfBasicData = new EntityDeletionOrUpdateAdapter<BasicData>(db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `contextData` WHERE `contextID` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, BasicData value) {
                if (value.getDataTypeID() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getDataTypeID());
                }
            }
        };
        this.updateAdapterOfBasicData = new EntityDeletionOrUpdateAdapter<BasicData>(db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `contextData` SET `contextID` = ?,`isSent` = ?,`lastUpdated` = ?,`data` = ? WHERE `contextID` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, BasicData value) {
                if (value.getDataTypeID() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getDataTypeID());
                }
                final int _tmp;
                _tmp = value.isSent() ? 1 : 0;
                stmt.bindLong(2, _tmp);
                stmt.bindLong(3, value.getTimestamp());
                if (value.getValueAsString() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getValueAsString());
                }
                // Placeholder 5 is the WHERE key and reuses the entity's own id, so an update only
                // reaches the row that already has that contextID; with no such row nothing
                // changes and nothing is inserted.
                if (value.getDataTypeID() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getDataTypeID());
                }
            }
        };
        this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row in the table is removed.
                final String _query = "DELETE FROM contextData";
                return _query;
            }
        };
    }

    @Override
    public void insert(BasicData plugins) {
        // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls the insert back.
        db.beginTransaction();
        try {
            insertionAdapterOfBasicData.insert(plugins);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void delete(BasicData plugin) {
        db.beginTransaction();
        try {
            // Deletes the row whose contextID matches the entity; finding no matching row is not
            // an error.
            deletionAdapterOfBasicData.handle(plugin);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void update(BasicData... plugin) {
        db.beginTransaction();
        try {
            // handleMultiple runs the update once per entity inside this single transaction, so a
            // failure on one rolls back all of them; an empty argument list commits an empty
            // transaction.
            updateAdapterOfBasicData.handleMultiple(plugin);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // Acquired before the transaction and released only after endTransaction in finally, so
        // the shared statement goes back to its holder even when the delete fails.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteAll.acquire();
        db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<BasicData> getAll() {
        final String _sql = "Select * from contextData";
        // The 0 is the count of bind arguments, since this query has none.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = db.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow
            // fails if the table has no such column.
            final int _cursorIndexOfDataTypeID = _cursor.getColumnIndexOrThrow("contextID");
            final int _cursorIndexOfIsSent = _cursor.getColumnIndexOrThrow("isSent");
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("lastUpdated");
            final int _cursorIndexOfValueAsString = _cursor.getColumnIndexOrThrow("data");
            // Sized to the row count up front; an empty table yields an empty list, never null.
            final List<BasicData> _result = new ArrayList<BasicData>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final BasicData _item;
                _item = new BasicData();
                final String _tmpDataTypeID;
                _tmpDataTypeID = _cursor.getString(_cursorIndexOfDataTypeID);
                _item.setDataTypeID(_tmpDataTypeID);
                final boolean _tmpIsSent;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsSent);
                // Any non-zero stored value counts as sent.
                _tmpIsSent = _tmp != 0;
                _item.setSent(_tmpIsSent);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _item.setTimestamp(_tmpTimestamp);
                final String _tmpValueAsString;
                _tmpValueAsString = _cursor.getString(_cursorIndexOfValueAsString);
                _item.setValueAsString(_tmpValueAsString);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // Returns the query object to Room's pool after the cursor is closed.
            _statement.release();
        }
    }

    @Override
    public List<BasicData> getAllNotSent() {
        // Same mapping as getAll, limited to rows whose isSent was stored as 0.
        final String _sql = "Select * from contextData where isSent = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = db.query(_statement);
        try {
            final int _cursorIndexOfDataTypeID = _cursor.getColumnIndexOrThrow("contextID");
            final int _cursorIndexOfIsSent = _cursor.getColumnIndexOrThrow("isSent");
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("lastUpdated");
            final int _cursorIndexOfValueAsString = _cursor.getColumnIndexOrThrow("data");
            final List<BasicData> _result = new ArrayList<BasicData>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final BasicData _item;
                _item = new BasicData();
                final String _tmpDataTypeID;
                _tmpDataTypeID = _cursor.getString(_cursorIndexOfDataTypeID);
                _item.setDataTypeID(_tmpDataTypeID);
                final boolean _tmpIsSent;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsSent);
                _tmpIsSent = _tmp != 0;
                _item.setSent(_tmpIsSent);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _item.setTimestamp(_tmpTimestamp);
                final String _tmpValueAsString;
                _tmpValueAsString = _cursor.getString(_cursorIndexOfValueAsString);
                _item.setValueAsString(_tmpValueAsString);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public BasicData get(String contextID) {
        final String _sql = "Select * from contextData where contextID = ?";
        // One bind argument, the id placeholder.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null id binds NULL, and in SQL `contextID = NULL` matches no row, so a null id makes
        // this method return null.
        if (contextID == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, contextID);
        }
        final Cursor _cursor = db.query(_statement);
        try {
            final int _cursorIndexOfDataTypeID = _cursor.getColumnIndexOrThrow("contextID");
            final int _cursorIndexOfIsSent = _cursor.getColumnIndexOrThrow("isSent");
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("lastUpdated");
            final int _cursorIndexOfValueAsString = _cursor.getColumnIndexOrThrow("data");
            final BasicData _result;
            // Only the first matching row is read; with no match the method returns null instead
            // of an empty BasicData.
            if(_cursor.moveToFirst()) {
                _result = new BasicData();
                final String _tmpDataTypeID;
                _tmpDataTypeID = _cursor.getString(_cursorIndexOfDataTypeID);
                _result.setDataTypeID(_tmpDataTypeID);
                final boolean _tmpIsSent;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsSent);
                _tmpIsSent = _tmp != 0;
                _result.setSent(_tmpIsSent);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _result.setTimestamp(_tmpTimestamp);
                final String _tmpValueAsString;
                _tmpValueAsString = _cursor.getString(_cursorIndexOfValueAsString);
                _result.setValueAsString(_tmpValueAsString);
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
