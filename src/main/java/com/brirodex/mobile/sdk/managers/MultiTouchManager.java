/*
 * Turns Android MotionEvents into TouchUnEvents and posts them to an EventManager. The map keeps
 * the last event stored for each pointer id. A move is posted for a pointer only when a field
 * other than type and timestamp has changed since that pointer's stored event. A press or release
 * is always posted and stored for the pointer that caused it. The map is emptied on the first
 * finger down, on the last finger up and by release().
 */
package com.brirodex.mobile.sdk.managers;

import android.annotation.SuppressLint;
import android.view.MotionEvent;

import com.brirodex.mobile.sdk.events.TouchUnEvent;
import com.brirodex.mobile.sdk.model.EventType;

import java.util.HashMap;
import java.util.Map;

public class MultiTouchManager {

    /**
     * Keyed by pointer id, which stays the same for a finger across events, unlike pointer index.
     */
    public final Map<Integer,TouchUnEvent> map;

    @SuppressLint("UseSparseArrays")
    public MultiTouchManager(){
        map = new HashMap<>();
    }

    public void release(){
        map.clear();
    }

    public void dispatchTouchEvent(EventManager unEventManager, MotionEvent motionEvent) {

        if( unEventManager == null ) return;

        EventType eventType;

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                eventType = EventType.ON_PRESS_DOWN;
                map.clear(); // Just to make sure
                break;
            case MotionEvent.ACTION_UP:
                eventType = EventType.ON_PRESS_UP;
                map.clear(); // Just to make sure
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                eventType = EventType.ON_MOVE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                eventType = EventType.ON_PRESS_DOWN;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                eventType = EventType.ON_PRESS_UP;
                break;
            // This includes ACTION_CANCEL, so a cancelled gesture posts no release, and the map
            // keeps its entries until the next ACTION_DOWN.
            default: // Other actions are ignored
                return;
        }

        if (eventType.equals(EventType.ON_MOVE)) {
            // A move event carries every active pointer, so each one is checked.
            for (int i = 0; i < motionEvent.getPointerCount(); ++i) {

                int pointerId = motionEvent.getPointerId(i);
                TouchUnEvent preValue = map.get(pointerId);
                // Pressure is capped at 1.0, so a reading of 1.3 is stored as 1.0, and any two
                // readings above 1 compare as equal.
                TouchUnEvent value = new TouchUnEvent(
                        eventType,
                        motionEvent.getX(i),
                        motionEvent.getY(i),
                        motionEvent.getSize(i),
                        Math.min(motionEvent.getPressure(i), 1.0f),
                        motionEvent.getOrientation(i),
                        pointerId);

                // Type is left out of the comparison. So after a down at (10,20) is stored, a move
                // with exactly the same x, y, size, pressure and orientation is not posted.
                if( preValue == null || !isValuesEqual(preValue, value) ) {
                    map.put(pointerId,value);
                    unEventManager.postEvent(value);
                }
            }
        } else {
            // getActionIndex gives the index of the pointer that went down or up. It is turned
            // into that pointer's id for the map key.
            int pointerIndex = motionEvent.getActionIndex();
            int pointerId = motionEvent.getPointerId(pointerIndex);
            TouchUnEvent value = new TouchUnEvent(
                    eventType,
                    motionEvent.getX(pointerIndex),
                    motionEvent.getY(pointerIndex),
                    motionEvent.getSize(pointerIndex),
                    Math.min(motionEvent.getPressure(pointerIndex), 1.0f),
                    motionEvent.getOrientation(pointerIndex),
                    pointerId);
            // On ACTION_UP the map was just cleared, so afterwards it holds only the last finger's
            // release.
            map.put(pointerId,value);
            unEventManager.postEvent(value);
        }
    }

    /**
     * Only lets the values be checked,
     * ignoring m[0] = type
     * and m[1] = timestamp
     */
    public boolean isValuesEqual(TouchUnEvent m,TouchUnEvent m2) {

        if(m.getValues().length != m2.getValues().length) return false;

        // Starting at 2 skips type and timestamp. Floats are compared with Float.equals, so any
        // change, however small, counts as a difference.
        for (int i=2; i<m.getValues().length; i++) {

            Object v = m.getValues()[i];
            Object e = m2.getValues()[i];

            if (v == null && e == null ) continue;
            if (v == null || e == null || !v.equals(e)) return false;
        }

        return true;
    }
}
