package com.brirodex.mobile.sdk.model;

import android.hardware.Sensor;

/**
 * A device sensor the SDK can capture, with the EventType its readings become. The battery has
 * no Android sensor: it is read from the battery-changed broadcast.
 */
public enum SensorType {
    TYPE_BATTERY(EventType.ON_BATTERY_CHANGE, -1),
    TYPE_ORIENTATION_CHANGE(EventType.ON_ORIENTATION_CHANGE, Sensor.TYPE_ORIENTATION),
    TYPE_ACCELEROMETER(EventType.ON_ACCELEROMETER, Sensor.TYPE_ACCELEROMETER),
    TYPE_MAGNETIC_FIELD(EventType.ON_MAGNETIC_FIELD, Sensor.TYPE_MAGNETIC_FIELD),
    TYPE_GYROSCOPE(EventType.ON_GYROSCOPE, Sensor.TYPE_GYROSCOPE),
    TYPE_PROXIMITY(EventType.ON_PROXIMITY, Sensor.TYPE_PROXIMITY),
    TYPE_LIGHT(EventType.ON_LIGHT, Sensor.TYPE_LIGHT),
    TYPE_PRESSURE(EventType.ON_PRESSURE, Sensor.TYPE_PRESSURE),
    TYPE_AMBIENT_TEMPERATURE(EventType.ON_AMBIENT_TEMPERATURE, Sensor.TYPE_AMBIENT_TEMPERATURE),
    TYPE_STEP_DETECTOR(EventType.ON_STEP_DETECTOR, Sensor.TYPE_STEP_DETECTOR),
    TYPE_GEOMAGNETIC_ROTATION_VECTOR(EventType.ON_GEOMAGNETIC_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);

    public final EventType eventType;
    /**
     * The android.hardware.Sensor type, or -1 where there is none.
     */
    public final int androidType;

    SensorType(EventType eventType, int androidType) {
        this.eventType = eventType;
        this.androidType = androidType;
    }

    public static SensorType valueOfAndroidType(int androidType) {
        for (SensorType type : values()) {
            if (type.androidType == androidType) return type;
        }
        return null;
    }
}
