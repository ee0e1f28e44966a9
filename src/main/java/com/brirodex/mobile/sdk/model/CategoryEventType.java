package com.brirodex.mobile.sdk.model;

/**
 * The group an {@link EventType} belongs to. Boost mode starts on TOUCHES.
 */
public enum CategoryEventType {
    TOUCHES,
    SENSORS,
    BOOST_MODE
}
