package com.brirodex.mobile.sdk.events;

import com.brirodex.mobile.sdk.model.EventType;

import java.util.Arrays;

/**
 * values holds index 0 = type id and index 1 = timestamp (0 until setTimestamp). Later indices
 * hold the subclass payload. equals, toString and the typed getters rely on this order.
 */
public class UnEvent {

    protected Object[] values;

    public UnEvent(EventType type){
        values = new Object[]{type.id,0L};
    }

    /**
     * Leaves values null, so a subclass must assign it before any accessor is called.
     */
    protected UnEvent(){
        values = null;
    }

    public void setTimestamp(long timestamp){
        values[1] = timestamp;
    }

    public long getTimestamp(){ return (long)values[1]; }

    public int getHashCode(){
        return Arrays.hashCode(new int[]{getType().id});
    }

    /**
     *
     * @return The general EventType of this UnEvent instance.
     */
    public EventType getType(){
        return EventType.valueOf((Integer) values[0]);
    }

    /**
     *
     * @param event UnEvent to be compared
     * @param epsilon distance threshold to be used on the comparison
     *                epsilon == 0 will compare like equals()
     * @return True if epsilon is 0 and both events are equal.
     * Otherwise, the result is EventType dependant and it return true
     * if the distance between the 2 events is less than epsilon.
     */
    public boolean isSimilar(UnEvent event, float epsilon){
        return this.equals(event);
    }

    /**
     *
     * @param event UnEvent to be compared
     * @return True if both values array has the same size
     * and all of its values are equals.
     */
    public boolean equals(UnEvent event){
        // This overloads equals(Object) rather than overriding it, so code that calls
        // Object.equals still compares identity. event must be non-null.
        if (values.length != event.values.length) return false;

        // Events that differ only in timestamp compare equal.
        for (int i=0; i<values.length; i++) {
            // skip Timestamp
            if (i == 1) continue;

            Object v = values[i];
            Object e = event.values[i];
            if (v == null && e == null) continue;
            if (v == null || e == null || !v.equals(e)) return false;
        }

        return true;
    }

    public UnEvent duplicate(){
        // Only the type is kept; the timestamp resets to 0 and any payload is lost unless a
        // subclass overrides this.
        return new UnEvent(this.getType());
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(getType());
        sb.append("[");
        for(Object val:values) sb.append(val).append(",");
        // Drops the trailing comma. Events built by the constructors always hold at least type and
        // timestamp, so there is one to drop.
        sb.deleteCharAt(sb.length()-1);
        sb.append("]");
        return sb.toString();
    }


    public float distanceTo(UnEvent event) {
        // -1 means no defined distance; it is returned for base events and for mismatched
        // subclasses.
        return -1;
    }

    public Object[] getValues(){
        // Returns the live array, so a caller's writes change this event.
        return values;
    }
}
