/*
 * Thins events per hash code into time bins one sample rate long, passing on from each bin the
 * event farthest from a reference event. For each key it keeps the pending candidate, the time the
 * bin opened and the candidate's distance. onUpdateCache, called by another logic, sets that
 * reference event. When a bin closes, its winner runs through this filter's own stage-5 features
 * before it is returned. At context start or end, each pending candidate is flushed through the
 * stage-6 features and then the cache is cleared. A sample rate of zero turns sampling off for
 * that type.
 */
package com.brirodex.mobile.sdk.engine.features;

import com.brirodex.mobile.sdk.engine.listeners.OnBaseListener;
import com.brirodex.mobile.sdk.engine.listeners.OnBoostListener;
import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.engine.listeners.OnUpdateCacheListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.reports.ContextReport;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FilterSampleRate extends OnFeatureListener implements OnBoostListener,OnUpdateCacheListener{

    private boolean boostMode=false;
    /**
     * Holds one bin per event hash code; entries live until the next context boundary or disposal.
     */
    private final Map<Integer,Data> cache=new TreeMap<>();

    FilterSampleRate(String name) {
        super(name);
    }

    @Override
    public OnBaseListener addFeature(int stage, OnFeatureListener... features) {
        return super.addFeature(stage, features);
    }

    @Override
    public boolean newContext(ContextReport contextReport) {
        // Flushing must come before reset, because reset empties the cache that holds the pending
        // candidates.
        addCached(contextReport);
        reset();
        return true;
    }

    @Override
    public boolean endContext(ContextReport contextReport) {
        addCached(contextReport);
        reset();
        return true;
    }

    @Override
    public UnEvent addEvent(ContextReport contextReport, UnEvent unEvent) {
        BrirodexConfig config=getFlow().config;
        long sampleRate;
        if (boostMode){
            sampleRate=config.getBoostSampleRateMillis(unEvent.getType());
        }else{
            sampleRate=config.getSampleRateMillis(unEvent.getType());
        }
        // With sampling off the event passes without creating or touching a bin.
        if (sampleRate==0) return unEvent;

        Integer code=unEvent.getHashCode();
        Data data=cache.get(code);
        if (data==null){
            data=new Data();
            cache.put(code,data);
        }
        // The first event for a key opens its bin and passes unchanged.
        if (data.currBinEvent==null){
            data.currBinEvent=unEvent;
            data.lastTimestamp=unEvent.getTimestamp();
            return unEvent;
        }

        float dist=data.prevBinEvent.distanceTo(unEvent);

        //find highest resolution in time window
        if ((unEvent.getTimestamp()-data.lastTimestamp)<sampleRate){
            // lastTimestamp is set only when a bin opens, so the window runs from the bin's first
            // event; inside it the candidate is replaced when its distance is matched or beaten,
            // and every event is held back.
            if (data.lastDistance==0){updateData(unEvent,data,dist);}
            else if (dist>=data.lastDistance){updateData(unEvent,data,dist);}
            return null;
        }

        // Past the window but with no scored candidate yet, this event becomes the candidate and
        // the bin stays open.
        if (data.lastDistance==0){
            updateData(unEvent,data,dist);
            return null;
        }

        // Example with sampleRate 100 and a bin opened at 0: an event at 50 with distance 2
        // becomes the candidate, one at 80 with distance 1 is dropped, and one at 120 opens a new
        // bin and sends the 50 ms event through stage 5.
        UnEvent curr=data.currBinEvent;
        data.currBinEvent=unEvent;
        data.lastTimestamp=unEvent.getTimestamp();
        List<OnFeatureListener> features=featuresMap.get(5);
        if (features!=null && !features.isEmpty()){
            UnEvent next=curr;
            for(int i=0;i<features.size();i++){
                next=features.get(i).addEvent(contextReport,next);
                if (next==null) break;
            }
            if (next!=null){
                // The winner's distance to the event that opens the new bin seeds the next
                // comparison.
                data.lastDistance=next.distanceTo(unEvent);
                return curr;
            }
        }

        // Reached when stage 5 is empty or drops the winner, so nothing is returned.
        data.lastDistance=dist;

        return null;
    }

    private void updateData(UnEvent unEvent,Data data,float dist){
        data.currBinEvent=unEvent;
        data.lastDistance=dist;
    }

    @Override
    public void onUpdateCache(UnEvent prevEvent) {
        Data data=cache.get(prevEvent.getHashCode());
        if (data==null) return;
        data.prevBinEvent=prevEvent;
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

    /**
     * on disposal of context
     */
    private void addCached(ContextReport contextReport){
        if (contextReport==null && featuresMap==null) return;
        List<OnFeatureListener> features=featuresMap.get(6);
        if (features==null) return;
        for (Map.Entry<Integer, Data> entry : cache.entrySet()) {
            UnEvent curr=entry.getValue().currBinEvent;
            for(int i=0;i<features.size();i++){
                curr=features.get(i).addEvent(contextReport,curr);
                if (curr==null) break;
            }
        }
    }

    private void reset(){
        cache.clear();
        boostMode=false;
        if (getFlow().config.isShowDebug()) LOG.w("reset","cleared");
    }

    private class Data{
        UnEvent currBinEvent=null,prevBinEvent=null;
        long lastTimestamp=0;
        float lastDistance=0;
    }
}
