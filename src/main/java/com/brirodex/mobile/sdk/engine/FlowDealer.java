/*
 * Fans each SDK command out to a list of flows, calling them one after another on the calling
 * thread in insertion order, so an earlier flow sees each command before later ones. dispose tells
 * each flow to dispose and then empties the list, after which every command reaches no flow until
 * add is called again.
 */
package com.brirodex.mobile.sdk.engine;

import com.brirodex.mobile.sdk.contexts.BrirodexContext;
import com.brirodex.mobile.sdk.engine.listeners.OnFlowListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.managers.EventManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Deals each command to every flow, in the order the flows were added.
 */
public class FlowDealer {

    private final List<OnFlowListener> flows = new ArrayList<>();

    /**
     * Duplicates are not checked, so a flow added twice receives every command twice.
     */
    public void add(OnFlowListener flow) {
        flows.add(flow);
    }

    public void newContext(EventManager.Command command, BrirodexContext brirodexContext, int trigger, int reason) {
        for (OnFlowListener flow : flows) flow.newContext(command, brirodexContext, trigger, reason);
    }

    public void endContext(EventManager.Command command, long timestamp, int trigger, int reason) {
        for (OnFlowListener flow : flows) flow.endContext(command, timestamp, trigger, reason);
    }

    public void setCorrelationID(String correlationID) {
        for (OnFlowListener flow : flows) flow.setCorrelationID(correlationID);
    }

    public void addMetaData(UnMetaData metaData) {
        for (OnFlowListener flow : flows) flow.addMetaData(metaData);
    }

    public void addEvent(UnEvent unEvent, long bootTimestamp) {
        for (OnFlowListener flow : flows) flow.addEvent(unEvent, bootTimestamp);
    }

    public void onSessionEnd() {
        for (OnFlowListener flow : flows) flow.onSessionEnd();
    }

    public void dispose() {
        for (OnFlowListener flow : flows) flow.dispose();
        // The list is cleared only after every flow's dispose has returned.
        flows.clear();
    }
}
