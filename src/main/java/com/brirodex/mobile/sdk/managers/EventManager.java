/*
 * Runs one background HandlerThread that receives commands as Messages and hands them, in arrival
 * order, to a FlowDealer. The FlowDealer holds a regular flow and, in extra test mode, a second
 * test flow. Caller-side methods wrap a Command ordinal in msg.what, with the payload in obj, arg1
 * and arg2, and Handler.handleMessage decodes them on the worker thread. start() must run before
 * anything is posted, and INIT_REPORT must be handled before context, metadata, correlation or
 * event commands, because that is where the FlowDealer is built. release() empties the queue,
 * disposes the handler's state and stops the thread, so a later start() begins fresh.
 */
package com.brirodex.mobile.sdk.managers;

import android.annotation.SuppressLint;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.brirodex.mobile.sdk.contexts.BrirodexContext;
import com.brirodex.mobile.sdk.engine.FlowDealer;
import com.brirodex.mobile.sdk.engine.features.BeforeEpsilon;
import com.brirodex.mobile.sdk.engine.features.BeforeSampleRate;
import com.brirodex.mobile.sdk.engine.features.FilterEpsilon;
import com.brirodex.mobile.sdk.engine.features.FilterSampleRate;
import com.brirodex.mobile.sdk.engine.features.Flow;
import com.brirodex.mobile.sdk.engine.features.LogicAddEvent;
import com.brirodex.mobile.sdk.engine.features.LogicBoostMode;
import com.brirodex.mobile.sdk.engine.features.LogicUpdateCache;
import com.brirodex.mobile.sdk.engine.features.SessionEventCounter;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;
import com.brirodex.mobile.sdk.utils.MetaDataUtils;

/**
 * {@link EventManager}
 * It controls the HandlerThread and the events Flow
 * - Creates the flows
 *
 */
public class EventManager {

    /**
     * Ordinals are what travels between the post methods and handleMessage. A what outside 0 to 6
     * is rejected on arrival.
     */
    public enum Command {
        INIT_REPORT,
        CONTEXT_NEW,
        CONTEXT_END,
        EVENT_ADD,
        CORRELATION_ID,
        METADATA_ADD,
        SESSION_END}


    protected final Logger LOG = new Logger(getClass());
    /**
     * Guards start, release and hasStarted, which create and clear thread and handler as a pair.
     */
    protected final Object lock = new Object();
    protected final ReportManager reportManager;
    protected final ReportManager reportManagerTest;
    protected final BrirodexConfig config;
    protected final OnSessionEnd onSessionEndListener;

    protected final String apiKey;
    protected final String apiKeyTest;

    protected final String sessionId;

    protected HandlerThread thread;
    protected EventManager.Handler handler;

    protected BrirodexContext unContext;
    protected SessionEventCounter sessionEventCounter;
    /**
     * A copy of the counter's value, refreshed after each added event when a capacity is set.
     * EVENT_ADD compares it with the capacity, and dispose resets it to 0.
     */
    protected long sessionEventsCount = 0;

    /**
     * Read only when a flow is created, so it must be set before INIT_REPORT is handled to affect
     * that session's flows.
     */
    public boolean isReplayMode;

    public EventManager(
            String apiKey,
            String sessionId,
            ReportManager reportManager,
            ReportManager reportManagerTest,
            BrirodexConfig config,
            OnSessionEnd onSessionEndListener) {

        this.reportManager = reportManager;
        this.reportManagerTest = reportManagerTest;
        this.apiKey = apiKey;
        this.config = config;
        this.sessionId = sessionId;
        this.onSessionEndListener = onSessionEndListener;

        // The test key exists only in extra test mode. That is also the only case in which
        // createTestFlow runs, so no flow is built here with the null key.
        if (config.getExtraTestMode())
            this.apiKeyTest = apiKey + "_test";
        else
            this.apiKeyTest = null;
    }

    public BrirodexContext getUnContext() {
        return unContext;
    }

    public void postCorrelationId(String correlationId){
        // Before start(), after release(), or with a null argument, the value is dropped without
        // notice.
        if (handler != null && correlationId != null) {
            Message msg = new Message();
            msg.what = EventManager.Command.CORRELATION_ID.ordinal();
            msg.obj = correlationId;
            handler.sendMessage(msg);
        }
    }

