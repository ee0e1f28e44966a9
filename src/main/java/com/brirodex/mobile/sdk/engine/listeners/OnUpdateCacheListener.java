package com.brirodex.mobile.sdk.engine.listeners;

import com.brirodex.mobile.sdk.events.UnEvent;

/**
 * Handed, by LogicUpdateCache, each event that passed the filters.
 */
public interface OnUpdateCacheListener {

    void onUpdateCache(UnEvent prevEvent);
}
