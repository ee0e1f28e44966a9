package com.brirodex.mobile.sdk.engine.features;

import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.reports.ContextReport;

/**
 * Counts, in the current report, the events that reach the sample-rate filter, and passes them on.
 */
public class BeforeSampleRate extends OnFeatureListener {

    BeforeSampleRate(String name) {
        super(name);
    }

    @Override
    public UnEvent addEvent(ContextReport contextReport, UnEvent unEvent) {
        contextReport.beforeSampleRate++;
        return unEvent;
    }
}
