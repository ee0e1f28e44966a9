/*
 * Base for a named flow: it inherits the per-stage feature lists of OnBaseListener and declares,
 * as abstract methods, the commands FlowDealer forwards, so each concrete flow handles context
 * start and end, correlation id, metadata, events and session end itself.
 */
package com.brirodex.mobile.sdk.engine.listeners;

import com.brirodex.mobile.sdk.contexts.BrirodexContext;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.managers.EventManager;

/**
 * The commands a flow takes from the FlowDealer.
 */
public abstract class OnFlowListener extends OnBaseListener {

    public final String name;

    protected OnFlowListener(String name) {
        this.name = name;
    }

    public abstract void newContext(EventManager.Command command, BrirodexContext brirodexContext, int trigger, int reason);

    public abstract void endContext(EventManager.Command command, long timestamp, int trigger, int reason);

    public abstract void setCorrelationID(String correlationID);

    public abstract void addMetaData(UnMetaData metaData);

    public abstract void addEvent(UnEvent unEvent, long bootTimestamp);

    public abstract void onSessionEnd();
}
