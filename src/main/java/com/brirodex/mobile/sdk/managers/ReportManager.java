/*
 * Serialises a finished ContextReport to JSON text and hands it, with the reason, to the app's
 * listener, logging it first when debug is on.
 */
package com.brirodex.mobile.sdk.managers;

import com.brirodex.mobile.sdk.reports.ContextReport;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;

/**
 * Hands each finished report, as JSON, to the app's listener.
 */
public class ReportManager {

    protected final Logger LOG = new Logger(getClass());
    protected final OnNetworkReportListener listener;
    protected final BrirodexConfig config;

    public ReportManager(OnNetworkReportListener listener, BrirodexConfig config) {
        this.listener = listener;
        this.config = config;
    }

    public void onReport(ContextReport contextReport, int reason) {
        // With no listener, the report is not even serialised.
        if (listener == null) return;
        try {
            String json = contextReport.toJSON().toString();
            if (config.isShowDebug()) LOG.d("onReport", json);
            listener.onReport(json, reason);
        } catch (Exception e) {
            LOG.e("onReport", e);
        }
    }

    public void onSessionEnd() {
        if (listener != null) listener.onSessionEnd();
    }
}
