/*
 * Tests that the app's own events pass through the regular flow's filters into the delivered
 * report. Each test builds a config, opens one context, posts events one at a time and ends the
 * context, then reads the single report. The report is read through the events helper, which gives
 * each event as its type id followed by its values. Filter counts are checked through the
 * beforeEpsilon and beforeSampleRate fields.
 */
package com.brirodex.mobile.sdk.managers;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.brirodex.mobile.sdk.events.FloatUnEvent;
import com.brirodex.mobile.sdk.events.IntegerUnEvent;
import com.brirodex.mobile.sdk.events.Position3DUnEvent;
import com.brirodex.mobile.sdk.events.TouchUnEvent;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/**
 * Job 5: the app's own events go through the regular flow's filters into the report.
 */
public class FlowFiltersTest extends SdkTestBase {

    /**
     * Each light event is settled on its own so the filters see events one at a time and in
     * posting order.
     */
    private void post(float light) {
        manager.onEvent(new FloatUnEvent(EventType.ON_LIGHT, light));
        settle();
    }

    /**
     * Ends with reason 0 and asserts exactly one report, so any test using this must not have
     * delivered a report earlier.
     */
    private JSONObject endAndGet() {
        manager.endContext(0);
        settle();
        assertEquals(1, reports.size());
        return lastReport();
    }

    /**
     * With a default builder no filter drops anything, so all four kinds appear in posting order.
     * Both pre-filter counts are 4.
     */
    @Test
    public void eachKindOfAppEventLandsInTheReport() throws Exception {
        start(new BrirodexConfig.Builder());
        manager.newCircularContext("checkout", 1);
        settle();
        manager.onEvent(new FloatUnEvent(EventType.ON_LIGHT, 2.5f));
        manager.onEvent(new IntegerUnEvent(EventType.ON_STEP_DETECTOR, 4));
        manager.onEvent(new Position3DUnEvent(EventType.ON_GYROSCOPE, 1f, 2f, 3f));
        manager.onEvent(new TouchUnEvent(EventType.ON_PRESS_DOWN, 5f, 6f, 1f, 0.5f, 0f, 0));
        settle();
        JSONObject report = endAndGet();
        assertEquals(Arrays.asList("10 2.5", "13 4", "8 1 2 3", "0 5 6 1 0.5 0 0"), events(report));
        assertEquals(4, report.getInt("beforeEpsilon"));
        assertEquals(4, report.getInt("beforeSampleRate"));
    }

    /**
     * Kept values are compared with the last kept one, not the last seen. 10 is kept. 10.5 is 0.5
     * from 10 and dropped. 11.2 is 1.2 from 10 and kept. 11.5 is 0.3 from 11.2 and dropped. That
     * leaves two of the four counted before the epsilon filter.
     */
    @Test
    public void epsilonDropsARepeatCloserThanItToTheLastKeptEvent() throws Exception {
        start(new BrirodexConfig.Builder().setEpsilon(EventType.ON_LIGHT, 1f));
        manager.newCircularContext("checkout", 1);
        settle();
        post(10f);
        post(10.5f);
        post(11.2f);
        post(11.5f);
        JSONObject report = endAndGet();
        assertEquals(Arrays.asList("10 10", "10 11.2"), events(report));
        assertEquals(4, report.getInt("beforeEpsilon"));
    }

    /**
     * The gaps place the five events at 0, 40, 90, 120 and 130 ms after the first, against a 100
     * ms window.
     */
    @Test
    public void sampleRateKeepsTheFarthestEventOfEachWindow() throws Exception {
        start(new BrirodexConfig.Builder().setSampleRate(EventType.ON_ACCELEROMETER, 100));
        manager.newCircularContext("checkout", 1);
        settle();
        float[] xs = {0f, 1f, 5f, 6f, 7f};
        long[] gaps = {40, 50, 30, 10, 0};
        for (int i = 0; i < xs.length; i++) {
            manager.onEvent(new Position3DUnEvent(EventType.ON_ACCELEROMETER, xs[i], 0f, 0f));
            settle();
            advance(gaps[i]);
        }
        // Windows: [0] alone, then 1 and 5 compete (5 is farther), 6 opens the next window and 7
        // wins it; the last candidate is flushed when the context ends.
        JSONObject report = endAndGet();
        assertEquals(Arrays.asList("6 0 0 0", "6 5 0 0", "6 7 0 0"), events(report));
        assertEquals(5, report.getInt("beforeSampleRate"));
    }

    /**
     * The boost epsilon applies only within 500 ms of a touch. Outside that window the regular
     * epsilon of 1 applies again.
     */
    @Test
    public void aTouchPutsTheFlowInBoostModeUntilTheBoostDurationPasses() throws Exception {
        start(new BrirodexConfig.Builder()
                .setEpsilon(EventType.ON_LIGHT, 1f)
                .setBoostEpsilon(EventType.ON_LIGHT, 0.1f)
                .setBoostModeDurationMillis(500));
        manager.newCircularContext("checkout", 1);
        settle();
        post(10f);
        // A raw MotionEvent sent through dispatchTouchEvent starts boost mode, and it is also
        // recorded as a touch event in the report.
        manager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        settle();
        advance(100);
        post(10.5f); // kept: boost epsilon 0.1
        // This brings the time since the touch to 600 ms, past the 500 ms boost duration.
        advance(500);
        post(11f); // dropped: boost mode is over, epsilon 1
        JSONObject report = endAndGet();
        assertEquals(Arrays.asList("10 10", "0 1 1 1 1 0 0", "10 10.5"), events(report));
    }
}
