package com.brirodex.mobile.sdk.engine.listeners;

import com.brirodex.mobile.sdk.engine.features.Flow;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.reports.ContextReport;
import com.brirodex.mobile.sdk.utils.Logger;

/**
 * Base for flow features. Each context and event hook defaults to a pass-through, so a subclass
 * overrides only the hooks it needs.
 */
public abstract class OnFeatureListener extends OnBaseListener{

    public final String name;
    protected final Logger LOG;
    private Flow flow;

    protected OnFeatureListener(String name){
        this.name = name;
        // The log tag joins the instance name with the runtime class name; name "Input" on
        // subclass Foo gives "Input_Foo".
        LOG = new Logger(this.name + "_" + getClass().getSimpleName());
    }

    public Flow getFlow() {
        return flow;
    }

    public void setFlow(Flow flow) {
        this.flow = flow;
    }

    /** called when a new context was initiated  */
    public boolean newContext(ContextReport data){
        return true;
    }

    /** called when last context is still continues  */
    public boolean continueContext(ContextReport data){
        return true;
    }

    /** called when the context ends  */
    public boolean endContext(ContextReport data){
        return true;
    }


    /** called when an input event is received */
    public UnEvent addEvent(ContextReport data, UnEvent unEvent) {
        return unEvent;
    }


}
