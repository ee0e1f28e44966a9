/*
 * Keeps a 3D point in the shared slot layout (type id, timestamp, x, y, z). Distance is the sum of
 * the absolute per-axis differences, and similarity is tested axis by axis.
 */
package com.brirodex.mobile.sdk.events;

import com.brirodex.mobile.sdk.model.EventType;

public class Position3DUnEvent extends UnEvent {

    public Position3DUnEvent(EventType type, float x, float y, float z){
        /*
         * [x,y,z] = abs(x-i)+abs(y-j)+abs(z-k)
         *
         */
        values = new Object[]{type.id,0L,x,y,z};
    }

    public float getX(){
        return (float)values[2];
    }

    public float getY(){
        return (float)values[3];
    }

    public float getZ(){
        return (float)values[4];
    }

    @Override
    public float distanceTo(UnEvent input) {
        if (!(input instanceof Position3DUnEvent)) return super.distanceTo(input);

        Position3DUnEvent event = (Position3DUnEvent) input;
        // Summed axis gaps: (1,2,3) to (2,0,3) gives 1+2+0 = 3.
        return Math.abs(this.getX() - event.getX())
                + Math.abs(this.getY() - event.getY())
                + Math.abs(this.getZ() - event.getZ());
    }

    @Override
    public boolean isSimilar(UnEvent event, float epsilon) {
        if (epsilon == 0) return this.equals(event);

        if (!(event instanceof Position3DUnEvent)) return false;

        Position3DUnEvent e = (Position3DUnEvent)event;
        // Each axis is checked on its own rather than through the summed distance. So (0,0,0) and
        // (0.4,0.4,0.4) are similar with epsilon 0.5, even though distanceTo gives 1.2.
        return values.length == event.values.length
                && this.getType().equals(e.getType())
                && Math.abs(this.getX() - e.getX()) < epsilon
                && Math.abs(this.getY() - e.getY()) < epsilon
                && Math.abs(this.getZ() - e.getZ()) < epsilon;
    }

    @Override
    public Position3DUnEvent duplicate(){
        // The copy starts with timestamp 0, because the constructor resets slot 1.
        return new Position3DUnEvent(getType(),getX(),getY(),getZ());
    }
}
