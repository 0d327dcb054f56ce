/*
 * Registers the accelerometer, the gyroscope and, if enabled, the magnetometer with Android's
 * SensorManager, and caches the latest accelerometer and magnetometer readings. On each gyroscope
 * event it passes all three readings and the elapsed milliseconds to a native fusion routine,
 * reads back the viewing rotation and hands it to every registered listener. Before handling any
 * sensor event it checks the display rotation and sends pending viewport-down settings to native
 * code, so those setters only record values that take effect on the next event. Touch, zoom,
 * field-of-view and viewing-rotation calls go straight to the native rotation handler, which the
 * constructor creates and destroy releases.
 */
package fi.solnotec.orion360;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;

import java.util.LinkedHashSet;

/**
 * Fuses device rotation sensors (gyroscope, accelerometer and magnetometer) for device rotation.
 * Magnetometer (compass or heading) is optional (i.e. can be disabled).
 *
 */
public class SensorFusion implements SensorEventListener {

    private static final String TAG = "SensorFusion";

    private float RESAMPLING_FREQUENCY = 100.0f;

    // Sensor manager and available sensors.
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private Sensor mGyroscope;

    // Whether sensors are available.
    private boolean mHasAccelerometer;
    private boolean mHasMagnetometer;
    private boolean mHasGyroscope;

    /**
     * Set on the first accelerometer or magnetometer event; fusion waits for these so it never
     * runs on the placeholder values above.
     */
    private boolean mHasAccelerometerMeasured = false;
    private boolean mHasMagnetometerMeasured = false;

    /**
     * mSensorsAvailableTested becomes true once startListening has tried registration, and
     * isAvailable then returns the stored mSensorsAvailable without probing again.
     */
    private boolean mSensorsAvailableTested = false;
    private boolean mSensorsAvailable = false;

    private boolean mListening = false;
    /**
     * Cleared when sensor registration fails; startListening then returns false at once, so only
     * setEnabled(true) tries again.
     */
    private boolean mEnabled = true;
    private boolean mMagnetometerEnabled = true;

    // Values holders for sensors.
    private float mAccX = 0.0f;
    private float mAccY = 0.0f;
    private float mAccZ = 1.0f;
    private float mMagX = 1.0f;
    private float mMagY = 0.0f;
    private float mMagZ = 0.0f;
    private double mExpectedAccLen = 9.81;    // meters/second^2

    private static double ACCELERATION_THRESHOLD = 0.5;   // meters/second^2

    // Timestamp of the previous gyroscope event, in nanoseconds.
    private long mSensorTimestamp;

    /**
     * The request is applied only while automatic display-rotation updates are off;
     * mViewportRotationDegrees holds the rotation last sent to native code.
     */
    private int mViewportRotationDegreesRequest = 0;
    private int mViewportRotationDegrees = 0;
    private boolean mDisplayRotationUpdateEnabled = true;
    private boolean mViewportDownUpdatesEnabled = true;
    private float mViewportDownRotationDegrees = 0;
    /**
     * Pending flag set by the viewport-down setters and cleared by updateViewportDown on the next
     * sensor event.
     */
    private boolean mViewportDownRotationChanged = false;
    private boolean mPinchRotationEnabled = true;

    private Context mContext;
    private WindowManager mWindowManager;

    public interface Listener {
        /**
         * Updated sensor orientation measurement.
         * @param deviceOrientation Device orientation from the sensor.
         */
        void onDeviceOrientationChanged(QuatF deviceOrientation);

        /**
         * Updated display rotation measurement.
         * @param rotationDegrees Visible screen surface orientation in degrees counterclockwise
         * from the device's natural orientation.
         */
        void onDeviceDisplayRotationChanged(int rotationDegrees);
    }

    /**
     * One instance is reused for every update, so each listener gets the same object each time and
     * must copy it to keep a sample.
     */
    private QuatF mOrientation = new QuatF();

    /**
     * Keeps listeners in registration order and ignores a second registration of the same
     * listener.
     */
    private LinkedHashSet<Listener> mOrientationListeners = new LinkedHashSet<Listener>();

