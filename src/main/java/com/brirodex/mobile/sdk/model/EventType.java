package com.brirodex.mobile.sdk.model;

/**
 * Every kind of event the SDK records. The id is stored at index 0 of an event's values and
 * mapped back through {@link #valueOf(int)}.
 */
public enum EventType {
    ON_PRESS_DOWN(0, CategoryEventType.TOUCHES, true),
    ON_PRESS_UP(1, CategoryEventType.TOUCHES, true),
    ON_MOVE(2, CategoryEventType.TOUCHES, false),
    ON_BOOST_MODE_CHANGE(3, CategoryEventType.BOOST_MODE, true),
    ON_BATTERY_CHANGE(4, CategoryEventType.SENSORS, false),
    ON_ORIENTATION_CHANGE(5, CategoryEventType.SENSORS, false),
    ON_ACCELEROMETER(6, CategoryEventType.SENSORS, false),
    ON_MAGNETIC_FIELD(7, CategoryEventType.SENSORS, false),
    ON_GYROSCOPE(8, CategoryEventType.SENSORS, false),
    ON_PROXIMITY(9, CategoryEventType.SENSORS, false),
    ON_LIGHT(10, CategoryEventType.SENSORS, false),
    ON_PRESSURE(11, CategoryEventType.SENSORS, false),
    ON_AMBIENT_TEMPERATURE(12, CategoryEventType.SENSORS, false),
    ON_STEP_DETECTOR(13, CategoryEventType.SENSORS, false),
    ON_GEOMAGNETIC_ROTATION_VECTOR(14, CategoryEventType.SENSORS, false);

    public final int id;
    public final CategoryEventType category;
    /**
     * True where repeated equal events are all kept: the epsilon filter skips these types.
     */
    public final boolean allowSimilarities;

    EventType(int id, CategoryEventType category, boolean allowSimilarities) {
        this.id = id;
        this.category = category;
        this.allowSimilarities = allowSimilarities;
    }

    public static EventType valueOf(int id) {
        for (EventType type : values()) {
            if (type.id == id) return type;
        }
        throw new IllegalArgumentException("EventType -> valueOf() : unknown id " + id);
    }
}
