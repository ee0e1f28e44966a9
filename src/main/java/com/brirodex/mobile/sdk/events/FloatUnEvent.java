/*
 * Keeps one float reading in the shared slot layout (type id, timestamp, value), so the base
 * class's type, timestamp and equality logic work on it. It adds an absolute-difference distance
 * and a tolerance test.
 */
package com.brirodex.mobile.sdk.events;

import com.brirodex.mobile.sdk.model.EventType;

public class FloatUnEvent extends UnEvent {

    public FloatUnEvent(EventType type, float value){
        /*
         * [x] = abs(x-0)
         *
         */
        values = new Object[]{type.id,0L,value};
    }

    public float getFloat(){
        // Slot 2 holds the Float the constructor boxed; the cast unboxes it.
        return (float)values[2];
    }

    @Override
    public float distanceTo(UnEvent input) {
        if (!(input instanceof FloatUnEvent)) return super.distanceTo(input);

        FloatUnEvent event = (FloatUnEvent) input;
        return Math.abs(this.getFloat() - event.getFloat());
    }

    @Override
    public boolean isSimilar(UnEvent event, float epsilon) {
        // A zero epsilon asks for an exact match on every slot except the timestamp. Otherwise the
        // types must match and the values must differ by strictly less than epsilon: 1.0 and 1.4
        // pass with epsilon 0.5 and fail with 0.4.
        if (epsilon == 0) return this.equals(event);

        if (!(event instanceof FloatUnEvent)) return false;

        FloatUnEvent e = (FloatUnEvent)event;
        return values.length == event.values.length
            && this.getType().equals(e.getType())
            && Math.abs(this.getFloat() - e.getFloat()) < epsilon;
    }

    @Override
    public FloatUnEvent duplicate(){
        // The copy starts with timestamp 0, because the constructor resets slot 1.
        return new FloatUnEvent(getType(),getFloat());
    }
}
