/*
 * Forwards each event to the current BrirodexContext, with the flow's extra-test flag, and then
 * through its own stage-5 chain until a feature there returns null.
 */
package com.brirodex.mobile.sdk.engine.features;

import com.brirodex.mobile.sdk.contexts.BrirodexContext;
import com.brirodex.mobile.sdk.engine.listeners.OnBaseListener;
import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.reports.ContextReport;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;

import java.util.List;

//passes the event to the current context, then to the stage 5 features
public class LogicAddEvent extends OnFeatureListener{
    LogicAddEvent(String name) {
        super(name);
    }

    @Override
    public OnBaseListener addFeature(int stage, OnFeatureListener... features) {
        return super.addFeature(stage, features);
    }

    @Override
    public UnEvent addEvent(ContextReport contextReport, UnEvent unEvent) {
        Flow flow=getFlow();
        BrirodexConfig config=flow.config;
        BrirodexContext brirodexContext=flow.getBrirodexContext();
        List<OnFeatureListener> listeners;
        if (featuresMap!=null){
            listeners=featuresMap.get(5);
        }else{
            listeners=null;
        }
        if (config.isShowDebug()) LOG.i("addEvent",String.valueOf(unEvent));

        // The context records the event before any nested feature can filter it out.
        brirodexContext.onUnEvent(contextReport,unEvent,flow.isExtraTest);

        if (listeners!=null){
            for(int i=0;i<listeners.size();i++){
                unEvent=listeners.get(i).addEvent(contextReport,unEvent);
                if (unEvent==null) break;
            }
        }

        // Always returns null, so features after this one in the same chain never receive the
        // event.
        return null;
    }
}