    public void postMetaData(UnMetaData metaData){
        if (handler != null && metaData != null) {
            Message msg = new Message();
            msg.what = Command.METADATA_ADD.ordinal();
            msg.obj = metaData;
            handler.sendMessage(msg);
        }
    }

    public void postEvent(UnEvent event){
        // Touches post from the app's thread, so the handler is read once in case release()
        // clears it meanwhile.
        final Handler handler = this.handler;
        if (handler != null && event != null) {
            Message msg = new Message();
            msg.what = Command.EVENT_ADD.ordinal();
            msg.obj = event;
            handler.sendMessage(msg);
        }
    }

    public void newContext(BrirodexContext unContext) {
        newContext(unContext,0);
    }

    /**
     * Requires start() first; unlike the post methods, the handler is not null-checked here. arg1
     * is always 3 and arg2 carries the reason.
     */
    public void newContext(BrirodexContext unContext, int reason) {
        Message msg = new Message();
        msg.what = Command.CONTEXT_NEW.ordinal();
        msg.obj = unContext;
        msg.arg1 = 3;
        msg.arg2 = reason;
        handler.sendMessage(msg);
    }

    public void endContext(){
        // Reason 0 and tag 3, the same tag newContext always uses.
        endContext(0,3);
    }

    /**
     * The tag goes in arg1 and the reason in arg2, the same layout newContext uses, so
     * handleMessage reads both commands alike.
     */
    public void endContext(int reason, int tag){
        Message msg = new Message();
        msg.what = Command.CONTEXT_END.ordinal();
        msg.arg1 = tag;
        msg.arg2 = reason;
        handler.sendMessage(msg);
    }

    public boolean hasStarted() {
        synchronized (lock){
            return handler != null && thread != null;
        }
    }

    public long getEventCount(){
        return sessionEventsCount;
    }

