/*
 * Tracks boost mode from touch events: a touch turns it on, and the first event at least the
 * configured duration after the last touch turns it off. On each change it calls enterBoostMode or
 * exitBoostMode on every stage-7 listener, and it can also emit an ON_BOOST_MODE_CHANGE event
 * through its stage-5 chain. Events pass through unchanged. Starting or ending a context, or
 * disposing, leaves boost mode without notifying the listeners.
 */
package com.brirodex.mobile.sdk.engine.features;

import com.brirodex.mobile.sdk.engine.listeners.OnBaseListener;
import com.brirodex.mobile.sdk.engine.listeners.OnBoostListener;
import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.events.IntegerUnEvent;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.model.CategoryEventType;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.reports.ContextReport;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;

import java.util.List;

public class LogicBoostMode extends OnFeatureListener{

    private boolean boostMode=false;
    /**
     * Time of the latest touch; zero means no touch is being timed.
     */
    private long lastTouchTimestamp=0;
    private final boolean addBoostModeEvent;

    LogicBoostMode(String name,boolean add) {
        super(name);
        this.addBoostModeEvent=add;
    }

    /**
     * Checks every listener before adding them, so the casts to OnBoostListener in addEvent hold
     * for listeners added here.
     */
    public void addBoostModeListeners(OnBoostListener... listeners){
        OnFeatureListener[] features=new OnFeatureListener[listeners.length];
        for(int i=0;i<listeners.length;i++){
            OnBoostListener listener=listeners[i];
            if (!(listener instanceof OnFeatureListener)){
                throw new RuntimeException("Listener must be an instanceof "+
                        OnFeatureListener.class.getSimpleName());
            }
            features[i]= (OnFeatureListener) listener;
        }
        addFeature(7,features);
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
    public OnBaseListener addFeature(int stage, OnFeatureListener... features) {
        return super.addFeature(stage, features);
    }

    @Override
    public UnEvent addEvent(ContextReport contextReport, UnEvent unEvent) {
        if (featuresMap==null)return unEvent;
        List<OnFeatureListener> listeners=featuresMap.get(7);
        BrirodexConfig config=getFlow().config;
        EventType eventType=unEvent.getType();

        // An event older than the last touch can neither end nor start boost mode, so it passes
        // without any change of state.
        if (unEvent.getTimestamp()<lastTouchTimestamp) return unEvent;

        if (boostMode){//check if need to exit boost mode
            // Example with a 3000 ms duration and a touch at 1000: an event at 3999 keeps boost
            // mode, and one at 4000 ends it.
            if ((unEvent.getTimestamp()-lastTouchTimestamp)>=config.getBoostModeDurationMillis()){
                if (addBoostModeEvent){
                    addBoostModeEvent(contextReport,unEvent,config.getBoostModeDurationMillis(),1);
                }

                if (listeners!=null){
                    for(int i=0;i<listeners.size();i++){
                        OnBoostListener boostModeListener= (OnBoostListener) listeners.get(i);
                        boostModeListener.exitBoostMode();
                    }
                }

                lastTouchTimestamp=0;
                boostMode=false;
            }
        }

        // This also runs right after an exit, so a touch that ends one boost period starts the
        // next.
        if (!boostMode && eventType.category== CategoryEventType.TOUCHES){
            if (addBoostModeEvent)  addBoostModeEvent(contextReport,unEvent,config.getBoostModeDurationMillis(),0);

            if (listeners!=null){
                for(int i=0;i<listeners.size();i++){
                    OnBoostListener boostModeListener= (OnBoostListener) listeners.get(i);
                    boostModeListener.enterBoostMode();
                }
            }

            boostMode=true;
        }

        if (eventType.category== CategoryEventType.TOUCHES){
            // Each further touch moves the exit deadline forward.
            lastTouchTimestamp=unEvent.getTimestamp();
        }

        return unEvent;
    }

    @Override
    public void dispose() {
        super.dispose();
        reset();
    }

    /**
     * add boost mode event to flow
     * @param unEvent crossed event
     * @param duration boost mode duration
     * @param val 0=enter boost,1=exit boost
     */
    private void addBoostModeEvent(ContextReport contextReport,UnEvent unEvent,long duration,int val){
        // Example: with the last touch at 1000, a duration of 3000 and the triggering event at
        // 5000, the exit event is stamped 4000; on entry lastTouchTimestamp is zero, so the
        // event's own time is used.
        IntegerUnEvent integerUnEvent=new IntegerUnEvent(EventType.ON_BOOST_MODE_CHANGE,val);
        UnEvent toSend=integerUnEvent;
        // featuresMap is non-null here because addEvent returns early when it is null.
        List<OnFeatureListener> listeners=featuresMap.get(5);
        //set timestamp no later than the end of the boost window after the last touch event
        integerUnEvent.setTimestamp(lastTouchTimestamp==0?
                unEvent.getTimestamp():Math.min(unEvent.getTimestamp(),lastTouchTimestamp+duration));

        if (listeners!=null){
            for(int i=0,size=listeners.size();i<size;i++){
                toSend=listeners.get(i).addEvent(contextReport,toSend);
                if (toSend==null) break;
            }
        }
    }

    private void reset(){
        boostMode=false;
        lastTouchTimestamp=0;
        if (getFlow().config.isShowDebug()) LOG.w("reset","cleared");
    }
}
