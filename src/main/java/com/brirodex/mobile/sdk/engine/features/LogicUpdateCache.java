/*
 * Acts as a pass-through step that lets caching filters record each event as the latest reference
 * for its key. Listeners are registered on stage 8 through addUpdateCacheLogic. Each event goes to
 * every one of them that implements OnUpdateCacheListener and is then returned unchanged, so the
 * chain continues.
 */
package com.brirodex.mobile.sdk.engine.features;

import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.engine.listeners.OnUpdateCacheListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.reports.ContextReport;

import java.util.List;

//passes each event to the cache update listeners
public class LogicUpdateCache extends OnFeatureListener{

    LogicUpdateCache(String name) {
        super(name);
    }

    /**
     * Throws before anything is added if any listener is not a feature, so a failed call registers
     * none of them.
     */
    public void addUpdateCacheLogic(OnUpdateCacheListener... listeners){
        OnFeatureListener[] features=new OnFeatureListener[listeners.length];
        for(int i=0;i<listeners.length;i++){
            OnUpdateCacheListener listener=listeners[i];
            if (!(listener instanceof OnFeatureListener)){
                throw new RuntimeException("Listener must be an instanceof "+
                        OnFeatureListener.class.getSimpleName());
            }
            features[i]= (OnFeatureListener) listener;
        }
        addFeature(8,features);
    }

    @Override
    public UnEvent addEvent(ContextReport contextReport, UnEvent unEvent) {
        if (featuresMap==null)return unEvent;
        List<OnFeatureListener> listeners=featuresMap.get(8);
        if (listeners!=null){
            for(int i=0;i<listeners.size();i++){
                // Stage-8 listeners added by other means are skipped with a warning instead of
                // being cast.
                if (!(listeners.get(i) instanceof OnUpdateCacheListener)){
                    LOG.w("addEvent","Listener must be an instanceof "+
                            OnUpdateCacheListener.class.getSimpleName());
                    continue;
                }
                OnUpdateCacheListener cacheListener= (OnUpdateCacheListener) listeners.get(i);
                cacheListener.onUpdateCache(unEvent);
            }
        }
        return unEvent;
    }
}