    /**
     * Start the EventManager thread and handler.
     */
    public void start() {
        synchronized (lock){
            if( config.isShowDebug()) LOG.d("start","Starting");

            // A second start() while running does nothing, so there is only ever one worker
            // thread.
            if( handler == null && thread == null ) {

                thread = new HandlerThread("EventManagerThread", config.getThreadPriority());
                // Logs anything that escapes the looper; handleMessage already catches exceptions
                // thrown by commands.
                thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
                    public void uncaughtException(Thread t, Throwable e) {
                        LOG.e("start","Thread = "+t.getName(), e);
                    }
                });
                // The thread must be running before getLooper(), which waits for the looper to be
                // prepared and returns null for a thread that isn't alive.
                thread.start();
                handler = new Handler(thread.getLooper(),config);
            }
        }
    }


    public void release() {

        synchronized (lock){

            boolean isShowDebug = config != null && config.isShowDebug();

            // These two static releases run on every call, even if start() never ran.
            MetaDataUtils.release();
            Logger.release();

            if ( handler != null && thread != null ) {
                // Pending messages are removed first, so nothing queued runs against the state
                // that dispose clears.
                handler.removeCallbacksAndMessages(null);
                handler.dispose();
                // Nulling both fields makes hasStarted() return false and makes the post methods
                // stop queuing.
                thread.quit();
                handler = null;
                thread = null;
                if(isShowDebug) LOG.d("release","done");
            }
        }
    }


    public void sessionEnd(){
        Message msg = new Message();
        msg.what = Command.SESSION_END.ordinal();
        // Like newContext, this needs start() first because the handler is used unchecked.
        handler.sendMessage(msg);
    }

    public void createInitReport() {
        Message msg = new Message();
        msg.what = Command.INIT_REPORT.ordinal();
        // The session id rides in obj, but the flows get EventManager's own sessionId through
        // createFlow.
        msg.obj = sessionId;
        handler.sendMessage(msg);
    }

    private Flow createRegularFlow(){

        Flow flow = createFlow("regular",apiKey,false,reportManager);

        // Kept in the outer field so EVENT_ADD can read the running count back after each event.
        sessionEventCounter = flow.createSessionEventCounter("SessionEventCounter");

        FilterEpsilon filterEpsilon = flow.createEpsilonFeature("Epsilon");
        FilterSampleRate filterSampleRate = flow.createSampleRateFeature("Enforcer");

        LogicBoostMode boostMode =
                flow.createBoostModeLogic("BoostMode", false);
        LogicUpdateCache updateCache =
                flow.createUpdateCacheLogic("UpdateCache");
        LogicAddEvent input = flow.createAddEventLogic("Input");

        BeforeEpsilon beforeEpsilon = flow.createBeforeEpsilon("beforeEpsilon");
        BeforeSampleRate beforeSampleRate = flow.createBeforeSampleRate("beforeSampleRate");

        // The integer keys 1, 2, 5 and 6 are passed unchanged to the Flow and to the features that
        // take their own keyed features, such as filterSampleRate and boostMode.
        flow.addFeature(1,filterSampleRate,boostMode,filterEpsilon);
        flow.addFeature(2,filterSampleRate,boostMode,filterEpsilon);
        filterSampleRate.addFeature(5,filterEpsilon);
        flow.addFeature(5,
                boostMode,
                beforeEpsilon,
                filterEpsilon,
                beforeSampleRate,
                filterSampleRate,
                updateCache,
                input);

        // Both boost mode and the cache updater are linked to the same two filters.
        boostMode.addBoostModeListeners(filterEpsilon,filterSampleRate);
        boostMode.addFeature(5,input);

        filterSampleRate.addFeature(6,filterEpsilon,input);
        updateCache.addUpdateCacheLogic(filterEpsilon,filterSampleRate);

        // The counter is hooked in only when a capacity is set, the same condition under which
        // EVENT_ADD reads it. Otherwise sessionEventsCount stays 0.
        if (config.getSessionMaxCapacity()>0)
            input.addFeature(5,sessionEventCounter);

        return flow;
    }

    /**
     * A smaller flow with only boost mode (created with true) and add-event logic. It reports
     * through reportManagerTest under apiKeyTest.
     */
    private Flow createTestFlow() {

        Flow flow = createFlow("test",apiKeyTest,true,reportManagerTest);

        LogicBoostMode boostMode =
                flow.createBoostModeLogic("BoostMode-Test", true);
        LogicAddEvent input = flow.createAddEventLogic("Input-Test");

        flow.addFeature(1,boostMode);
        flow.addFeature(2,boostMode);
        flow.addFeature(5,
                boostMode,
                input);
        boostMode.addFeature(5,input);

        return flow;
    }

    /**
     * Protected so a subclass can return its own Flow. isReplayMode is captured at this moment.
     */
    protected Flow createFlow(String name, String apiKey, boolean isTestFlow, ReportManager reportManager) {
        return new Flow(name, apiKey, sessionId, reportManager, config, isTestFlow,isReplayMode);
    }

    /**
     * Non-static so it can reach EventManager's fields (unContext, the counters, handler) and its
     * flow builders.
     */
    @SuppressLint("HandlerLeak")
    protected class Handler extends android.os.Handler{

        protected String sessionId;
        /**
         * Null until the first INIT_REPORT. Any earlier context, metadata, correlation or event
         * command throws on it and ends in the catch below, which only logs.
         */
        protected FlowDealer flowDealer;
        protected BrirodexConfig config;

        public Handler(Looper looper, BrirodexConfig config){
            super(looper);
            this.config = config;
        }

        @Override
        public synchronized void handleMessage(Message msg) {

            try {
                // A what with no matching Command, such as 7 or -1, throws here and is logged by
                // the catch below.
                if(msg.what < 0 || msg.what >= Command.values().length)
                    throw new RuntimeException("EventManager -> handleMessage() : '"+msg.what+"' Command doesn't exists!");

                EventManager.Command command = EventManager.Command.values()[msg.what];

                switch (command) {
                    case CONTEXT_NEW: {

                        // Overwritten by every new context; CONTEXT_END uses it only as an open or
                        // closed flag.
                        unContext = (BrirodexContext) msg.obj;
                        int tag = msg.arg1;
                        int reason = msg.arg2;
                        logContextCommand(command, tag, reason);
                        flowDealer.newContext(command, unContext, tag, reason);
                    }
                    break;
                    case CONTEXT_END: {

                        int tag = msg.arg1;
                        int reason = msg.arg2;
                        logContextCommand(command, tag, reason);

                        // A second end with no new context in between is logged and dropped.
                        if (unContext == null) {
                            LOG.w("handleMessage", "Ignored due to BrirodexContext already Ended!");
                            return;
                        }
                        // Ends use wall-clock time, while events use
                        // SystemClock.elapsedRealtime(), the time since boot.
                        long timestamp = System.currentTimeMillis();
                        flowDealer.endContext(command, timestamp, tag, reason);
                        // Cleared only after endContext returns. If that call throws, the context
                        // stays open and a later end runs again.
                        unContext = null;
                    }
                    break;
                    case CORRELATION_ID: {

                        String correlationId = (String) msg.obj;

                        if( correlationId == null ) {
                            LOG.e("handleMessage","correlationId is null!");
                            break;
                        }

                        if (config.isShowDebug()) LOG.d("handleMessage",command + " = " + correlationId );

                        flowDealer.setCorrelationID(correlationId);
                    }
                    break;
                    case METADATA_ADD: {

                        UnMetaData metaData = (UnMetaData) msg.obj;

                        if( metaData == null ) {
                            LOG.e("handleMessage","MetaData is null!");
                            break;
                        }

                        if (config.isShowDebug()) LOG.d("handleMessage",command + " = " + metaData );

                        flowDealer.addMetaData(metaData);
                    }
                    break;
                    case EVENT_ADD: {
                        // Checked before the null test. With a capacity of 500 and a count of 500,
                        // every further event is dropped until dispose resets the count.
                        if (config.getSessionMaxCapacity() > 0 && sessionEventsCount >= config.getSessionMaxCapacity())
                            break;

                        UnEvent data = (UnEvent) msg.obj;

                        if( data == null ) {
                            LOG.e("handleMessage","Event is null!");
                            break;
                        }

                        flowDealer.addEvent(data,SystemClock.elapsedRealtime());

                        if (config.getSessionMaxCapacity()>0)
                            sessionEventsCount = sessionEventCounter.getEventCounter();
                    }
                    break;
                    case SESSION_END:
                        logCommand(command);
                        flowDealer.onSessionEnd();
                        // handler here is EventManager's field. Commands queued behind SESSION_END
                        // are dropped before the listener is told.
                        handler.removeCallbacksAndMessages(null);
                        onSessionEndListener.onEnd();
                        break;
                    case INIT_REPORT:
                        logCommand(command);
                        sessionId = (String) msg.obj;
                        // A repeated INIT_REPORT disposes the old FlowDealer and its flows before
                        // new ones are built, so flows never pile up.
                        if (flowDealer != null) flowDealer.dispose();
                        flowDealer = new FlowDealer();
                        flowDealer.add(createRegularFlow());
                        // The regular flow is always added first; the test flow is added second,
                        // and only in extra test mode.
                        if (config.getExtraTestMode()) flowDealer.add(createTestFlow());
                        break;
                }

            }catch (Exception e){
                LOG.e("handleMessage",e);
            }
        }

        /**
         * Called from release() under lock. It clears outer state too, so a later start() begins
         * with no context or counter. Synchronized with handleMessage, so it waits for a running
         * message to finish.
         */
        protected synchronized void dispose() {
            if(flowDealer != null) flowDealer.dispose();
            flowDealer = null;
            sessionEventCounter = null;
            sessionEventsCount = 0;
            sessionId = null;
            unContext = null;
            // Only this Handler's config is cleared; EventManager keeps its own. release() drops
            // this Handler right after, and start() makes a new one.
            config = null;
        }

        private void logCommand(EventManager.Command command){
            if( config.isShowDebug()) LOG.d("handleMessage", String.valueOf(command));
        }

        private void logContextCommand(EventManager.Command command, int tag, int reason){
            if(!config.isShowDebug()) return;
            // The reason is printed before the tag, the reverse of their order in the message.
            LOG.d("handleMessage", command
                    + ", " + reason
                    + ", " + tag
            );
        }
    }
}
