/*
 * Keeps the accelerometer listener registered only while it is both enabled and allowed; enabled
 * starts false and allowed starts true, so setEnabled(true) alone starts listening.
 */
package yo.host.control;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import rs.lib.LibContext;
import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * The device's accelerometer, listened to while enabled and allowed: a shake (more than 2.5 g)
 * dispatches shakeSignal.
 */
public class OrientationSensor implements SensorEventListener {
    public final Signal shakeSignal = new Signal();
    private final SensorManager mySensorManager = (SensorManager) LibContext.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
    private boolean myIsEnabled;
    private boolean myIsAllowed = true;
    private boolean myIsListening;

    public void setEnabled(boolean enabled) {
        myIsEnabled = enabled;
        update();
    }

    public void setSensorsAllowed(boolean allowed) {
        myIsAllowed = allowed;
        update();
    }

    private void update() {
        boolean listen = myIsEnabled && myIsAllowed;
        // Acts only when the combined state flips, so repeated calls with the same value register
        // or unregister nothing further.
        if (listen == myIsListening) return;
        myIsListening = listen;
        if (listen) mySensorManager.registerListener(this, mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        else mySensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // The threshold is 2.5 × 9.81 ≈ 24.5 m/s²; a device at rest reads about 9.81 and never
        // fires, while readings (20, 15, 0) give 25 and dispatch a shake.
        if (Math.sqrt(x * x + y * y + z * z) > 2.5 * SensorManager.GRAVITY_EARTH) shakeSignal.dispatch(new Event("shake"));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
