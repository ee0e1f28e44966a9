/*
 * Checks that BrirodexConfig.Builder throws IllegalArgumentException for out-of-range values and
 * accepts the boundary ones.
 */
package com.brirodex.mobile.sdk.storage;

import static org.junit.Assert.assertThrows;

import com.brirodex.mobile.sdk.model.EventType;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class BrirodexConfigTest {

    private static void rejects(ThrowingRunnable call) {
        assertThrows(IllegalArgumentException.class, call);
    }

    /**
     * Each call is checked separately on one builder. The rejected cases are negative or NaN
     * values, negative rates and amounts, and a filter set on an event type the builder does not
     * allow it for.
     */
    @Test
    public void builderRejectsEachIllegalValue() {
        BrirodexConfig.Builder builder = new BrirodexConfig.Builder();
        rejects(() -> builder.setLabel(3));
        rejects(() -> builder.setThreadPriority(3));
        rejects(() -> builder.setEpsilon(EventType.ON_LIGHT, -0.5f));
        rejects(() -> builder.setEpsilon(EventType.ON_LIGHT, Float.NaN));
        rejects(() -> builder.setBoostEpsilon(EventType.ON_GYROSCOPE, -1f));
        rejects(() -> builder.setSampleRate(EventType.ON_ACCELEROMETER, -1));
        rejects(() -> builder.setBoostSampleRate(EventType.ON_MOVE, -1));
        rejects(() -> builder.setEpsilon(EventType.ON_MOVE, 1f));
        rejects(() -> builder.setBoostEpsilon(EventType.ON_PRESS_DOWN, 1f));
        rejects(() -> builder.setSampleRate(EventType.ON_LIGHT, 10));
        rejects(() -> builder.setBoostSampleRate(EventType.ON_BATTERY_CHANGE, 10));
        rejects(() -> builder.contextTrackAmount("login", -1));
    }

    /**
     * The lowest accepted values pass: -1 label, minimum thread priority, zero epsilon, zero rate
     * and zero amount, and they still build.
     */
    @Test
    public void builderAcceptsTheEdgeValues() {
        new BrirodexConfig.Builder()
                .setLabel(-1)
                .setThreadPriority(Thread.MIN_PRIORITY)
                .setEpsilon(EventType.ON_LIGHT, 0f)
                .setSampleRate(EventType.ON_MOVE, 0)
                .contextTrackAmount("login", 0)
                .build();
    }
}
