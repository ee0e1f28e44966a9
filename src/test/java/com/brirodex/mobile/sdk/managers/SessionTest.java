/*
 * Tests a session's contexts and the reports they deliver by driving BrirodexManager through the
 * shared base. Each test opens and ends contexts and posts light events, settling after each step.
 * It then checks the reports and reasons the listener has kept. Further cases cover session end on
 * capacity or timeout, release, extra test mode, log routing and device metadata.
 */
package com.brirodex.mobile.sdk.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirodex.mobile.sdk.contexts.CircularContext;
import com.brirodex.mobile.sdk.events.FloatUnEvent;
import com.brirodex.mobile.sdk.events.TouchUnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 2, 3, 7, 8, 9, 11, 12, 13, 14 and 15: a session's contexts and the reports they deliver.
 */
public class SessionTest extends SdkTestBase {

    /**
     * Clears the static log listener set by the logging tests so it does not reach into the next
     * test.
     */
    @After
    public void dropLogListener() {
        Logger.setOnLoggerListener(null);
    }

    private void post(float light) {
        manager.onEvent(new FloatUnEvent(EventType.ON_LIGHT, light));
        settle();
    }

    /**
     * Opening a context can itself deliver the open one, so settling here lets that report arrive
     * before the next step.
     */
    private void open(String name, int reason) {
        manager.newCircularContext(name, reason);
        settle();
    }

    private void end(int reason) {
        manager.endContext(reason);
        settle();
    }

    /**
     * A null session id is replaced by a UUID, and UUID.fromString throws if it is not one. The
     * second init with another key and session is ignored, so the report still carries "key" and
     * the first id. The listener gets reason 2 while the report's trigger field reads 3.
     */
    @Test
    public void initGivesANullSessionARandomIdAndIgnoresASecondInit() throws Exception {
        manager.init(listener, RuntimeEnvironment.getApplication(), "key", null,
                new BrirodexConfig.Builder().build());
        settle();
        String sessionId = manager.sessionId;
        UUID.fromString(sessionId);
        manager.init(listener, RuntimeEnvironment.getApplication(), "other", "s2",
                new BrirodexConfig.Builder().build());
        settle();
        open("login", 1);
        end(2);
        JSONObject report = lastReport();
        assertEquals("key", report.getString("apiKey"));
        assertEquals(sessionId, report.getString("sessionId"));
        assertEquals("login", report.getString("contextName"));
        assertEquals(3, report.getInt("trigger"));
        assertEquals(Arrays.asList(2), reasons);
    }

    /**
     * The event posted before any context is opened never reaches a report.
     */
    @Test
    public void eventsBeforeAnyContextAreDropped() throws Exception {
        start(new BrirodexConfig.Builder());
        post(1f);
        open("login", 1);
        post(2f);
        end(0);
        assertEquals(Arrays.asList("10 2"), events(lastReport()));
    }

    /**
     * With a track amount of 1, opening login a second time ends the open login context with
     * reason 5 rather than starting a new one. A different context name is still allowed and later
     * delivers its own report.
     */
    @Test
    public void trackAmountUsedUpEndsTheOpenContextInsteadOfOpeningOne() throws Exception {
        start(new BrirodexConfig.Builder().contextTrackAmount("login", 1));
        open("login", 1);
        post(1f);
        open("login", 5);
        assertEquals(1, reports.size());
        assertEquals(Arrays.asList(5), reasons);
        assertEquals(Arrays.asList("10 1"), events(lastReport()));
        post(2f);
        open("other", 1);
        end(0);
        assertEquals(2, reports.size());
        assertEquals("other", lastReport().getString("contextName"));
    }

    /**
     * The 200 ms limit is exclusive at its end: the event at 199 ms is kept and the one at 200 ms
     * is not.
     */
    @Test
    public void trackDurationStopsCaptureWhenItPasses() throws Exception {
        start(new BrirodexConfig.Builder().contextTrackDuration("login", 200, TimeUnit.MILLISECONDS));
        open("login", 1);
        post(1f);
        advance(199);
        post(2f);
        advance(1);
        post(3f);
        end(0);
        assertEquals(Arrays.asList("10 1", "10 2"), events(lastReport()));
    }

    /**
     * A negative duration sets no timer, so capture simply runs until the context ends.
     */
    @Test
    public void aNegativeTrackDurationSetsNoTimer() throws Exception {
        start(new BrirodexConfig.Builder().contextTrackDuration("login", -1, TimeUnit.MILLISECONDS));
        open("login", 1);
        post(1f);
        end(0);
        assertEquals(Arrays.asList("10 1"), events(lastReport()));
    }

