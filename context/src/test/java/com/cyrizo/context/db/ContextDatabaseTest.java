/*
 * Checks that the Room database behind ContextDatabase stores and returns rows for each of its
 * DAOs, and that it opens an older version 2 file in place. Each test gets the same Application
 * from TestHost.start, then calls getDatabase and the DAOs inside TestHost.off. The first test
 * writes a row to every table and reads it back through the DAO queries. The second test
 * hand-builds the version 2 schema with plain SQLite before Room ever opens the file, so the first
 * getDatabase call runs the migration.
 */
package com.cyrizo.context.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.cyrizo.context.TestHost;
import com.cyrizo.context.models.BasicData;
import com.cyrizo.context.models.RuleEvalutated;
import com.cyrizo.context.models.internal.Plugin;
import com.cyrizo.context.plugins.CyrizoContextPlugin;
import com.cyrizo.context.plugins.battery.BatteryContextPluginWorker;
import com.cyrizo.context.plugins.beacon.BeaconActive;
import com.cyrizo.context.plugins.beacon.BeaconMonitored;
import com.cyrizo.context.plugins.beacon.BeaconType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ContextDatabaseTest {

    private Application app;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from a freshly started TestHost application.
        app = TestHost.start();
    }

    @Test
    public void daosReadBackWhatTheyWrote() throws Exception {
        // Every direct DAO call in these tests goes through TestHost.off, and the block returns
        // null because off expects a value back.
        TestHost.off(() -> {
        final ContextDatabase db = ContextDatabase.getDatabase(app);

        // The row starts with sent set to false, so getAllNotSent must return it; after the update
        // sets it to true, the same query must come back empty.
        db.basicDataDao().insert(new BasicData("ctx.sdk.battery", 10, false, "{\"level\":50}"));
        assertEquals(1, db.basicDataDao().getAllNotSent().size());
        final BasicData stored = db.basicDataDao().get("ctx.sdk.battery");
        stored.setSent(true);
        db.basicDataDao().update(stored);
        assertTrue(db.basicDataDao().get("ctx.sdk.battery").isSent());
        assertTrue(db.basicDataDao().getAllNotSent().isEmpty());

        db.beaconMonitoredDao().insert(new BeaconMonitored(BeaconType.IBeacon, "uuid-1"));
        assertEquals(BeaconType.IBeacon, db.beaconMonitoredDao().getAll().get(0).getType());

        db.beaconActiveDao().insert(new BeaconActive(BeaconType.IBeacon, "uuid-1", "1", "2", 100));
        // The composite ID joins uuid, id2 and id3 with underscores: "uuid-1", "1", "2" gives
        // "uuid-1_1_2", and get looks the row up by that key.
        assertEquals("uuid-1_1_2", db.beaconActiveDao().get("uuid-1_1_2").getCompositeID());
        final BeaconActive inRange = new BeaconActive(BeaconType.IBeacon, "uuid-2", "1", "2", 100);
        // Only the second beacon is marked in range, so getAllNotInRange must return just the
        // first one, and exactly one row.
        inRange.setInRange(true);
        db.beaconActiveDao().insert(inRange);
        assertEquals("uuid-1_1_2", db.beaconActiveDao().getAllNotInRange().get(0).getCompositeID());
        assertEquals(1, db.beaconActiveDao().getAllNotInRange().size());

        db.ruleDao().insert(new RuleEvalutated("rule-1", "Home", true));
        assertTrue(db.ruleDao().getAll().get(0).isLastResult());
        // The set lookup uses an instance whose last result is false, so equals and hashCode must
        // not depend on that field for this to pass.
        assertTrue(new HashSet<>(db.ruleDao().getAll()).contains(new RuleEvalutated("rule-1", "Home", false)));

        // The arguments 300, 900, true come back as a refresh time of 900 and a running plugin,
        // and getSingle finds the row by the worker's class name.
        db.cyrizoContextPluginDAO().insert(new CyrizoContextPlugin(300, 900, true, BatteryContextPluginWorker.class));
        final CyrizoContextPlugin plugin = db.cyrizoContextPluginDAO().getSingle(BatteryContextPluginWorker.class.getName());
        assertEquals(900, plugin.getRefreshTime());
        assertTrue(plugin.isRunning());

        // A disabled but supported plugin keeps its support flag through the table.
        db.pluginDao().insert(new Plugin("ctx.sdk.battery", "Battery", 60, false, false, true));
        assertEquals(1, db.pluginDao().getAll().size());
        assertTrue(db.pluginDao().getAll().get(0).isSupported());
        // The probe differs from the stored plugin only in its fourth argument, so Plugin equality
        // must ignore that field.
        assertTrue(new HashSet<>(db.pluginDao().getAll()).contains(new Plugin("ctx.sdk.battery", "Battery", 60, true, false, true)));

        db.basicDataDao().deleteAll();
        // After deleteAll, get on a missing key returns null rather than throwing.
        assertNull(db.basicDataDao().get("ctx.sdk.battery"));
        return null;
        });
    }

    @Test
    public void versionTwoDatabaseMigratesToThree() throws Exception {
        // The file name must match the one ContextDatabase opens, or Room would create a new empty
        // file and the seeded row would not be there.
        final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("cyrizo-context-db"), null);
        // These five tables are the whole version 2 schema; there is no table for
        // CyrizoContextPlugin, so the migration to version 3 has to create one.
        old.execSQL("CREATE TABLE `plugin` (`contextID` TEXT NOT NULL, `refreshTime` INTEGER NOT NULL, `isSupported` INTEGER NOT NULL, `className` TEXT, `isEnabled` INTEGER NOT NULL, PRIMARY KEY(`contextID`))");
        old.execSQL("CREATE TABLE `ruleEvaluations` (`ruleEvaluationID` TEXT NOT NULL, `name` TEXT, `isLastResult` INTEGER NOT NULL, PRIMARY KEY(`ruleEvaluationID`))");
        old.execSQL("CREATE TABLE `contextData` (`contextID` TEXT NOT NULL, `isSent` INTEGER NOT NULL, `lastUpdated` INTEGER NOT NULL, `data` TEXT, PRIMARY KEY(`contextID`))");
        old.execSQL("CREATE TABLE `beaconsActive` (`id1` TEXT, `id2` TEXT, `id3` TEXT, `type` TEXT, `lastSeen` INTEGER NOT NULL, `isSent` INTEGER NOT NULL, `isInRange` INTEGER NOT NULL, `id` TEXT NOT NULL, PRIMARY KEY(`id`))");
        old.execSQL("CREATE TABLE `beaconsMonitored` (`type` TEXT, `uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`))");
        old.execSQL("INSERT INTO contextData VALUES ('ctx.sdk.device', 0, 5, '{}')");
        // Setting the version to 2 is what makes Room run the migration instead of treating the
        // file as current, and closing releases the file before Room opens it.
        old.setVersion(2);
        old.close();

        TestHost.off(() -> {
        final ContextDatabase db = ContextDatabase.getDatabase(app);
        // Migrated, not recreated: the version 2 row survives and the new table is usable.
        assertEquals("{}", db.basicDataDao().get("ctx.sdk.device").getValueAsString());
        // Inserting and reading back a plugin shows the table the migration added has columns Room
        // can use.
        db.cyrizoContextPluginDAO().insert(new CyrizoContextPlugin(300, 900, false, BatteryContextPluginWorker.class));
        assertFalse(db.cyrizoContextPluginDAO().getAll().get(0).isRunning());
        return null;
        });
    }
}