    /**
     * Constructor, creates sensor fusion.
     * Handles rotating screen, accelerometers and magnetometers for each instance by itself and
     * publishes changes to the listener.
     *
     * @param context App context for accessing Android system.
     */
    public SensorFusion(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        // The native handler exists from here until destroy; every native call below relies on it.
        nativeRotationHandlerCreate();
    }

    public void applyScroll(float lastX, float lastY, float x, float y) {
        nativeTouchMoved(lastX, lastY, x, y);
    }

    public void applyRotation(float pinchRotationDegreesDiff) {
        if (mPinchRotationEnabled) {
            // Pinch deltas are dropped, not queued, while pinch rotation is disabled.
            nativeTouchRotated(pinchRotationDegreesDiff);
        }
    }

    public void setPinchRotationEnabled(boolean enabled) {
        mPinchRotationEnabled = enabled;
    }

    public boolean isPinchRotationEnabled() {
        return mPinchRotationEnabled;
    }

    public float increaseViewportZoom(float deltaZoom) {
        return nativeViewportZoomIncrease(deltaZoom);
    }

    public float getViewportZoom() {
        return nativeViewportZoomGet();
    }

    public float setViewportZoom(float zoom) {
        return nativeViewportZoomSet(zoom);
    }

    public float setViewportFOVRadians(float fov, float min, float max) {
        return nativeViewportFOVRadiansSet(fov, min, max);
    }

    public float setViewportFOVDegrees(float fov, float min, float max) {
        // Converts all three values to radians before the native call, e.g. 90 degrees becomes
        // about 1.5708; the returned value comes from native code unchanged.
        final float D2R = (float) Math.PI / 180.0f;
        return setViewportFOVRadians(fov*D2R, min*D2R, max*D2R);
    }

    public void setPointerCount(int pointerCount) {
        nativeTouchPointerCountChanged(pointerCount);
    }

    public void setViewingRotation(float w, float x, float y, float z) {
        // Passes resamplingEnabled false, unlike setViewingRotationAtHorizon, which passes true.
        nativeViewingRotationSet(w, x, y, z, false);
    }

    public void setViewingRotation(QuatF q) {
        // A null quaternion is ignored.
        if (q != null) {
            nativeViewingRotationSet(q.w, q.x, q.y, q.z, false);
        }
    }

    public void setViewingRotationAtHorizon(float yaw) {
        nativeViewingRotationSetAtHorizon(yaw, true);
    }

    /**
     * Destroys the native rotation handler.
     */
    public void destroy() {
        nativeRotationHandlerDestroy();
    }

    /**
     * Returns false at once while disabled. Otherwise registers every sensor at the fastest rate;
     * registerListener returns false for a missing sensor, and success needs all required sensors
     * or none stay registered.
     */
    public boolean startListening() {
        if (!mEnabled) {
            return false;
        }
        if (!mListening) {
            createSensors();
            mHasAccelerometer =
                    mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            // While the magnetometer is disabled it is neither registered nor required, and
            // mHasMagnetometer keeps its earlier value.
            if (mMagnetometerEnabled) {
                mHasMagnetometer =
                        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_FASTEST);
            }
            mHasGyroscope =
                    mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_FASTEST);
            mSensorsAvailableTested = true;

