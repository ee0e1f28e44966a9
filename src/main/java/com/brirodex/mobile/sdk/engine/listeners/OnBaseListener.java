package com.brirodex.mobile.sdk.engine.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the features attached to each numbered stage. featuresMap stays null until the first
 * addFeature, and each stage keeps its features in the order they were added.
 */
public abstract class OnBaseListener {

    protected Map<Integer, List<OnFeatureListener>> featuresMap;

    public OnBaseListener addFeature(int stage, OnFeatureListener... features) {
        if (featuresMap == null) featuresMap = new HashMap<>();
        List<OnFeatureListener> list = featuresMap.get(stage);
        if (list == null) {
            list = new ArrayList<>();
            featuresMap.put(stage, list);
        }
        for (OnFeatureListener feature : features) list.add(feature);
        return this;
    }

    public void dispose() {
        featuresMap = null;
    }
}
