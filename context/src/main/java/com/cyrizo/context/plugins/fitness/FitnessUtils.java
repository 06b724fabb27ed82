/*
 * Wraps SensorManager to fetch one step-counter reading and hand it to an IFitnessData callback.
 * getStepsToday either calls onCancel at once or registers a one-shot listener. That listener
 * removes itself before calling onGetSteps, so each call delivers at most one value.
 */
package com.cyrizo.context.plugins.fitness;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the step count from the device's step counter sensor.
 */
public class FitnessUtils {

    private final Context mContext;

    public FitnessUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Reports the first reading of the step counter through onGetSteps and then stops listening.
     * The counter counts steps since the device last booted. A device without the sensor gets
     * onCancel at once.
     */
    public void getStepsToday(final IFitnessData callback) {
        final SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepCounter == null) {
            callback.onCancel();
            return;
        }
        sensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Unregistering before the callback keeps later sensor events from reaching this
                // listener; every getStepsToday call registers a fresh one.
                sensorManager.unregisterListener(this);
                // The counter reports a float, and the cast drops any fraction, so 1234.0 becomes
                // 1234.
                callback.onGetSteps((long) event.values[0]);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
    }
}
