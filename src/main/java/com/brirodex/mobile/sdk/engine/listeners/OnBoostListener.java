package com.brirodex.mobile.sdk.engine.listeners;

/**
 * Told by LogicBoostMode when boost mode starts and ends.
 */
public interface OnBoostListener {

    void enterBoostMode();

    void exitBoostMode();
}
