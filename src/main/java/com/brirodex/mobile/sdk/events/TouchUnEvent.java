/*
 * Holds one pointer sample: position, size, pressure, orientation and pointer id, in the shared
 * slot layout after type and timestamp. The three operations read different subsets of it.
 * Distance uses only x and y. The hash uses only type and pointer id. Similarity needs the same
 * pointer and every measured float within epsilon. The getters are private, so outside code reads
 * the fields only through getValues().
 */
package com.brirodex.mobile.sdk.events;

import com.brirodex.mobile.sdk.model.EventType;

import java.util.Arrays;

public class TouchUnEvent extends UnEvent {

    public TouchUnEvent(
            EventType type,
            float x,
            float y,
            float size,
            float pressure,
            float orientation,
            int pointerId){
        /*
         * values = [type,timestamp,x,y,size,pressure,orientation,pointerId]
         * hash = [type,pointerId]
         */
        values = new Object[]{type.id,0L,x,y,size,pressure,orientation,pointerId};
    }

    private float getX(){
        return (float)values[2];
    }

    private float getY(){
        return (float)values[3];
    }

    private float getSize(){
        return (float)values[4];
    }

    private float getPressure(){
        return (float)values[5];
    }

    private float getOrientation(){
        return (float)values[6];
    }

    private int getPointerId(){
        return (int)values[7];
    }

    @Override
    public float distanceTo(UnEvent input) {
        if (!(input instanceof TouchUnEvent)) return super.distanceTo(input);

        TouchUnEvent event = (TouchUnEvent) input;
        // Size, pressure and orientation play no part here: (0,0) to (3,4) gives 3+4 = 7.
        return Math.abs(this.getX() - event.getX()) + Math.abs(this.getY() - event.getY());
    }

    @Override
    public int getHashCode() {
        // Two samples from the same pointer with the same type share a hash wherever they lie. The
        // base class hashes the type alone.
        return Arrays.hashCode(new int[] {getType().id, getPointerId()});
    }

    @Override
    public boolean isSimilar(UnEvent event, float epsilon) {
        if (epsilon == 0) return this.equals(event);

        if (!(event instanceof TouchUnEvent)) return false;

        TouchUnEvent e = (TouchUnEvent)event;
        // A nonzero epsilon still needs an exact pointer id match. All five floats must each
        // differ by strictly less than epsilon.
        return values.length == event.values.length
            && this.getType().equals(e.getType())
            && this.getPointerId() == e.getPointerId()
            && Math.abs(this.getX() - e.getX()) < epsilon
            && Math.abs(this.getY() - e.getY()) < epsilon
            && Math.abs(this.getSize() - e.getSize()) < epsilon
            && Math.abs(this.getPressure() - e.getPressure()) < epsilon
            && Math.abs(this.getOrientation() - e.getOrientation()) < epsilon;
    }

    @Override
    public TouchUnEvent duplicate(){
        // The copy keeps every measured field, but its timestamp restarts at 0 because the
        // constructor resets slot 1.
        return new TouchUnEvent(
                getType(),
                getX(),
                getY(),
                getSize(),
                getPressure(),
                getOrientation(),
                getPointerId());
    }
}
