/*
 * Builds a context through a builder and caps the event list of each report it writes to. The
 * capacity is read from the config once, when the context is built. After the base class appends
 * an event, the oldest events are removed from the head of the list. As a result, each added event
 * leaves at most capacity events, the newest ones, in arrival order.
 */
package com.brirodex.mobile.sdk.contexts;

import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.reports.ContextReport;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;

/**
 * A context whose report keeps at most the config's circular capacity of events, dropping the
 * oldest first. A capacity of 0 or less keeps them all.
 */
public class CircularContext extends BrirodexContext {

    private final int capacity;

    private CircularContext(Builder builder) {
        super(builder.contextId, builder.contextName, builder.timestamp, builder.bootTimestamp);
        // Copied into a final int, so the cap stays fixed for this context's life.
        this.capacity = builder.config.getCircularCapacity();
    }

    @Override
    public void onUnEvent(ContextReport contextReport, UnEvent unEvent, boolean isExtraTest) {
        super.onUnEvent(contextReport, unEvent, isExtraTest);
        // With a capacity of 3 and a, b, c held, adding d gives a, b, c, d, and one removeFirst
        // leaves b, c, d. The loop also trims a report that already held more than the cap.
        if (capacity <= 0) return;
        while (contextReport.events.size() > capacity) {
            contextReport.events.removeFirst();
        }
    }

    public static class Builder {
        private final BrirodexConfig config;
        private String contextId;
        private String contextName;
        private long timestamp;
        private long bootTimestamp;

        public Builder(BrirodexConfig config) {
            this.config = config;
        }

        public Builder setContextId(String contextId) {
            this.contextId = contextId;
            return this;
        }

        public Builder setContextName(String contextName) {
            this.contextName = contextName;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setBootTimestamp(long bootTimestamp) {
            this.bootTimestamp = bootTimestamp;
            return this;
        }

        /**
         * Fields whose setters were not called stay null or 0 and are passed through unchecked.
         */
        public CircularContext build() {
            return new CircularContext(this);
        }
    }
}
