package com.brirodex.mobile.sdk.managers;

/**
 * Implemented by the app, which sends the reports: the SDK itself sends nothing.
 */
public interface OnNetworkReportListener {

    /**
     * @param report the context's report as JSON text
     * @param reason the reason given when the context was ended or replaced
     */
    void onReport(String report, int reason);

    void onSessionEnd();
}
