/*
 * Implements the Room database over SQLite with six entity tables, each keyed by a single text
 * column. createOpenHelper gives Room a delegate that builds the schema at version 3, checks each
 * table after a migration and starts the invalidation tracker once the file opens;
 * createInvalidationTracker watches the same six tables. Each DAO accessor builds its
 * implementation on first call, passing this database, and returns that same instance afterwards.
 * clearAllTables empties every table in one transaction, then checkpoints and compacts the file.
 */
package com.cyrizo.context.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.cyrizo.context.db.dao.BasicDataDAO;
import com.cyrizo.context.db.dao.BasicDataDAO_Impl;
import com.cyrizo.context.db.dao.BeaconActiveDAO;
import com.cyrizo.context.db.dao.BeaconActiveDAO_Impl;
import com.cyrizo.context.db.dao.BeaconMonitoredDAO;
import com.cyrizo.context.db.dao.BeaconMonitoredDAO_Impl;
import com.cyrizo.context.db.dao.DBPluginDAO;
import com.cyrizo.context.db.dao.DBPluginDAO_Impl;
import com.cyrizo.context.db.dao.CyrizoContextPluginDAO;
import com.cyrizo.context.db.dao.CyrizoContextPluginDAO_Impl;
import com.cyrizo.context.db.dao.RuleEvaluationDAO;
import com.cyrizo.context.db.dao.RuleEvaluationDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Supplies the concrete open helper, invalidation tracker and DAO instances for the abstract
 * ContextDatabase through the overridden methods below.
 */
@SuppressWarnings("all")
public class ContextDatabase_Impl extends ContextDatabase {
  /**
   * Cached DAO instances, null until their accessor first runs; volatile so a thread that sees a
   * non-null value outside the lock also sees a fully constructed object.
   */
  private volatile DBPluginDAO _dBPluginDAO;

  private volatile RuleEvaluationDAO _ruleEvaluationDAO;

  private volatile BasicDataDAO _basicDataDAO;

  private volatile BeaconActiveDAO _beaconActiveDAO;

  private volatile BeaconMonitoredDAO _beaconMonitoredDAO;

