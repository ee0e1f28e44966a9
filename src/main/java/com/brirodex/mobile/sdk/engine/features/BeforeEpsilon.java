package com.brirodex.mobile.sdk.engine.features;

import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.reports.ContextReport;

/**
 * Counts, in the current report, the events that reach the epsilon filter, and passes them on.
 */
public class BeforeEpsilon extends OnFeatureListener {

    BeforeEpsilon(String name) {
        super(name);
    }

    @Override
    public UnEvent addEvent(ContextReport contextReport, UnEvent unEvent) {
        contextReport.beforeEpsilon++;
        return unEvent;
    }
}
