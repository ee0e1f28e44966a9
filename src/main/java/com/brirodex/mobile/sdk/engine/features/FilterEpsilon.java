/*
 * Drops an event when it is too close to the last cached event with the same hash code, so
 * near-duplicate readings do not flow on. Another logic fills the cache by calling onUpdateCache
 * with each event it sees, and the boost flag picks a different epsilon for each event type.
 * Starting or ending a context, or disposing, empties the cache and leaves boost mode.
 */
package com.brirodex.mobile.sdk.engine.features;

import com.brirodex.mobile.sdk.engine.listeners.OnBoostListener;
import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.engine.listeners.OnUpdateCacheListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.reports.ContextReport;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;

import java.util.Map;
import java.util.TreeMap;

public class FilterEpsilon extends OnFeatureListener implements OnBoostListener,OnUpdateCacheListener{

    private boolean boostMode=false;
    /**
     * Keyed by event hash code; put replaces the entry, so only the latest event per key is kept.
     */
    private final Map<Integer, UnEvent> cache=new TreeMap<>();

    FilterEpsilon(String name) {
        super(name);
    }

    @Override
    public boolean newContext(ContextReport contextReport) {
        reset();
        return true;
    }

    @Override
    public boolean endContext(ContextReport contextReport) {
        reset();
        return true;
    }

    @Override
    public UnEvent addEvent(ContextReport contextReport, UnEvent unEvent) {
        EventType eventType=unEvent.getType();
        if (eventType.allowSimilarities) return unEvent;//no similarity check for those types

        Integer code=unEvent.getHashCode();
        UnEvent lastEvent=cache.get(code);
        // With no earlier event for this key there is nothing to compare against, so the event
        // passes.
        if (lastEvent==null) return unEvent;
        BrirodexConfig config=getFlow().config;
        float epsilon=boostMode?config.getBoostEpsilon(eventType):config.getEpsilon(eventType);
        // Returning null stops the caller's chain, so a similar event is dropped there.
        return lastEvent.isSimilar(unEvent,epsilon)?null:unEvent;
    }

    @Override
    public void dispose() {
        super.dispose();
        reset();
    }

    @Override
    public void enterBoostMode() {
        boostMode=true;
    }

    @Override
    public void exitBoostMode() {
        boostMode=false;
    }

    @Override
    public void onUpdateCache(UnEvent prevEvent) {
        EventType eventType=prevEvent.getType();
        if (eventType.allowSimilarities) return;//no similarity check for those types

        cache.put(prevEvent.getHashCode(),prevEvent);
    }

    private void reset(){
        cache.clear();
        boostMode=false;
        if (getFlow().config.isShowDebug()) LOG.w("reset","cleared");
    }
}
