/*
 * Binds to AltBeacon when created. Once connected, it starts one ranging region per stored
 * monitored beacon, working on a single database thread. Each ranging callback builds the list of
 * beacons seen and syncs beaconsActive on that thread: it removes the region's rows that
 * disappeared, then upserts the current ones. It also updates latestInRange on the callback's own
 * thread. onDestroy undoes the setup in reverse order: notifier, regions, binding, then the
 * executor.
 */
package com.cyrizo.context.plugins.beacon;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.db.dao.BeaconActiveDAO;
import com.cyrizo.context.models.ContextData;
import com.cyrizo.context.services.CyrizoContextPluginService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Beacon plugin. Ranges every beacon stored in beaconsMonitored (one region per iBeacon uuid or
 * Eddystone namespace), keeps the beacons in range in beaconsActive and reports the latest one as
 * ctx.sdk.beacon. It runs as a foreground service (refresh sentinel -99), so the base class also
 * reports {@link #getData()} on its own schedule.
 */
public class BeaconScanningService extends CyrizoContextPluginService implements BeaconConsumer, RangeNotifier {

    private static final String TAG_BEACON_PLUGIN = "PluginBeacon";

    /**
     * iBeacon advertisement: Apple's 0x0215 prefix, uuid, major, minor, then the measured power.
     */
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * Room refuses the main thread, where AltBeacon delivers its callbacks.
     */
    private final ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
    /**
     * Written on the database thread and iterated in onDestroy on the main thread. Copy-on-write
     * lets both happen without a lock.
     */
    private final List<Region> rangedRegions = new CopyOnWriteArrayList<>();
    /**
     * Stays null when isSupported was false in onCreate, which is why onDestroy checks it.
     */
    private BeaconManager beaconManager;
    /**
     * Written by ranging callbacks and read by getData, so the field is volatile to keep the
     * latest write visible across threads.
     */
    private volatile BeaconActive latestInRange;

    @Override
    public void onCreate() {
        // The base class stops the service when isSupported is false.
        super.onCreate();
        if (isSupported()) {
            // The manager is one instance per application, shared with anything else that binds to
            // it.
            beaconManager = BeaconManager.getInstanceForApplication(this);
            addParser(IBEACON_LAYOUT);
            addParser(BeaconParser.EDDYSTONE_UID_LAYOUT);
            // bind is asynchronous. Ranging starts only when onBeaconServiceConnect runs.
            beaconManager.bind(this);
        }
    }

    @Override
    public void onDestroy() {
        if (beaconManager != null) {
            // The notifier is removed first so a late ranging callback doesn't queue work on an
            // executor that is being shut down.
            beaconManager.removeRangeNotifier(this);
            for (Region region : rangedRegions) {
                try {
                    // A failure on one region is logged, and the remaining regions are still
                    // stopped.
                    beaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    Logger.exception("BeaconScanningService.onDestroy", e);
                }
            }
            beaconManager.unbind(this);
        }
        // shutdown lets queued database work finish but accepts no new tasks.
        databaseExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Starts ranging each monitored beacon once AltBeacon is ready.
     */
    @Override
    public void onBeaconServiceConnect() {
        // The notifier is registered before ranging starts so the first results reach
        // didRangeBeaconsInRegion.
        beaconManager.addRangeNotifier(this);
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (BeaconMonitored monitored : ContextDatabase.getDatabase(getApplicationContext()).beaconMonitoredDao().getAll()) {
                    // The identifier serves as both the region's unique id and its first
                    // identifier, parsed as a uuid or a hex namespace. The null second and third
                    // identifiers match any major/minor or instance.
                    Region region = new Region(monitored.getIdentifier(), Identifier.parse(monitored.getIdentifier()), null, null);
                    try {
                        beaconManager.startRangingBeaconsInRegion(region);
                        // A region is recorded only after ranging starts, so onDestroy stops only
                        // regions that actually began.
                        rangedRegions.add(region);
                    } catch (RemoteException e) {
                        Logger.exception("BeaconScanningService.startRanging", e);
                    }
                }
            }
        });
    }

    /**
     * Stores the beacons in range of the region, forgets the region's beacons that left it and
     * reports the last beacon in range.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // The list is built on the callback thread, so the database task and latestInRange work
        // from the same set of beacons.
        final List<BeaconActive> inRange = new ArrayList<>();
        for (Beacon beacon : beacons) {
            BeaconActive active = new BeaconActive(beacon);
            active.setInRange(true);
            inRange.add(active);
        }
        // Region id1 as text. It is compared, ignoring case, with the id1 of each stored beacon.
        final String regionID = region.getId1() == null ? null : region.getId1().toString();
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BeaconActiveDAO dao = ContextDatabase.getDatabase(getApplicationContext()).beaconActiveDao();
                for (BeaconActive stored : dao.getAll()) {
                    // contains uses BeaconActive.equals, so a row is deleted only when no beacon
                    // in this callback equals it, and rows of other regions are never touched.
                    // Example: stored A and B for the region, callback sees B and C: A is deleted,
                    // B is replaced, C is inserted.
                    if (stored.getId1().equalsIgnoreCase(regionID) && !inRange.contains(stored)) {
                        dao.delete(stored);
                    }
                }
                for (BeaconActive active : inRange) {
                    // REPLACE overwrites a row with the same composite id, so a beacon seen again
                    // gets a fresh row instead of a duplicate.
                    dao.insert(active);
                }
            }
        });
        if (!inRange.isEmpty()) {
            // The last entry in the collection's iteration order, not necessarily the nearest
            // beacon.
            latestInRange = inRange.get(inRange.size() - 1);
            Logger.appendTag(TAG_BEACON_PLUGIN).d("In range: " + latestInRange);
            latestInRange.update(getApplicationContext(), latestInRange.getLastSeen());
        } else if (latestInRange != null && latestInRange.getId1().equalsIgnoreCase(regionID)) {
            latestInRange = null;
        }
    }

    /**
     * @return the last beacon seen in range, null when none is
     */
    @Override
    public ContextData getData() {
        return latestInRange;
    }

    /**
     * Needs Bluetooth LE, switched on.
     */
    @Override
    public boolean isSupported() {
        try {
            // Uses getInstanceForApplication directly because onCreate calls this method before
            // beaconManager is assigned. checkAvailability gives false when Bluetooth is off.
            return BeaconManager.getInstanceForApplication(this).checkAvailability();
        } catch (BleNotAvailableException e) {
            Logger.appendTag(TAG_BEACON_PLUGIN).e("Bluetooth LE is not available on this device.");
            return false;
        }
    }

    /**
     * Bluetooth scans need location: fine from Android Q, coarse before.
     */
    @Override
    public String[] getRequiredPermissions() {
        return new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * Nothing to set up from options. The work starts in onCreate and onBeaconServiceConnect.
     */
    @Override
    public void initialize(Bundle options) {
    }

    /**
     * BeaconManager is one per application, so a parser is added only once.
     */
    private void addParser(String layout) {
        // Called from onCreate before bind. It changes the manager's parser list in place through
        // getBeaconParsers.
        BeaconParser parser = new BeaconParser().setBeaconLayout(layout);
        if (!beaconManager.getBeaconParsers().contains(parser)) {
            beaconManager.getBeaconParsers().add(parser);
        }
    }
}
