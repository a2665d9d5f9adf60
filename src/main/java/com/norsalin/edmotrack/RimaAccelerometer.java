/*
 * Keeps a running estimate of the device's linear acceleration from the default accelerometer and
 * exposes it as short strings. The constructor registers the listener when the sensor exists.
 * onSensorChanged then updates the gravity and linear_acceleration arrays on each event, and the
 * getters read the latest values, so they return "0" until the first event arrives. The owner must
 * call unregister to stop updates.
 */
package com.norsalin.edmotrack;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.text.DecimalFormat;

public class RimaAccelerometer implements SensorEventListener {

    Context mContext;
    private SensorManager mSensorManager;
    private Sensor mSensor;

    public boolean isSensorAvailable = false;


    private int AccAccuracy = 0;


    /**
     * Whole values print without a decimal point, so 3.0 gives "3"; other values go through df, so
     * 0.4567 gives "0.46".
     */
    public String fmt(double d) {
        if (d == (long) d)
            return String.format("%d", (long) d);
        else
            return df.format(d);
    }

    public String getACCx() {
        return fmt(linear_acceleration[0]);
    }

    public String getACCy() {
        return fmt(linear_acceleration[1]);
    }

    public String getACCz() {
        return fmt(linear_acceleration[2]);
    }

    public String getAccAccuracy() {
        return String.valueOf(AccAccuracy);
    }

    /**
     * The pattern keeps at most two fraction digits and drops trailing zeros.
     */
    DecimalFormat df = new DecimalFormat("#.##");

    double[] gravity = {0, 0, 0};

    private double[] linear_acceleration = {0, 0, 0};


    RimaAccelerometer(Context theContext) {
        mContext = theContext;

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // With no accelerometer, nothing is registered and isSensorAvailable stays false, so every
        // reading stays at zero.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {

            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            this.register();
            isSensorAvailable = true;
        }
    }


    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        AccAccuracy = accuracy;
    }


    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Low-pass filter isolates gravity; the remainder is linear acceleration
        final double alpha = 0.8;

        // Each step keeps 80% of the old gravity and adds 20% of the new sample. Starting from
        // gravity 0, a reading of 9.8 makes gravity 1.96 and the linear value 7.84.
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

        linear_acceleration[0] = event.values[0] - gravity[0];
        linear_acceleration[1] = event.values[1] - gravity[1];
        linear_acceleration[2] = event.values[2] - gravity[2];
    }

    public void register() {
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    protected void unregister() {
        mSensorManager.unregisterListener(this);
    }

}