  private volatile CyrizoContextPluginDAO _cyrizoContextPluginDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 3 is the schema version; the two strings after the delegate are the identity hash, the
    // same one createAllTables stores in room_master_table, and a legacy hash, which
    // RoomOpenHelper compares against the file to detect a schema other than the one this code
    // expects.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every statement uses IF NOT EXISTS, so a table already present is left untouched; column
        // types, NOT NULL flags and keys here must agree with the TableInfo entries in
        // validateMigration, or that check throws after a migration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `plugin` (`contextID` TEXT NOT NULL, `refreshTime` INTEGER NOT NULL, `isSupported` INTEGER NOT NULL, `className` TEXT, `isEnabled` INTEGER NOT NULL, PRIMARY KEY(`contextID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ruleEvaluations` (`ruleEvaluationID` TEXT NOT NULL, `name` TEXT, `isLastResult` INTEGER NOT NULL, PRIMARY KEY(`ruleEvaluationID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contextData` (`contextID` TEXT NOT NULL, `isSent` INTEGER NOT NULL, `lastUpdated` INTEGER NOT NULL, `data` TEXT, PRIMARY KEY(`contextID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `beaconsActive` (`id1` TEXT, `id2` TEXT, `id3` TEXT, `type` TEXT, `lastSeen` INTEGER NOT NULL, `isSent` INTEGER NOT NULL, `isInRange` INTEGER NOT NULL, `id` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `beaconsMonitored` (`type` TEXT, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cyrizo_context_plugin` (`refresh_time_flex` INTEGER NOT NULL, `refresh_time` INTEGER NOT NULL, `running` INTEGER NOT NULL, `service` TEXT NOT NULL, PRIMARY KEY(`service`))");
        // room_master_table holds one row with id 42; INSERT OR REPLACE overwrites it on a repeat
        // run instead of adding a second row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a720baf23dd2cb6bcd35638962738119\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the six entity tables; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `plugin`");
        _db.execSQL("DROP TABLE IF EXISTS `ruleEvaluations`");
        _db.execSQL("DROP TABLE IF EXISTS `contextData`");
        _db.execSQL("DROP TABLE IF EXISTS `beaconsActive`");
        _db.execSQL("DROP TABLE IF EXISTS `beaconsMonitored`");
        _db.execSQL("DROP TABLE IF EXISTS `cyrizo_context_plugin`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards creation to each callback registered on the database; mCallbacks may be null
        // when none were added, hence the check.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so the invalidation tracker and the callbacks below work against
        // this open handle.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each table check builds the expected TableInfo from column name, SQL type, NOT NULL flag
        // and primary-key position (1 for the single key column, 0 for others), reads the actual
        // table, and throws IllegalStateException with both descriptions on any difference; for
        // example, a migrated plugin table whose className were NOT NULL would fail here.
        final HashMap<String, TableInfo.Column> _columnsPlugin = new HashMap<String, TableInfo.Column>(5);
        _columnsPlugin.put("contextID", new TableInfo.Column("contextID", "TEXT", true, 1));
        _columnsPlugin.put("refreshTime", new TableInfo.Column("refreshTime", "INTEGER", true, 0));
        _columnsPlugin.put("isSupported", new TableInfo.Column("isSupported", "INTEGER", true, 0));
        _columnsPlugin.put("className", new TableInfo.Column("className", "TEXT", false, 0));
        _columnsPlugin.put("isEnabled", new TableInfo.Column("isEnabled", "INTEGER", true, 0));
        // No table declares foreign keys or indices, so these sets, and the matching ones for the
        // other five tables, start empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlugin = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlugin = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlugin = new TableInfo("plugin", _columnsPlugin, _foreignKeysPlugin, _indicesPlugin);
        final TableInfo _existingPlugin = TableInfo.read(_db, "plugin");
        if (! _infoPlugin.equals(_existingPlugin)) {
          throw new IllegalStateException("Migration didn't properly handle plugin(com.cyrizo.context.models.internal.Plugin).\n"
                  + " Expected:\n" + _infoPlugin + "\n"
                  + " Found:\n" + _existingPlugin);
        }
        final HashMap<String, TableInfo.Column> _columnsRuleEvaluations = new HashMap<String, TableInfo.Column>(3);
        _columnsRuleEvaluations.put("ruleEvaluationID", new TableInfo.Column("ruleEvaluationID", "TEXT", true, 1));
        _columnsRuleEvaluations.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsRuleEvaluations.put("isLastResult", new TableInfo.Column("isLastResult", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRuleEvaluations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRuleEvaluations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRuleEvaluations = new TableInfo("ruleEvaluations", _columnsRuleEvaluations, _foreignKeysRuleEvaluations, _indicesRuleEvaluations);
        final TableInfo _existingRuleEvaluations = TableInfo.read(_db, "ruleEvaluations");
        if (! _infoRuleEvaluations.equals(_existingRuleEvaluations)) {
          throw new IllegalStateException("Migration didn't properly handle ruleEvaluations(com.cyrizo.context.models.RuleEvalutated).\n"
                  + " Expected:\n" + _infoRuleEvaluations + "\n"
                  + " Found:\n" + _existingRuleEvaluations);
        }
        // contextData is keyed by contextID, so it holds at most one row per context; data is the
        // only nullable column.
        final HashMap<String, TableInfo.Column> _columnsContextData = new HashMap<String, TableInfo.Column>(4);
        _columnsContextData.put("contextID", new TableInfo.Column("contextID", "TEXT", true, 1));
        _columnsContextData.put("isSent", new TableInfo.Column("isSent", "INTEGER", true, 0));
        _columnsContextData.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", true, 0));
        _columnsContextData.put("data", new TableInfo.Column("data", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContextData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContextData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContextData = new TableInfo("contextData", _columnsContextData, _foreignKeysContextData, _indicesContextData);
        final TableInfo _existingContextData = TableInfo.read(_db, "contextData");
        if (! _infoContextData.equals(_existingContextData)) {
          throw new IllegalStateException("Migration didn't properly handle contextData(com.cyrizo.context.models.BasicData).\n"
                  + " Expected:\n" + _infoContextData + "\n"
                  + " Found:\n" + _existingContextData);
        }
        // Only id is the key and NOT NULL; id1, id2, id3 and type may be null, while lastSeen,
        // isSent and isInRange are required integers.
        final HashMap<String, TableInfo.Column> _columnsBeaconsActive = new HashMap<String, TableInfo.Column>(8);
        _columnsBeaconsActive.put("id1", new TableInfo.Column("id1", "TEXT", false, 0));
        _columnsBeaconsActive.put("id2", new TableInfo.Column("id2", "TEXT", false, 0));
        _columnsBeaconsActive.put("id3", new TableInfo.Column("id3", "TEXT", false, 0));
        _columnsBeaconsActive.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsBeaconsActive.put("lastSeen", new TableInfo.Column("lastSeen", "INTEGER", true, 0));
        _columnsBeaconsActive.put("isSent", new TableInfo.Column("isSent", "INTEGER", true, 0));
        _columnsBeaconsActive.put("isInRange", new TableInfo.Column("isInRange", "INTEGER", true, 0));
        _columnsBeaconsActive.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBeaconsActive = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBeaconsActive = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBeaconsActive = new TableInfo("beaconsActive", _columnsBeaconsActive, _foreignKeysBeaconsActive, _indicesBeaconsActive);
        final TableInfo _existingBeaconsActive = TableInfo.read(_db, "beaconsActive");
        if (! _infoBeaconsActive.equals(_existingBeaconsActive)) {
          throw new IllegalStateException("Migration didn't properly handle beaconsActive(com.cyrizo.context.plugins.beacon.BeaconActive).\n"
                  + " Expected:\n" + _infoBeaconsActive + "\n"
                  + " Found:\n" + _existingBeaconsActive);
        }
        // beaconsMonitored is keyed by uuid, so a uuid can appear only once; type may be null.
        final HashMap<String, TableInfo.Column> _columnsBeaconsMonitored = new HashMap<String, TableInfo.Column>(2);
        _columnsBeaconsMonitored.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsBeaconsMonitored.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBeaconsMonitored = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBeaconsMonitored = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBeaconsMonitored = new TableInfo("beaconsMonitored", _columnsBeaconsMonitored, _foreignKeysBeaconsMonitored, _indicesBeaconsMonitored);
        final TableInfo _existingBeaconsMonitored = TableInfo.read(_db, "beaconsMonitored");
        if (! _infoBeaconsMonitored.equals(_existingBeaconsMonitored)) {
          throw new IllegalStateException("Migration didn't properly handle beaconsMonitored(com.cyrizo.context.plugins.beacon.BeaconMonitored).\n"
                  + " Expected:\n" + _infoBeaconsMonitored + "\n"
                  + " Found:\n" + _existingBeaconsMonitored);
        }
        // cyrizo_context_plugin is keyed by service, and all four of its columns are NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsCyrizoContextPlugin = new HashMap<String, TableInfo.Column>(4);
        _columnsCyrizoContextPlugin.put("refresh_time_flex", new TableInfo.Column("refresh_time_flex", "INTEGER", true, 0));
        _columnsCyrizoContextPlugin.put("refresh_time", new TableInfo.Column("refresh_time", "INTEGER", true, 0));
        _columnsCyrizoContextPlugin.put("running", new TableInfo.Column("running", "INTEGER", true, 0));
        _columnsCyrizoContextPlugin.put("service", new TableInfo.Column("service", "TEXT", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCyrizoContextPlugin = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCyrizoContextPlugin = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCyrizoContextPlugin = new TableInfo("cyrizo_context_plugin", _columnsCyrizoContextPlugin, _foreignKeysCyrizoContextPlugin, _indicesCyrizoContextPlugin);
        final TableInfo _existingCyrizoContextPlugin = TableInfo.read(_db, "cyrizo_context_plugin");
        if (! _infoCyrizoContextPlugin.equals(_existingCyrizoContextPlugin)) {
          throw new IllegalStateException("Migration didn't properly handle cyrizo_context_plugin(com.cyrizo.context.plugins.CyrizoContextPlugin).\n"
                  + " Expected:\n" + _infoCyrizoContextPlugin + "\n"
                  + " Found:\n" + _existingCyrizoContextPlugin);
        }
      }
    }, "a720baf23dd2cb6bcd35638962738119", "b1b1f6188ca80aa36bdd7561c4e3c8ec");
    // The context and file name come from the builder configuration; the callback built above is
    // what runs create, migration and open steps on that file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory also comes from the configuration, so the helper type depends on how the
    // database was built.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the tables created above, since the tracker reports changes only for
    // the tables it is given.
    return new InvalidationTracker(this, "plugin","ruleEvaluations","contextData","beaconsActive","beaconsMonitored","cyrizo_context_plugin");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes share one transaction: if any throws, setTransactionSuccessful is skipped
      // and endTransaction rolls back every delete, leaving all tables as they were.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `plugin`");
      _db.execSQL("DELETE FROM `ruleEvaluations`");
      _db.execSQL("DELETE FROM `contextData`");
      _db.execSQL("DELETE FROM `beaconsActive`");
      _db.execSQL("DELETE FROM `beaconsMonitored`");
      _db.execSQL("DELETE FROM `cyrizo_context_plugin`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so compaction runs only when no outer
      // transaction is still open; called from inside a caller's transaction, the rows are cleared
      // but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DBPluginDAO pluginDao() {
    // Double-checked locking: the unlocked read returns the cached DAO on the fast path, and the
    // second null check inside the lock makes sure two racing first callers create only one
    // DBPluginDAO_Impl.
    if (_dBPluginDAO != null) {
      return _dBPluginDAO;
    } else {
      synchronized(this) {
        if(_dBPluginDAO == null) {
          _dBPluginDAO = new DBPluginDAO_Impl(this);
        }
        return _dBPluginDAO;
      }
    }
  }

  @Override
  public RuleEvaluationDAO ruleDao() {
    // Same one-time creation as pluginDao; the returned instance is shared by every caller for the
    // life of this database object.
    if (_ruleEvaluationDAO != null) {
      return _ruleEvaluationDAO;
    } else {
      synchronized(this) {
        if(_ruleEvaluationDAO == null) {
          _ruleEvaluationDAO = new RuleEvaluationDAO_Impl(this);
        }
        return _ruleEvaluationDAO;
      }
    }
  }

  @Override
  public BasicDataDAO basicDataDao() {
    // The lock is this database object, shared by all six accessors, so first calls to different
    // DAOs wait on each other briefly.
    if (_basicDataDAO != null) {
      return _basicDataDAO;
    } else {
      synchronized(this) {
        if(_basicDataDAO == null) {
          _basicDataDAO = new BasicDataDAO_Impl(this);
        }
        return _basicDataDAO;
      }
    }
  }

  @Override
  public BeaconActiveDAO beaconActiveDao() {
    // Once the field is set it is never reset here, so later calls skip the lock entirely.
    if (_beaconActiveDAO != null) {
      return _beaconActiveDAO;
    } else {
      synchronized(this) {
        if(_beaconActiveDAO == null) {
          _beaconActiveDAO = new BeaconActiveDAO_Impl(this);
        }
        return _beaconActiveDAO;
      }
    }
  }

  @Override
  public BeaconMonitoredDAO beaconMonitoredDao() {
    // The second null check inside the lock is what prevents a second BeaconMonitoredDAO_Impl when
    // two threads both saw null above.
    if (_beaconMonitoredDAO != null) {
      return _beaconMonitoredDAO;
    } else {
      synchronized(this) {
        if(_beaconMonitoredDAO == null) {
          _beaconMonitoredDAO = new BeaconMonitoredDAO_Impl(this);
        }
        return _beaconMonitoredDAO;
      }
    }
  }

  @Override
  public CyrizoContextPluginDAO cyrizoContextPluginDAO() {
    // Same pattern again; the implementation receives this database, so it works on the same open
    // helper and invalidation tracker as the other DAOs.
    if (_cyrizoContextPluginDAO != null) {
      return _cyrizoContextPluginDAO;
    } else {
      synchronized(this) {
        if(_cyrizoContextPluginDAO == null) {
          _cyrizoContextPluginDAO = new CyrizoContextPluginDAO_Impl(this);
        }
        return _cyrizoContextPluginDAO;
      }
    }
  }
}