    /**
     * With room for two events, posting three drops the oldest, leaving 2 and 3.
     */
    @Test
    public void circularCapacityKeepsTheNewestEvents() throws Exception {
        start(new BrirodexConfig.Builder().circularCapacity(2));
        open("login", 1);
        post(1f);
        post(2f);
        post(3f);
        end(0);
        assertEquals(Arrays.asList("10 2", "10 3"), events(lastReport()));
    }

    /**
     * An empty id leaves "abc" in place. A 70-character id is cut to its first 65 characters.
     */
    @Test
    public void correlationIdIsSetIgnoredWhenEmptyAndCutTo65() throws Exception {
        start(new BrirodexConfig.Builder());
        open("login", 1);
        manager.setCorrelationId("abc");
        manager.setCorrelationId("");
        settle();
        end(0);
        assertEquals("abc", lastReport().getString("correlationId"));

        char[] longId = new char[70];
        Arrays.fill(longId, 'x');
        open("login", 1);
        manager.setCorrelationId(new String(longId));
        settle();
        end(0);
        assertEquals(new String(longId, 0, 65), lastReport().getString("correlationId"));
    }

    /**
     * The config's key value goes under metaData.keyValues. Calls with an empty key or an empty
     * value are ignored, so only the user entry reaches the report's own keyValues.
     */
    @Test
    public void keyValuesAreAddedAndEmptyOnesIgnored() throws Exception {
        start(new BrirodexConfig.Builder().keyValue("build", "7"));
        open("login", 1);
        manager.setKeyValue(new UnMetaData("user", "ann"));
        manager.setKeyValue(new UnMetaData("", "x"));
        manager.setKeyValue(new UnMetaData("y", ""));
        settle();
        end(0);
        JSONObject report = lastReport();
        assertEquals("{\"user\":\"ann\"}", report.getJSONObject("keyValues").toString());
        assertEquals("7", report.getJSONObject("metaData").getJSONObject("keyValues").getString("build"));
    }

    /**
     * The new context's reason 4 is the reason handed with the old context's report. The second
     * context holds only events posted after it opened. A further end with no open context
     * delivers nothing.
     */
    @Test
    public void aNewContextDeliversTheOpenOneFirst() throws Exception {
        start(new BrirodexConfig.Builder());
        open("login", 1);
        post(1f);
        open("pay", 4);
        post(2f);
        assertEquals(1, reports.size());
        assertEquals("login", lastReport().getString("contextName"));
        assertEquals(Arrays.asList(4), reasons);
        end(6);
        assertEquals("pay", lastReport().getString("contextName"));
        assertEquals(Arrays.asList("10 2"), events(lastReport()));
        assertEquals(Arrays.asList(4, 6), reasons);
        end(7);
        assertEquals(2, reports.size());
    }

    /**
     * The third event exceeds the capacity of 2. That delivers the first two events with trigger
     * -1, calls both session-end listeners once and marks the manager released. The event manager
     * is gone only after a further second.
     */
    @Test
    public void reachingSessionCapacityEndsTheSessionAndReleases() throws Exception {
        start(new BrirodexConfig.Builder().setSessionMaxCapacity(2));
        final int[] hostEnds = {0};
        manager.setSessionEndListener(() -> hostEnds[0]++);
        open("login", 1);
        post(1f);
        post(2f);
        post(3f);
        assertEquals(1, reports.size());
        assertEquals(-1, lastReport().getInt("trigger"));
        assertEquals(Arrays.asList("10 1", "10 2"), events(lastReport()));
        assertEquals(1, sessionEnds);
        assertEquals(1, hostEnds[0]);
        assertTrue(manager.isReleased);
        advance(1000);
        assertNull(manager.eventManager);
    }

    /**
     * Builds an EventManager directly and runs it twice. The second run's report holds its own
     * event, so the capacity count starts again from zero after release and start.
     */
    @Test
    public void anEventManagerStartedAgainAfterCapacityCountsAfresh() throws Exception {
        BrirodexConfig config = new BrirodexConfig.Builder().setSessionMaxCapacity(1).build();
        EventManager eventManager = new EventManager("key", "s", new ReportManager(listener, config),
                null, config, () -> { });
        for (int i = 1; i <= 2; i++) {
            eventManager.start();
            eventManager.createInitReport();
            eventManager.newContext(new CircularContext.Builder(config).setContextName("c" + i).build());
            eventManager.postEvent(new FloatUnEvent(EventType.ON_LIGHT, i));
            eventManager.endContext();
            // The event manager's thread must be idled by hand since no BrirodexManager settles it
            // here.
            idle(eventManager.thread);
            eventManager.release();
        }
        assertEquals(Arrays.asList("10 2"), events(lastReport()));
    }

