/*
 * Runs the event pipeline for one context at a time, turning EventManager commands into calls on
 * feature listeners grouped by stage. Stage 1 hears of a new context and stage 2 of its end, one
 * listener after another until one returns false; stage 5 gets each event as a chain that stops on
 * a null result. Between newContext and endContext the flow holds a ContextReport and the
 * BrirodexContext that fills it, and each finished report goes to the ReportManager. The factory
 * methods at the end create features already bound to this flow, since those features reach config
 * and context through getFlow().
 */
package com.brirodex.mobile.sdk.engine.features;

import com.brirodex.mobile.sdk.contexts.BrirodexContext;
import com.brirodex.mobile.sdk.engine.listeners.OnBaseListener;
import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.engine.listeners.OnFlowListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.managers.EventManager;
import com.brirodex.mobile.sdk.managers.ReportManager;
import com.brirodex.mobile.sdk.reports.ContextReport;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;
import com.brirodex.mobile.sdk.utils.MetaDataUtils;

import java.util.List;

/**
 * a single context event flow
 */
public class Flow extends OnFlowListener{
    public final ReportManager reportManager;
    public final String apiKey,sessionId;
    public final BrirodexConfig config;
    /**
     * isExtraTest goes to the context with each event; isReplayMode keeps event timestamps as they
     * were given.
     */
    public final boolean isExtraTest,isReplayMode;

    private ContextReport contextReport;
    private BrirodexContext brirodexContext;
    /**
     * Boot time of the current context, subtracted from event boot timestamps in addEvent.
     */
    private long contextBootTimestamp;
    private Logger LOG;

    public Flow(String name,String apiKey,String sessionId,ReportManager reportManager,
                BrirodexConfig config, boolean isExtraTest,boolean isReplayMode){
        super(name);
        this.apiKey=apiKey;
        this.config=config;
        this.sessionId=sessionId;
        this.isExtraTest=isExtraTest;
        this.isReplayMode=isReplayMode;
        this.reportManager=reportManager;
        this.LOG=new Logger(name+"_"+this.getClass().getSimpleName());
    }

    @Override
    public void newContext(EventManager.Command command, BrirodexContext brirodexContext,int trigger,int reason) {
        contextBootTimestamp=brirodexContext.bootTimestamp;

        {////notify newContext to listeners, return false to stop chain
            // These listeners still see the previous context's report, or null for the first
            // context, because the new report is created only further down.
            List<OnFeatureListener> listeners = getFeatureForStage(1);
            if (listeners!=null){
                for(int i=0,size=listeners.size();i<size;i++){
                    if (!listeners.get(i).newContext(contextReport)) break;
                }
            }
        }

        //initialize for new context
        if (contextReport!=null){//hand the previous report to the report manager
            // The previous context is closed here without the stage-2 listeners being called.
            reportManager.onReport(contextReport,reason);
        }
        this.brirodexContext=brirodexContext;
        // createContextReport reads brirodexContext, so that field must be assigned first.
        this.contextReport=createContextReport(apiKey,brirodexContext.timestamp, brirodexContext.bootTimestamp,trigger);
    }

    @Override
    public void endContext(EventManager.Command command,long timestamp, int trigger,int reason) {
        // With no open context nothing is reported, but both fields are still cleared.
        if (contextReport!=null){
            //update trigger if requested
            if (contextReport.trigger!=trigger){
                // A copy of the report is made with the requested trigger instead of changing the
                // existing one.
                contextReport=new ContextReport(contextReport,trigger);
            }

            {////notify endContext to listeners, return false to stop chain
                List<OnFeatureListener> listeners = getFeatureForStage(2);
                if (listeners!=null){
                    for(int i=0,size=listeners.size();i<size;i++){
                        if (!listeners.get(i).endContext(contextReport)) break;
                    }
                }
            }

            // Stage-2 listeners run before the report is handed off, so features can still use it.
            reportManager.onReport(contextReport,reason);
        }
        contextReport=null;
        brirodexContext=null;
    }

