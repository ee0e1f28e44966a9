/*
 * Keeps one int reading in the shared slot layout (type id, timestamp, value). It adds an
 * absolute-difference distance, returned as a float, and a tolerance test between two integer
 * events.
 */
package com.brirodex.mobile.sdk.events;

import com.brirodex.mobile.sdk.model.EventType;

public class IntegerUnEvent extends UnEvent {

    public IntegerUnEvent(EventType type, int value){
        /*
         * [x] = abs(x-0)
         *
         */
        values = new Object[]{type.id,0L,value};
    }

    public int getInt(){
        return (int)values[2];
    }

    @Override
    public float distanceTo(UnEvent input) {
        if (!(input instanceof IntegerUnEvent)) return super.distanceTo(input);

        IntegerUnEvent event = (IntegerUnEvent) input;
        // The int difference is widened to float, so 7 and 3 give 4.0.
        return Math.abs(this.getInt() - event.getInt());
    }

    @Override
    public boolean isSimilar(UnEvent event, float epsilon) {
        // The test is strict: values 10 and 12 fail with epsilon 2 and pass with 2.5.
        if (epsilon == 0) return this.equals(event);

        if (!(event instanceof IntegerUnEvent)) return false;

        IntegerUnEvent e = (IntegerUnEvent)event;
        return values.length == event.values.length
                && this.getType().equals(e.getType())
                && Math.abs(this.getInt() - e.getInt()) < epsilon;
    }

    @Override
    public IntegerUnEvent duplicate(){
        // The copy starts with timestamp 0, because the constructor resets slot 1.
        return new IntegerUnEvent(getType(),getInt());
    }
}
