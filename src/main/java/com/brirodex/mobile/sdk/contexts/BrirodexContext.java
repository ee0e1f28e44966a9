package com.brirodex.mobile.sdk.contexts;

import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.reports.ContextReport;

/**
 * One named context: its id, its name, and when it started by the wall clock and since boot. It
 * writes what it is handed into the report a flow keeps for it.
 */
public class BrirodexContext {

    public final String contextId;
    public final String contextName;
    public final long timestamp;
    public final long bootTimestamp;

    protected BrirodexContext(String contextId, String contextName, long timestamp, long bootTimestamp) {
        this.contextId = contextId;
        this.contextName = contextName;
        this.timestamp = timestamp;
        this.bootTimestamp = bootTimestamp;
    }

    public void onUnEvent(ContextReport contextReport, UnEvent unEvent, boolean isExtraTest) {
        contextReport.events.add(unEvent);
    }

    public void onCorrelationID(ContextReport contextReport, String correlationID) {
        contextReport.correlationId = correlationID;
    }

    public void onUnMetaData(ContextReport contextReport, UnMetaData metaData) {
        contextReport.keyValues.put(metaData.getKey(), metaData.getValue());
    }
}
