/*
 * Turns accelerometer and magnetometer readings into a compass heading for subclasses. Both
 * sensors are looked up in onCreate and, only when the device has both, listened to between
 * onResume and onPause. Each event low-pass filters its own vector into mGravity or mGeomagnetic,
 * then combines both into a rotation matrix. When that succeeds the heading is stored in azimuth
 * as degrees from 0 to 360, and adjustArrow, empty here, is called so a subclass can redraw.
 */
package com.mivelin.activity.base;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

public class MiveLinCompassActivity extends MiveLinActivity implements SensorEventListener {
    /*****************************************************************************
     * Member Variables
     *****************************************************************************/
    SensorManager sensorManager;
    Sensor aSensor;
    Sensor mSensor;

    public float[] mGravity = new float[3];
    public float[] mGeomagnetic = new float[3];
    public float azimuth = 0f;
    public float currectAzimuth = 0;

    /*****************************************************************************
     * Override
     *****************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without either sensor no heading can be computed, so nothing is registered and azimuth
        // stays 0.
        if(aSensor!=null && mSensor!=null) {
            sensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(aSensor!=null && mSensor!=null) {
            // unregisterListener(this) removes this listener from both sensors in one call.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        // interface implementation onSensorChanged()

        synchronized (this)
        {
            // Low-pass filter factor
            final float alpha = 0.97f;

            // Each reading keeps 97% of the old value and adds 3% of the new: from 0, a reading of
            // 9.8 gives 0.294, and a second equal reading gives about 0.579, so values settle over
            // dozens of events.
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                mGravity[0] = alpha * mGravity[0] + (1 - alpha) * sensorEvent.values[0];
                mGravity[1] = alpha * mGravity[1] + (1 - alpha) * sensorEvent.values[1];
                mGravity[2] = alpha * mGravity[2] + (1 - alpha) * sensorEvent.values[2];
            }

            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

                mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha) * sensorEvent.values[0];
                mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha) * sensorEvent.values[1];
                mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha) * sensorEvent.values[2];
            }

            float R[] = new float[9];
            float I[] = new float[9];
            // Uses both filtered vectors whichever sensor fired; it returns false while they are
            // unusable, e.g. gravity still near zero in the first events, and then azimuth is left
            // as it was.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                // orientation contains: azimuth, pitch and roll
                SensorManager.getOrientation(R, orientation);

                azimuth = (float) Math.toDegrees(orientation[0]); // orientation
                // toDegrees gives -180 to 180; adding 360 and taking the remainder maps this to 0
                // up to 360, e.g. -90 becomes 270 and 45 stays 45.
                azimuth = (azimuth + 360) % 360;

                adjustArrow();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // interface implementation onAccuracyChanged()
    }

    public void adjustArrow(){
    }

}