    /**
     * Nothing is delivered at 1999 ms. At exactly 2 s the session ends with trigger -1 and the
     * same release path as reaching capacity.
     */
    @Test
    public void sessionTimeoutEndsTheSession() throws Exception {
        start(new BrirodexConfig.Builder().setSessionTimeoutDuration(2, TimeUnit.SECONDS));
        final int[] hostEnds = {0};
        manager.setSessionEndListener(() -> hostEnds[0]++);
        open("login", 1);
        post(1f);
        advance(1999);
        assertEquals(0, reports.size());
        advance(1);
        assertEquals(-1, lastReport().getInt("trigger"));
        assertEquals(1, sessionEnds);
        assertEquals(1, hostEnds[0]);
        assertTrue(manager.isReleased);
    }

    /**
     * Release marks the manager released at once while the event manager keeps running. Teardown
     * happens after 1000 ms, and calls made after that deliver no report.
     */
    @Test
    public void releaseTearsDownASecondLaterAndDropsLaterCalls() throws Exception {
        start(new BrirodexConfig.Builder());
        open("login", 1);
        manager.release();
        settle();
        assertTrue(manager.isReleased);
        assertTrue(manager.eventManager.hasStarted());
        advance(1000);
        assertNull(manager.eventManager);
        assertNull(manager.handler);
        manager.newCircularContext("late", 1);
        manager.endContext(0);
        manager.onEvent(new FloatUnEvent(EventType.ON_LIGHT, 1f));
        settle();
        assertEquals(0, reports.size());
    }

    /**
     * The regular report applies epsilon 5, so 2 is dropped. The test report, under the key with
     * "_test" added, keeps every event plus an extra entry before the touch.
     */
    @Test
    public void extraTestModeDeliversAnUnfilteredTestReportWithBoostEvents() throws Exception {
        start(new BrirodexConfig.Builder().setExtraTestMode(true).setEpsilon(EventType.ON_LIGHT, 5f));
        open("login", 1);
        post(1f);
        post(2f);
        manager.onEvent(new TouchUnEvent(EventType.ON_PRESS_DOWN, 1f, 1f, 1f, 1f, 0f, 0));
        settle();
        end(0);
        assertEquals(2, reports.size());
        JSONObject regular = reports.get(0);
        JSONObject test = reports.get(1);
        assertEquals("key", regular.getString("apiKey"));
        assertEquals("key_test", test.getString("apiKey"));
        assertEquals(Arrays.asList("10 1", "0 1 1 1 1 0 0"), events(regular));
        assertEquals(Arrays.asList("10 1", "10 2", "3 0", "0 1 1 1 1 0 0"), events(test));
    }

    /**
     * With showDebug on, the manager's debug line reaches the listener alongside the init line.
     */
    @Test
    public void logLinesReachTheLogListener() {
        final List<String> lines = new ArrayList<>();
        Logger.setOnLoggerListener((priority, tag, message, tr) -> lines.add(message));
        start(new BrirodexConfig.Builder().showDebug(true));
        assertTrue(lines.contains("Brirodex-initialised"));
        assertTrue(lines.contains("BrirodexManager -> handleMessage() : ON_INIT"));
    }

    /**
     * Without showDebug the init line is the only one passed on.
     */
    @Test
    public void debugLinesStayOutUnlessShowDebug() {
        final List<String> lines = new ArrayList<>();
        Logger.setOnLoggerListener((priority, tag, message, tr) -> lines.add(message));
        start(new BrirodexConfig.Builder());
        assertEquals(Arrays.asList("Brirodex-initialised"), lines);
    }

    /**
     * The detection fields are compared with the running JVM's own core count and os.arch
     * property.
     */
    @Test
    public void everyReportCarriesTheDeviceMetadataWithDetection() throws Exception {
        start(new BrirodexConfig.Builder());
        open("login", 1);
        end(0);
        JSONObject metaData = lastReport().getJSONObject("metaData");
        assertEquals(35, metaData.getInt("sdkInt"));
        JSONObject detection = metaData.getJSONObject("detection");
        assertFalse(detection.getBoolean("isVirtualBox"));
        assertEquals(Runtime.getRuntime().availableProcessors(), detection.getInt("numCores"));
        assertEquals(System.getProperty("os.arch"), detection.getString("jreBitness"));
    }
}
