/*
 * Provides one shared Room database for the context module, holding the plugin, rule-evaluation,
 * basic-data, beacon and plugin-state tables, each reached through its own DAO. Callers go through
 * getDatabase, which builds the instance on first use and caches it in the companion object.
 * Opening a version 2 file runs MIGRATION_2_3. Any other version gap is handled by wiping and
 * recreating the tables.
 */
package com.cyrizo.context.db

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import android.arch.persistence.room.migration.Migration
import android.content.Context

import com.cyrizo.context.db.converters.BeaconTypeConverter
import com.cyrizo.context.db.converters.ServiceTypeConverter
import com.cyrizo.context.db.dao.BasicDataDAO
import com.cyrizo.context.db.dao.BeaconActiveDAO
import com.cyrizo.context.db.dao.BeaconMonitoredDAO
import com.cyrizo.context.db.dao.DBPluginDAO
import com.cyrizo.context.db.dao.CyrizoContextPluginDAO
import com.cyrizo.context.db.dao.RuleEvaluationDAO
import com.cyrizo.context.models.BasicData
import com.cyrizo.context.models.RuleEvalutated
import com.cyrizo.context.models.internal.Plugin
import com.cyrizo.context.plugins.CyrizoContextPlugin
import com.cyrizo.context.plugins.beacon.BeaconActive
import com.cyrizo.context.plugins.beacon.BeaconMonitored

/**
 * Changing any entity listed here means raising the version and adding a migration; otherwise
 * Room's schema check fails on open.
 */
@Database(entities = arrayOf(Plugin::class, RuleEvalutated::class, BasicData::class,
        BeaconActive::class, BeaconMonitored::class, CyrizoContextPlugin::class), version = 3)
/**
 * These converters apply to every entity and DAO in this database.
 */
@TypeConverters(BeaconTypeConverter::class, ServiceTypeConverter::class)
abstract class ContextDatabase: RoomDatabase() {
    /**
     * Room generates the bodies of these DAO accessors.
     */
    abstract fun pluginDao(): DBPluginDAO
    abstract fun ruleDao(): RuleEvaluationDAO
    abstract fun basicDataDao(): BasicDataDAO
    abstract fun beaconActiveDao(): BeaconActiveDAO
    abstract fun beaconMonitoredDao(): BeaconMonitoredDAO
    abstract fun cyrizoContextPluginDAO(): CyrizoContextPluginDAO

    companion object {

        /**
         * Volatile makes a write from one thread visible to the unlocked first check in
         * getDatabase on other threads.
         */
        @Volatile
        private var INSTANCE: ContextDatabase? = null

        /**
         * Adds only the new table for CyrizoContextPlugin, so this SQL must match that entity's
         * columns exactly, or Room's schema check fails on open.
         */
        internal val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            // Runs once, when a version 2 file is opened by this version 3 schema.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                        "CREATE TABLE cyrizo_context_plugin (" +
                                "service TEXT PRIMARY KEY NOT NULL, " +
                                "running INTEGER NOT NULL, " +
                                "refresh_time INTEGER NOT NULL, " +
                                "refresh_time_flex INTEGER NOT NULL" +
                                ")"
                )
            }
        }

        // Double-checked lazy initialisation of the shared database instance
        @JvmStatic
        fun getDatabase(context: Context): ContextDatabase =
                INSTANCE ?: synchronized(this) {
                    // Rechecking inside the lock stops two threads from each building an instance;
                    // a version 1 file has no migration path, so it is dropped and recreated
                    // empty.
                    INSTANCE ?: Room.databaseBuilder(context, ContextDatabase::class.java, "cyrizo-context-db")
                            .addMigrations(MIGRATION_2_3)
                            .fallbackToDestructiveMigration()
                            .build().also { INSTANCE = it }
                }

        /**
         * Clears only the cached reference, so the next getDatabase call builds a new instance.
         */
        fun destroyInstance() {
            INSTANCE = null
        }
    }
}
