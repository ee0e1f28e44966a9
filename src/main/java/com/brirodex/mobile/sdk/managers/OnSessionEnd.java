package com.brirodex.mobile.sdk.managers;

/**
 * Called once when the session ends, by capacity or by timeout.
 */
public interface OnSessionEnd {

    void onEnd();
}