    @Override
    public void setCorrelationID(String correlationID) {
        if (contextReport==null) return;
        // Both fields are set together in newContext and cleared together, so brirodexContext is
        // non-null here.
        brirodexContext.onCorrelationID(contextReport, correlationID);
    }

    @Override
    public void addMetaData(UnMetaData metaData) {
        if (contextReport==null) return;
        // Metadata that arrives outside an open context is dropped.
        brirodexContext.onUnMetaData(contextReport, metaData);
    }

    @Override
    public void addEvent(UnEvent unEvent,long bootTimestamp) {
        // Events that arrive between endContext and the next newContext are ignored.
        if (brirodexContext==null || contextReport==null) return;
        List<OnFeatureListener> listeners = getFeatureForStage(5);
        if (listeners==null) return;
        // Timestamps become relative to the context's boot: a boot at 10000 and an event at 10250
        // give 250. Replay events keep their recorded timestamps.
        if (!isReplayMode) unEvent.setTimestamp(bootTimestamp-contextBootTimestamp);
        for(int i=0,size=listeners.size();i<size;i++){
            unEvent=listeners.get(i).addEvent(contextReport,unEvent);
            if (unEvent==null) break;
        }
    }

    @Override
    public void onSessionEnd() {
        if (reportManager==null) return;
        reportManager.onSessionEnd();
    }

    private List<OnFeatureListener> getFeatureForStage(int stage){
        // Before any feature is added featuresMap may be null, so every stage lookup then yields
        // null.
        if (featuresMap==null) return null;
        return featuresMap.get(stage);
    }

    public BrirodexContext getBrirodexContext() {
        return brirodexContext;
    }

    @Override
    public OnBaseListener addFeature(int stage, OnFeatureListener... features) {
        return super.addFeature(stage, features);
    }

    @Override
    public void dispose() {
        super.dispose();
        // Clears the open context without sending its report.
        LOG=null; contextReport=null; brirodexContext=null;contextBootTimestamp=0;
    }

    /**
     * @return context report
     */
    private ContextReport createContextReport(String apiKey,long timestamp,long bootTimestamp,int trigger){
        return new ContextReport(apiKey, MetaDataUtils.generate(config),brirodexContext.contextName,
                sessionId, brirodexContext.contextId,trigger,timestamp,
                bootTimestamp,config.getLabel());
    }

    /**
     * create feature implementations bound to this flow
     */
    public LogicAddEvent createAddEventLogic(String name){
        LogicAddEvent feature=new LogicAddEvent(name);
        // handle returns the same object it was given, so the cast back to the created type holds.
        return (LogicAddEvent)handle(feature);
    }
    public LogicBoostMode createBoostModeLogic(String name,boolean addEvent){
        LogicBoostMode feature=new LogicBoostMode(name,addEvent);
        return (LogicBoostMode)handle(feature);
    }
    public FilterEpsilon createEpsilonFeature(String name){
        FilterEpsilon feature=new FilterEpsilon(name);
        return (FilterEpsilon)handle(feature);
    }
    public FilterSampleRate createSampleRateFeature(String name){
        FilterSampleRate feature=new FilterSampleRate(name);
        return (FilterSampleRate)handle(feature);
    }
    public LogicUpdateCache createUpdateCacheLogic(String name){
        LogicUpdateCache feature=new LogicUpdateCache(name);
        return (LogicUpdateCache)handle(feature);
    }

    public BeforeEpsilon createBeforeEpsilon(String name){
        BeforeEpsilon filter=new BeforeEpsilon(name);
        return (BeforeEpsilon)handle(filter);
    }
    public BeforeSampleRate createBeforeSampleRate(String name){
        BeforeSampleRate filter=new BeforeSampleRate(name);
        return (BeforeSampleRate)handle(filter);
    }

    public SessionEventCounter createSessionEventCounter(String name){
        SessionEventCounter counter=new SessionEventCounter(name);
        return (SessionEventCounter)handle(counter);
    }

    /**
     * Features call getFlow().config inside their methods, so a feature needs this binding before
     * use.
     */
    private OnFeatureListener handle(OnFeatureListener feature){
        feature.setFlow(this);
        return feature;
    }
}
