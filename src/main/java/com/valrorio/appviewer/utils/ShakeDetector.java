package com.valrorio.appviewer.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects a shake gesture.
 */
public class ShakeDetector implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private ShakeListener listener;

    private final ShakeWindow window = new ShakeWindow();

    /**
     * Constructor from a {@link ShakeListener}
     *
     * @param listener the listener that will be notified when a shake occurs
     */
    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }

    private boolean isShake(SensorEvent event) {
        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];

        // Currently we just check for a large shake
        double sample = ax * ax + ay * ay + az * az;

        return sample > 169;
    }

    /**
     * Stops the shake detector
     */
    public void stop() {
        if (accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager = null;
            accelerometer = null;
        }
    }

    /**
     * Sets the listener of this detector
     *
     * @param listener The new listener
     */
    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    /**
     * Start the detector with a {@link SensorManager}
     *
     * @param sensorManager the sensor manager
     * @return true if the sensor is ready for use
     */
    public boolean start(SensorManager sensorManager) {
        if (accelerometer != null) {
            return true;
        }
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            this.sensorManager = sensorManager;
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }
        return accelerometer != null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean isShake = isShake(event);
        long timestamp = event.timestamp;

        window.add(timestamp, isShake);

        if (window.isShaking()) {
            window.clear();

            if (listener != null) {
                listener.onShake();
            }
        }
    }

    /**
     * A simple listener which notifies when a shake occurs
     */
    public interface ShakeListener {

        /**
         * Handles the event of a device shake
         */
        void onShake();
    }


    static class Event {
        boolean accelerating;  // acceleration vector exceeded a threshold
        long timestamp;  // when it occurred
        Event next;
    }


    /**
     * Event pool to avoid unnecessary allocations.
     */
    static class NodePool {
        private Event head;

        Event obtain() {
            Event node = head;
            if (node == null) {
                return new Event();
            }
            head = node.next;
            return node;
        }

        void recycle(Event node) {
            node.next = head;
            head = node;
        }
    }

    /**
     * Queue of acceleration candidates within a sliding window.
     */
    static class ShakeWindow {
        private Event newest;
        private Event oldest;
        private int size;

        // These define the duration of the sliding window.
        private static final long MIN_TIME = 250000000;  // ns
        private static final long MAX_TIME = 500000000;  // ns
        private static final int MIN_ACC = 4;

        private final NodePool pool = new NodePool();
        private int accelerationCount;

        void clear() {
            while (oldest != null) {
                Event e = oldest;
                oldest = e.next;
                pool.recycle(e);
            }
            newest = null;
            size = 0;
            accelerationCount = 0;
        }

        void evictBefore(long time) {
            while (size >= MIN_ACC && oldest != null && time - oldest.timestamp > 0) {
                Event next = oldest;
                if (next.accelerating) {
                    --accelerationCount;
                }
                --size;

                oldest = next.next;
                if (oldest == null) {
                    newest = null;
                }
                pool.recycle(next);
            }
        }

        void add(long timestamp, boolean accelerating) {
            evictBefore(timestamp - MAX_TIME);

            // Add an acceleration event to the window.
            Event next = pool.obtain();
            next.timestamp = timestamp;
            next.accelerating = accelerating;
            next.next = null;
            if (newest != null) {
                newest.next = next;
            }
            newest = next;
            if (oldest == null) {
                oldest = newest;
            }
            ++size;
            if (accelerating) {
                ++accelerationCount;
            }
        }

        boolean isShaking() {
            if (newest != null && oldest != null) {  // implies size > 0
                long timeDelta = newest.timestamp - oldest.timestamp;

                return timeDelta >= MIN_TIME
                        && accelerationCount >= (size >> 1) + (size >> 2);
            }
            return false;
        }
    }
}
