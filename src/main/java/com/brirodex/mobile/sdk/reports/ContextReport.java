package com.brirodex.mobile.sdk.reports;

import com.brirodex.mobile.sdk.events.UnEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * What one flow recorded for one context: its identity, the device metadata, the events that
 * passed the flow in order, the correlation id, the key/values and the filter counts.
 */
public class ContextReport {

    public final String apiKey;
    public final JSONObject metaData;
    public final String contextName;
    public final String sessionId;
    public final String contextId;
    public final int trigger;
    public final long timestamp;
    public final long bootTimestamp;
    public final int label;

    public final LinkedList<UnEvent> events;
    public final Map<String, String> keyValues;
    public String correlationId;
    /**
     * Events that reached the epsilon filter and the sample-rate filter.
     */
    public long beforeEpsilon;
    public long beforeSampleRate;

    public ContextReport(String apiKey, JSONObject metaData, String contextName, String sessionId,
                         String contextId, int trigger, long timestamp, long bootTimestamp, int label) {
        this.apiKey = apiKey;
        this.metaData = metaData;
        this.contextName = contextName;
        this.sessionId = sessionId;
        this.contextId = contextId;
        this.trigger = trigger;
        this.timestamp = timestamp;
        this.bootTimestamp = bootTimestamp;
        this.label = label;
        this.events = new LinkedList<>();
        this.keyValues = new LinkedHashMap<>();
    }

    /**
     * The same report with another trigger.
     */
    public ContextReport(ContextReport report, int trigger) {
        this(report.apiKey, report.metaData, report.contextName, report.sessionId, report.contextId,
                trigger, report.timestamp, report.bootTimestamp, report.label);
        this.events.addAll(report.events);
        this.keyValues.putAll(report.keyValues);
        this.correlationId = report.correlationId;
        this.beforeEpsilon = report.beforeEpsilon;
        this.beforeSampleRate = report.beforeSampleRate;
    }

    /**
     * Each event is written as the array of its values: type id, timestamp, then its payload.
     */
    public JSONObject toJSON() throws JSONException {
        JSONArray eventsJson = new JSONArray();
        for (UnEvent event : events) {
            JSONArray values = new JSONArray();
            for (Object value : event.getValues()) values.put(value);
            eventsJson.put(values);
        }
        return new JSONObject()
                .put("apiKey", apiKey)
                .put("sessionId", sessionId)
                .put("contextId", contextId)
                .put("contextName", contextName)
                .put("trigger", trigger)
                .put("timestamp", timestamp)
                .put("bootTimestamp", bootTimestamp)
                .put("label", label)
                .put("correlationId", correlationId)
                .put("keyValues", new JSONObject(keyValues))
                .put("beforeEpsilon", beforeEpsilon)
                .put("beforeSampleRate", beforeSampleRate)
                .put("metaData", metaData)
                .put("events", eventsJson);
    }
}
