package org.me.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import org.me.constant.Constant;

/**
 * The Movement handle the internal phone movement
 */
public class Movement implements SensorEventListener, Constant {
    /**
     * Define the CallBack Object.
     */
    public interface MovementListener {

        /**
         * be called when movement detected.
         */
        void onMovement();
    }

    /**
     * The Movement callBack listener.
     */
    private MovementListener mCallback = null;

    // indicate we are in movement
    private boolean isMovement = false;

    // the last movement time, the movement state is cleared after more then 1 second without movement
    private long lastMovement = 0;

    // the low pass filter factor
    private static final float FILTER_ALPHA = 0.15f;

    // the noise to skip a movement
    private static final float MOTION_NOISE_FILTER = 0.2f;

    // last accelerometer reading
    private float lastReadng = 0;

    // is we are enabled
    private boolean mEnabled = false;

    // the current reading array
    private final float[] curReading = new float[3];

    // the sensors
    private Sensor mAccelerometer;

    // the sensor manager
    private SensorManager mSensorManager;

    /**
     * Instantiates a new movement.
     *
     * @param listener the listener.
     */
    public Movement(MovementListener listener) {
        mCallback = listener;
    }

    /**
     * Checks if is enabled.
     *
     * @return true, if is enabled.
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Enable the listener
     *
     * @param context Context of the application.
     */
    public void enable(Context context) {
        try {
            // get the sensors manager
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

            // set the acceleration sensor
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            // mEnabled becomes true only when registration succeeds, so disable unregisters only a
            // listener that was actually registered.
            if (mAccelerometer != null) {
                // register a listener and only enable if ready
                if (mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL))
                    mEnabled = true;
            } else {
                Log.w(MOTION_DETECTOR, "No Acceleration");
            }
        } catch (Exception e) {
            Log.d(MOTION_DETECTOR, "Movement Monitor Enabled Fail");
        }

        if (mEnabled) Log.d(MOTION_DETECTOR, "Movement Monitor Enabled");
    }

    /**
     * Disable the motion sensor
     */
    public void disable() {
        try {
            // mEnabled is cleared before unregistering, so a second disable call does nothing.
            if (mEnabled && mSensorManager != null) {
                mEnabled = false;
                mSensorManager.unregisterListener(this);

                Log.d(MOTION_DETECTOR, "Movement Monitor Disabled");
            }
        } catch (Exception e) {
            Log.d(MOTION_DETECTOR, "Movement Monitor Disabled Fail");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /*
     * (non-Javadoc)
     *
     * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events are handled, and others are ignored.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Filter the values from the sensor.
                lowPass(event.values, curReading);

                // find if the changes between this reading to the last one is if over the noise threshold.
                float curentReading = 0;
                // The largest absolute axis value stands in for the whole vector, so a change on
                // any single axis is enough to count.
                for (int i = 0; i < 3; i++) {
                    float absFromZero = Math.abs(curReading[i]);
                    if (absFromZero > curentReading)
                        curentReading = absFromZero;
                }

                // The difference is rounded to two places before comparing with 0.2. lastReadng
                // changes only on movement, so slow drift adds up until it crosses 0.2. While the
                // filter climbs up from zero, the early events also count as movement.
                if (MathUtils.round(Math.abs(curentReading - lastReadng), 2) < MOTION_NOISE_FILTER) {
                    // we are not in movement, check time diff.
                    if (System.currentTimeMillis() - lastMovement > 1000) {
                        // more then one seconds not in motion, update
                        isMovement = false;
                    }
                } else {
                    // we have movement !!!!!
                    lastMovement = System.currentTimeMillis();
                    // The movement state stays true until more than 1000 ms pass with no reading
                    // above the noise threshold.
                    isMovement = true;

                    // inform listener
                    if (mCallback != null)
                        mCallback.onMovement();

                    lastReadng = curentReading;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Perform low pass on the input.
     *
     * @param input  the input
     * @param output the output
     * @return the float[]
     */
    protected static float[] lowPass(float[] input, float[] output) {
        // Exponential smoothing: output keeps its state between calls, since curReading is a
        // field. It starts at zero, so a first reading of 9.8 yields only 1.47.
        for (int i = 0; i < input.length; i++)
            output[i] += FILTER_ALPHA * (input[i] - output[i]);

        return output;
    }

    /**
     * Checks if is movement detected.
     *
     * @return true, if is movement detected.
     */
    public boolean isMovement() {
        return isMovement;
    }
}