            if (mHasAccelerometer &&
                    (!mMagnetometerEnabled || mHasMagnetometer) &&
                    mHasGyroscope) {
                mSensorsAvailable = true;
                mListening = true;
                Logger.logD(TAG, "Orientation sensors fusion enabled");
            } else {
                // Unregisters whatever did register and disables the instance, so later calls
                // return false until setEnabled(true).
                releaseSensors();
                mSensorsAvailable = false;
                mEnabled = false;
                Logger.logD(TAG, "Orientation sensors could not be enabled");
            }
        }
        // Also true when the sensors were already registered.
        return mEnabled;
    }

    public void stopListening() {
        if (mListening) {
            releaseSensors();
            mListening = false;
            Logger.logD(TAG, "Orientation sensor fusion disabled");
        }
    }

    public void setViewportDownUpdatesEnabled(boolean enabled) {
        // Only a real change marks the mode as pending.
        if (mViewportDownUpdatesEnabled != enabled) {
            mViewportDownUpdatesEnabled = enabled;
            mViewportDownRotationChanged = true;
        }
    }

    public void setViewportDownRotation(float viewportDownRotationDegrees) {
        // Returns early only when updates are already manual and the angle is unchanged; with
        // updates enabled, even the stored angle turns them off and marks a change.
        if (!mViewportDownUpdatesEnabled &&
                viewportDownRotationDegrees == mViewportDownRotationDegrees) {
            return;
        }
        mViewportDownRotationDegrees = viewportDownRotationDegrees;
        mViewportDownUpdatesEnabled = false;
        mViewportDownRotationChanged = true;
    }

    public void setViewportRotationUpdatesEnabled(boolean enabled) {
        mDisplayRotationUpdateEnabled = enabled;
    }

    public void setViewportRotation(int degrees) {
        // Applied only after setViewportRotationUpdatesEnabled(false); in automatic mode the value
        // is stored but ignored.
        mViewportRotationDegreesRequest = degrees;
    }

    private void createSensors() {
        mSensorManager = (SensorManager) mContext
                .getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer =
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // When the magnetometer is disabled, mMagnetometer stays null, which releaseSensors
        // checks.
        if (mMagnetometerEnabled) {
            mMagnetometer =
                    mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        mGyroscope =
                mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    private void releaseSensors() {
        // Release sensors for next use.
        mSensorManager.unregisterListener(this, mAccelerometer);
        if (mMagnetometer != null) {
            mSensorManager.unregisterListener(this, mMagnetometer);
        }
        mSensorManager.unregisterListener(this, mGyroscope);
        // Clearing the references makes the next startListening look up fresh sensors through
        // createSensors.
        mSensorManager = null;
        mAccelerometer = null;
        mMagnetometer = null;
        mGyroscope = null;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isListening() {
        return mListening;
    }

    public boolean isAvailable() {
        // Probes by registering and releasing at once. If the instance is already disabled,
        // startListening returns before testing, so this returns false and the flag stays unset; a
        // failed probe also disables the instance.
        if (!mSensorsAvailableTested) {
            startListening();   // Must test sensors to know if available.
            stopListening();
        }
        return mSensorsAvailable;
    }

    public boolean setEnabled(boolean enabled) {
        if (enabled && !mEnabled) {
            // Enable sensor fusion if previously disabled.
            mEnabled = true;
            // mEnabled must be true first because startListening refuses otherwise; it is then
            // replaced by the registration result, and native fusion is enabled only on success.
            mEnabled = startListening();
            if (mEnabled) {
                nativeSensorFusionSetEnabled(true, true);
            }
        } else if (!enabled && mEnabled) {
            // Disable sensor fusion if previously enabled.
            nativeSensorFusionSetEnabled(false, true);
            // Native fusion is turned off before the sensors are released.
            stopListening();
            mEnabled = false;
        }
        return mEnabled;
    }

    public void setMagnetometerEnabled(boolean enabled) {
        mMagnetometerEnabled = enabled;
        // Release magnetometer sensor if disabled
        if (mMagnetometer != null && !mMagnetometerEnabled) {
            // Unregistering here is needed because releaseSensors only unregisters a non-null
            // mMagnetometer, and this reference is cleared now.
            mSensorManager.unregisterListener(this, mMagnetometer);
            mMagnetometer = null;
            mHasMagnetometer = false;
        }
        // Register magnetometer sensor if enabled while listening
        if (mMagnetometer == null && mMagnetometerEnabled && mListening) {
            // Runs only while listening, when mSensorManager is non-null; when not listening,
            // startListening registers the magnetometer later.
            mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            mHasMagnetometer =
                    mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_FASTEST);
        }
        // Reset last magnetometer values; fusion waits for a new measurement.
        mMagX = mMagY = mMagZ = 0.0f;
        // With the flag cleared, gyroscope events skip fusion until a new magnetometer event
        // arrives.
        mHasMagnetometerMeasured = false;
    }

    public void registerOrientationChangeListener(Listener listener) {
        mOrientationListeners.add(listener);
    }

    public void unregisterOrientationChangeListener(Listener listener) {
        mOrientationListeners.remove(listener);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        float valX = event.values[0];
        float valY = event.values[1];
        float valZ = event.values[2];
        // Rotation handling runs for every sensor type, before the sample is read. In automatic
        // mode isDisplayRotationChanged has already stored the new angle, so the stored field is
        // what gets pushed.
        if (mDisplayRotationUpdateEnabled) {
            if (isDisplayRotationChanged()) {
                updateDisplayRotation(mViewportRotationDegrees);
            }
        } else {
            // In manual mode the requested angle is pushed once, then matches the stored one.
            if (mViewportRotationDegreesRequest != mViewportRotationDegrees) {
                updateDisplayRotation(mViewportRotationDegreesRequest);
            }
        }
        updateViewportDown();

        // Accelerometer and magnetometer events only cache values; only a gyroscope event triggers
        // fusion.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mAccX = valX;
            mAccY = valY;
            mAccZ = valZ;
            mHasAccelerometerMeasured = true;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mMagX = valX;
            mMagY = valY;
            mMagZ = valZ;
            mHasMagnetometerMeasured = true;
        }

        // Fuse the sensors to get a better orientation
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // Integer division truncates: a 5,000,000 ns gap gives 5 ms, and a gap under 1 ms
            // gives 0. The timestamp is stored even when fusion is skipped, so the next event
            // measures from this one.
            long timeDeltaMS = (event.timestamp - mSensorTimestamp) / 1000000L; // ns to ms
            mSensorTimestamp = event.timestamp;
            // A gap of 500 ms or more, such as the first event after listening starts with a stale
            // or zero timestamp, is skipped instead of being integrated as one large step.
            if (mListening &&
                    timeDeltaMS < 500 &&
                    (!mMagnetometerEnabled || mHasMagnetometerMeasured) &&
                    mHasAccelerometerMeasured) {
                update(valX, valY, valZ, timeDeltaMS);
            }
        }
    }

    public Vec3F getPerspectiveCoordinates(float nx, float ny) {
        // Returns null when native code returns null; otherwise the first three elements are the
        // coordinates.
        float[] p = nativeGetPerspectiveCoordinates(nx, ny);
        return p != null ? new Vec3F(p[0], p[1], p[2]) : null;
    }

    public Vec3F getSceneCoordinates(float nx, float ny) {
        float[] p = nativeGetSceneCoordinates(nx, ny);
        return p != null ? new Vec3F(p[0], p[1], p[2]) : null;
    }

    private void update(float gyroX, float gyroY, float gyroZ, long timeDeltaMS) {
        // Fuses the cached accelerometer and magnetometer values with this gyroscope sample.
        nativeSensorFusionUpdate(mAccX, mAccY, mAccZ, mMagX, mMagY, mMagZ, gyroX, gyroY, gyroZ,
                timeDeltaMS);
        float[] q = nativeViewingRotationGet(true);
        // Copies the native result into the shared quaternion before notifying.
        mOrientation.set(q[0], q[1], q[2], q[3]);

        for (Listener l : mOrientationListeners) {
            l.onDeviceOrientationChanged(mOrientation);
        }
    }

    private boolean isDisplayRotationChanged() {
        // Besides reporting a change, this stores the new angle in mViewportRotationDegrees, so
        // the caller passes the field, not a fresh query.
        boolean isScreenRotationChanged = false;
        Display display = mWindowManager.getDefaultDisplay();
        int rotationDegrees = getDisplayRotationDegrees(display.getRotation());
        if (rotationDegrees != mViewportRotationDegrees) {
            isScreenRotationChanged = true;
            mViewportRotationDegrees = rotationDegrees;
            if (mViewportRotationDegrees == 0) {
                Log.d(TAG, "onSurfaceChanged: Screen set to natural rotation");
            } else if (mViewportRotationDegrees == 90) {
                Log.d(TAG, "onSurfaceChanged: Screen rotated 90 degrees to the left");
            } else if (mViewportRotationDegrees == 270) {
                Log.d(TAG, "onSurfaceChanged: Screen rotated 90 degrees to the right");
            } else if (mViewportRotationDegrees == 180) {
                Log.d(TAG, "onSurfaceChanged: Screen rotated upside down");
            } else {
                Log.w(TAG, "onSurfaceChanged: Custom screen rotation: " + mViewportRotationDegrees);
            }
        }
        return isScreenRotationChanged;
    }

    /**
     * Maps Surface constants to degrees; any unknown value falls through to the ROTATION_0 case
     * and becomes 0.
     */
    private int getDisplayRotationDegrees(int rotation) {
        int rotationDegrees = 0;
        switch (rotation) {
            case Surface.ROTATION_270:
                rotationDegrees = 270;
                break;
            case Surface.ROTATION_180:
                rotationDegrees = 180;
                break;
            case Surface.ROTATION_90:
                rotationDegrees = 90;
                break;
            default:
            case Surface.ROTATION_0:
                rotationDegrees = 0;
                break;
        }
        return rotationDegrees;
    }

    private void updateDisplayRotation(int rotationDegrees) {
        mViewportRotationDegrees = rotationDegrees;
        // Native code gets the new angle before listeners are told.
        nativeDisplayRotationSet(mViewportRotationDegrees);
        for (Listener l : mOrientationListeners) {
            l.onDeviceDisplayRotationChanged(mViewportRotationDegrees);
        }
    }

    private void updateViewportDown() {
        if (mViewportDownRotationChanged) {
            mViewportDownRotationChanged = false;
            // In manual mode the stored angle is sent first, then the mode flag is sent in either
            // mode.
            if (!mViewportDownUpdatesEnabled) {
                nativeViewportDownRotationSet(mViewportDownRotationDegrees);
            }
            nativeViewportDownRotationUpdatesEnabled(mViewportDownUpdatesEnabled);
        }
    }

    private native void nativeDisplayRotationSet(int rotationDegrees);

    private native float[] nativeGetPerspectiveCoordinates(float nx, float ny);
    private native float[] nativeGetSceneCoordinates(float nx, float ny);

    private native void nativeRotationHandlerCreate();
    private native void nativeRotationHandlerDestroy();
    private native void nativeRotationHandlerReset(float w, float x, float y, float z, boolean resamplingEnabled);
    private native void nativeSensorFusionSetEnabled(boolean enabled, boolean resamplingEnabled);
    private native void nativeSensorFusionUpdate(float accX, float accY, float accZ,
                                                 float magX, float magY, float magZ,
                                                 float gyroX, float gyroY, float gyroZ,
                                                 long timeDeltaMS);
    private native void nativeTouchMoved(float lastX, float lastY, float x, float y);
    private native void nativeTouchPointerCountChanged(int pointerCount);
    private native void nativeTouchRotated(float pinchRotationDegreesDiff);

    private native float[] nativeViewingRotationGet(boolean resamplingEnabled);
    private native void nativeViewingRotationSet(float w, float x, float y, float z, boolean resamplingEnabled);
    private native void nativeViewingRotationSetAtHorizon(float yaw, boolean resamplingEnabled);
    private native void nativeViewingRotationUpdate();

    private native void nativeViewportDownRotationSet(float viewportDownRotationDegrees);
    private native void nativeViewportDownRotationUpdatesEnabled(boolean enabled);
    private native float nativeViewportFOVRadiansSet(float fov, float min, float max);
    private native float nativeViewportZoomGet();
    private native float nativeViewportZoomIncrease(float deltaZoom);
    private native float nativeViewportZoomSet(float zoom);
}
