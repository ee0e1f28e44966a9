package com.brirodex.mobile.sdk.engine.features;

import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.reports.ContextReport;

/**
 * Counts every event that reaches it over the whole session, and passes it on.
 */
public class SessionEventCounter extends OnFeatureListener {

    private long eventCounter = 0;

    SessionEventCounter(String name) {
        super(name);
    }

    @Override
    public UnEvent addEvent(ContextReport contextReport, UnEvent unEvent) {
        eventCounter++;
        return unEvent;
    }

    public long getEventCounter() {
        return eventCounter;
    }
}
