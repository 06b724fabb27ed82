/*
 * Checks the two sides of plugin data: writing a BasicData value through update or updateNow, and
 * reading a stored row back through ContextManager.getData. Writes are checked against the stored
 * row and against intents picked up by receivers registered on the application. Reads go through a
 * callback whose result the helpers collect in an atomic reference and poll with TestHost.await.
 * Rows are seeded directly through the DAO inside TestHost.off.
 */
package com.cyrizo.context.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.context.ContextManager;
import com.cyrizo.context.FlyingContextConstants;
import com.cyrizo.context.TestHost;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.plugins.carrier.CarrierData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ContextDataTest {

    /**
     * Plugin ID under which carrier data is stored and broadcast.
     */
    private static final String CARRIER = "ctx.sdk.carrier";

    @Test
    public void updateStoresAndBroadcastsChangesOnly() throws Exception {
        final Application app = TestHost.start();
        // The receivers are registered before any write, so no broadcast sent by the code under
        // test can be missed.
        final List<Intent> updates = listen(app, FlyingContextConstants.BROADCAST_CONTEXT_UPDATE);
        final List<Intent> carrierUpdates = listen(app, CARRIER);
        // Seeds a row holding operator "310260" at time 100, already marked as sent.
        insert(app, new BasicData(CARRIER, 100, true, new CarrierData("310260").toJson()));

        final AtomicBoolean succeeded = new AtomicBoolean();
        // updateNow with the value already stored must still report success but leave the row
        // alone: timestamp 100, still sent, and no broadcast.
        new CarrierData("310260").updateNow(app, new BasicResultCallback() {
            @Override
            public void onSuccess() {
                succeeded.set(true);
            }

            @Override
            public void onException(CyrizoException e) {
            }
        });
        TestHost.await("updateNow success", succeeded::get);
        assertEquals(100, TestHost.stored(app, CARRIER).getTimestamp());
        assertTrue(TestHost.stored(app, CARRIER).isSent());
        assertTrue(updates.isEmpty());

        // A different operator at time 200 counts as a change: it sends both the generic update
        // intent and one whose action is the plugin ID, and it rewrites the row.
        new CarrierData("310410").update(app, 200);
        TestHost.await("both broadcasts", () -> updates.size() == 1 && carrierUpdates.size() == 1);
        for (Intent intent : Arrays.asList(updates.get(0), carrierUpdates.get(0))) {
            assertEquals(CARRIER, intent.getStringExtra(FlyingContextConstants.BROADCAST_CONTEXT_UPDATE_EXTRA_PLUGIN));
            assertEquals(200, intent.getLongExtra(FlyingContextConstants.BROADCAST_CONTEXT_UPDATE_EXTRA_TIME, 0));
            // The data extra is compared by equals with a new CarrierData, so it has to survive as
            // a Parcelable with value equality.
            assertEquals(new CarrierData("310410"), intent.getParcelableExtra(FlyingContextConstants.BROADCAST_CONTEXT_UPDATE_EXTRA_DATA));
        }
        final BasicData row = TestHost.stored(app, CARRIER);
        assertEquals(200, row.getTimestamp());
        assertEquals("{\"simOperator\":\"310410\"}", row.getValueAsString());
        // The changed row goes back to unsent so it gets sent again.
        assertFalse(row.isSent());
    }

    @Test
    public void getDataReadsTheRowIntoTheSubclassAndRefusesOneWithoutNoArgConstructor() throws Exception {
        final Application app = TestHost.start();
        insert(app, new BasicData(CARRIER, 200, false, "{\"simOperator\":\"310410\"}"));
        // getData parses the stored JSON into the requested class and takes getTime from the row's
        // timestamp, here 200.
        final CarrierData read = (CarrierData) getData(app, CARRIER);
        assertEquals("310410", read.getSimOperator());
        assertEquals(200, read.getTime());
        // With no stored row the callback still hears of it.
        assertTrue(getData(app, "ctx.sdk.language") instanceof CyrizoException);

        // The failure is thrown straight out of getData, before any callback is used, which is why
        // null works as the callback here.
        assertThrows(InstantiationException.class, () -> ContextManager.getData(app, CARRIER, NoNullaryConstructor.class, null));
    }

    /**
     * Differs from CarrierData only in having no no-argument constructor, which is what getData
     * needs to create the result.
     */
    public static class NoNullaryConstructor extends CarrierData {
        public NoNullaryConstructor(String simOperator) {
            super(simOperator);
        }
    }

    /** The data getData hands its callback, or the exception it reports. */
    private static Object getData(Application app, String pluginId) throws Exception {
        // If the callback handed over null data, outcome would stay null and the await would time
        // out instead of returning.
        final AtomicReference<Object> outcome = new AtomicReference<>();
        ContextManager.getData(app, pluginId, CarrierData.class, new ObjectResultCallback<CarrierData>() {
            @Override
            public void onSuccess(CarrierData data) {
                outcome.set(data);
            }

            @Override
            public void onException(CyrizoException e) {
                outcome.set(e);
            }
        });
        TestHost.await("getData callback", () -> outcome.get() != null);
        return outcome.get();
    }

    /** The intents a receiver registered for the action gets (Robolectric hands over the sent Intent itself). */
    private static List<Intent> listen(Application app, String action) {
        // A copy-on-write list because the receiver adds intents while the test thread polls the
        // size and reads them.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    private static void insert(Application app, BasicData row) throws Exception {
        // Goes through TestHost.off like every other direct DAO call in these tests.
        TestHost.off(() -> {
            ContextDatabase.getDatabase(app).basicDataDao().insert(row);
            return null;
        });
    }
}
