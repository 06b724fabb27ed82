/*
 * Checks that getStepsToday on a Robolectric device, which has no step counter, calls onCancel
 * rather than onGetSteps.
 */
package com.cyrizo.context.plugins.fitness;

import static org.junit.Assert.assertTrue;

import com.cyrizo.context.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class FitnessUtilsTest {

    /** The step counter's reading is covered by DevicePluginsTest; a device without one cancels. */
    @Test
    public void noStepCounterCancels() {
        final AtomicBoolean cancelled = new AtomicBoolean();
        new FitnessUtils(TestHost.start()).getStepsToday(new IFitnessData() {
            @Override
            public void onGetSteps(long steps) {
            }

            @Override
            public void onCancel() {
                cancelled.set(true);
            }
        });
        // Read right after the call with no wait, so cancellation must be reported before
        // getStepsToday returns.
        assertTrue(cancelled.get());
    }
}
