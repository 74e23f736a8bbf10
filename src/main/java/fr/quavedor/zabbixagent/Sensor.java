/*
 * Caches the latest ambient-temperature, light and proximity readings. The constructor looks up
 * the default sensors, each null when the device lacks it. start registers this listener for those
 * present, onSensorChanged stores each event's first value, and the getters return it as text or a
 * "not supported" message. A present sensor reads 0.0 until its first event.
 */
package fr.quavedor.zabbixagent;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Sensor implements SensorEventListener {
    private static final String TAG = "Sensor";
    private SensorManager mSensorManager;
    private android.hardware.Sensor mTempSensor;
    private android.hardware.Sensor mLightSensor;
    private float mTemp;
    private float mLight;
    private android.hardware.Sensor mProximitySensor;
    private float mProximity;

    public Sensor(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mTempSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE);
        mLightSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_LIGHT);
        mProximitySensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY);
    }

    /**
     * Absent sensors are skipped, so null is never passed to registerListener.
     */
    public void start() {
        if (mTempSensor != null) {
            mSensorManager.registerListener(this, mTempSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (mLightSensor != null) {
            mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (mProximitySensor != null) {
            mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * unregisterListener(this) detaches from all sensors in one call; the check skips it only when
     * none exist.
     */
    public void stop() {
        if (mTempSensor != null || mLightSensor != null || mProximitySensor != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] holds the single reading for each of these types: °C, lux, or proximity
        // distance.
        int type = event.sensor.getType();
        switch(type) {
            case android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE:
                mTemp = event.values[0];
                break;
            case android.hardware.Sensor.TYPE_LIGHT:
                mLight = event.values[0];
                break;
            case android.hardware.Sensor.TYPE_PROXIMITY:
                mProximity = event.values[0];
                break;
        }
    }

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {

    }

    /**
     * "Not supported" means only that the sensor is absent; a sensor that has not reported yet
     * gives "0.0".
     */
    public String getLight() {
        if (mLightSensor == null) {
            return "Light sensor not supported";
        }

        return mLight + "";
    }

    public String getTemperature() {
        if (mTempSensor == null) {
            return "Ambient temperature sensor not supported";
        }

        return mTemp + "";
    }

    public String getProximity() {
        if (mProximitySensor == null) {
            return "Proximity sensor not supported";
        }

        return mProximity + "";
    }
}
