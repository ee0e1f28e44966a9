/*
 * Runs one tracking session's work on a dedicated HandlerThread. Each public method checks
 * shouldDrop and posts a Message, and the inner Handler applies the messages one at a time, in
 * order, on that thread. init builds the thread and posts ON_INIT, which creates the sensor and
 * event managers. A context must begin through ON_CIRCULAR_CONTEXT before events, correlation ids
 * or metadata are accepted. A session ends when it reaches its event cap or its timeout; release
 * then flags the manager, empties the queue and, one second later, releases the managers, clears
 * the fields and quits the thread.
 */
package com.brirodex.mobile.sdk.managers;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.brirodex.mobile.sdk.contexts.CircularContext;
import com.brirodex.mobile.sdk.contexts.BrirodexContext;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.model.SensorType;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;
import com.brirodex.mobile.sdk.utils.MetaDataUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BrirodexManager {
    /**
     * Codes for Message.what. ON_POST_RELEASE and ON_SESSION_END_TIMER are tested before the
     * release and capacity checks; the switch in handleMessage handles every other code.
     */
    public final int ON_INIT = 1;
    public final int ON_SESSION_END_LISTENER = 2;
    public final int ON_EVENT = 3;
    public final int ON_CORRELATION_ID = 4;
    public final int ON_KEY_VALUE = 5;
    public final int ON_CIRCULAR_CONTEXT = 6;
    public final int ON_END_CONTEXT = 7;
    public final int ON_HANDLE_SENSORS = 8;
    public final int ON_RELEASE = 9;
    public final int ON_POST_RELEASE = 10;
    public final int ON_RESUME = 11;
    public final int ON_STOP = 12;
    public final int ON_RELEASE_TIMER = 13;
    public final int ON_SESSION_END_TIMER = 14;

    protected final Logger LOG = new Logger(getClass());
    /**
     * Guards only init, so two concurrent init calls cannot both build a thread.
     */
    protected final Object lock = new Object();

    /**
     * Set at the end of init, and nothing here clears it. Together with isReleased, this keeps
     * shouldDrop true after a release, and a later init call returns at once.
     */
    protected boolean wasInit;
    protected boolean isReleased;
    /**
     * Set by either the capacity check or the timeout, so the context end and sessionEnd calls run
     * at most once per session.
     */
    protected boolean isSessionEnded;

    protected OnNetworkReportListener onNetworkReportListener;
    /**
     * Host callback set through setSessionEndListener. onSessionEndListener is the internal
     * wrapper built in ON_INIT and handed to EventManager; it calls release and then this host
     * callback.
     */
    protected OnSessionEnd onSessionEndListenerHost;
    protected OnSessionEnd onSessionEndListener;
    /**
     * Wall-clock millis when the first context started. It stays 0 until then, and
     * checkSessionMaxCap does nothing while it is 0.
     */
    protected long startTimestamp;

    protected Context context;
    protected EventManager eventManager;
    protected SensorManager sensorManager;
    protected MultiTouchManager touchManager = new MultiTouchManager();
    protected android.hardware.SensorManager androidSensorManager;

    protected BrirodexConfig config;
    protected HandlerThread thread;
    protected Handler handler;
    protected String apiKey;

    /**
     * Set in init and cleared to null in ON_POST_RELEASE.
     */
    public String sessionId;

    public void init(
            OnNetworkReportListener onNetworkReportListener,
            Context context,
            String apiKey,
            String sessionId,
            BrirodexConfig brirodexConfig) {
        // Only the first call has any effect, because wasInit is tested under the lock.
        synchronized (lock) {
            if (wasInit) return;

            if (touchManager != null) {
                touchManager.release();
            }

            this.onNetworkReportListener = onNetworkReportListener;
            this.apiKey = apiKey;
            this.config = brirodexConfig;

            this.context = context;

            // The previous thread and handler are kept so that they are stopped only after the
            // replacements are running.
            final HandlerThread handlerThreadOld = this.thread;
            final Handler handlerOld = this.handler;
            thread = new HandlerThread("BrirodexManagerThread", brirodexConfig.getThreadPriority());
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    LOG.e("start", "Thread = " + t.getName(), e);
                }
            });
            thread.start();
            // HandlerThread.getLooper waits until the started thread has prepared its looper, so
            // the new handler is bound to a live looper.
            this.handler = createHandler(thread.getLooper());

            if (handlerOld != null) {
                handlerOld.removeCallbacksAndMessages(null);
            }
            if (handlerThreadOld != null) {
                handlerThreadOld.quit();
            }

            if (brirodexConfig.isShowDebug()) {
                LOG.d("start", "Starting");
            }

            // A null sessionId gets a fresh random UUID. A given id is used as passed.
            this.sessionId = sessionId == null ? UUID.randomUUID().toString() : sessionId;

            // wasInit is set before ON_INIT is posted. From this point shouldDrop lets calls
            // through, and their messages queue behind ON_INIT.
            this.wasInit = true;
            this.handler.sendEmptyMessage(ON_INIT);
        }
    }

    /**
     * Overridable factory for the handler that processes every message of this manager.
     */
    protected Handler createHandler(Looper looper) {
        return new Handler(looper);
    }

    /**
     * Asynchronous: the handler thread does the actual release when it reaches ON_RELEASE.
     */
    public void release() {
        if (shouldDrop()) return;

        handler.sendEmptyMessage(ON_RELEASE);
    }

    public void setSessionEndListener(OnSessionEnd onSessionEndListener) {
        if (shouldDrop()) return;

        Message message = new Message();
        message.what = ON_SESSION_END_LISTENER;
        message.obj = onSessionEndListener;
        handler.sendMessage(message);
    }

    /**
     * Turns specific sensor types on or off through ON_HANDLE_SENSORS. Inside the Handler, the
     * one-argument handleSensors uses the configured acceptable sensors instead.
     */
    public void handleSensors(boolean enable, SensorType... sensorTypes) {
        if (shouldDrop()) return;

        Message message = new Message();
        message.what = ON_HANDLE_SENSORS;
        message.obj = sensorTypes;
        message.arg1 = enable ? 1 : 0;
        handler.sendMessage(message);
    }

    public void newCircularContext(String contextName, int reason) {
        if (shouldDrop()) return;

        Message message = new Message();
        message.what = ON_CIRCULAR_CONTEXT;
        message.obj = contextName;
        message.arg1 = reason;
        handler.sendMessage(message);
    }

    public void endContext(int reason) {
        if (shouldDrop()) return;

        Message message = new Message();
        message.what = ON_END_CONTEXT;
        message.arg1 = reason;
        handler.sendMessage(message);
    }

    /**
     * Unlike the other methods, this runs on the calling thread. It passes the current
     * eventManager, which ON_INIT fills in on the handler thread.
     */
    public void dispatchTouchEvent(MotionEvent ev) {
        if (shouldDrop()) return;

        touchManager.dispatchTouchEvent(eventManager, ev);
    }

    /**
     * Post a single event.
     *
     * @param event Constructed event
     */
    public void onEvent(UnEvent event) {
        if (shouldDrop()) return;

        Message message = new Message();
        message.what = ON_EVENT;
        message.obj = event;
        handler.sendMessage(message);
    }

    /**
     * Sets correlation id
     *
     * @param id Id
     */
    public void setCorrelationId(String id) {
        if (shouldDrop()) return;

        Message message = new Message();
        message.what = ON_CORRELATION_ID;
        message.obj = id;
        handler.sendMessage(message);
    }

    /**
     * Posts meta data.
     *
     * @param unMetaData Meta data
     */
    public void setKeyValue(UnMetaData unMetaData) {
        if (shouldDrop()) return;

        Message message = new Message();
        message.what = ON_KEY_VALUE;
        message.obj = unMetaData;
        handler.sendMessage(message);
    }

    /**
     * Resume listeners.
     */
    public void onResume() {
        if (shouldDrop()) return;

        handler.sendEmptyMessage(ON_RESUME);
    }

    /**
     * Stops all listeners.
     */
    public void onStop() {
        if (shouldDrop()) return;

        handler.sendEmptyMessage(ON_STOP);
    }

    /**
     * Read on the caller's thread without the lock. Calls are ignored before init and after
     * ON_RELEASE sets isReleased.
     */
    protected boolean shouldDrop() {
        return !wasInit || isReleased;
    }

    /**
     * All of its state is touched only on the handler thread. init makes a new instance, so its
     * per-context counts start empty.
     */
    protected class Handler extends android.os.Handler {
        /**
         * Remaining number of contexts allowed per context name. A name with no entry has not
         * started yet.
         */
        protected Map<String, Integer> contextTrackAmount = new HashMap<>();
        /**
         * While true, ON_EVENT messages are discarded. ON_STOP and ON_RELEASE_TIMER set it, and a
         * new or resumed context clears it.
         */
        protected boolean dropEvents;

        protected Handler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // wasInit is never cleared, so this only filters messages handled before init
                // completes.
                if (!wasInit) return;

                // After ON_POST_RELEASE, config is null, so the null check keeps a late message
                // from throwing here.
                final boolean showDebugLogs = null != config &&
                        config.isShowDebug();

                // Tested before checkReleased, because ON_RELEASE has already set isReleased.
                // Otherwise checkReleased would discard this message and the teardown would never
                // run.
                if (msg.what == ON_POST_RELEASE) {
                    if (showDebugLogs) {
                        LOG.d("handleMessage", "ON_POST_RELEASE");
                    }
                    handler.removeCallbacksAndMessages(null);
                    if (null != eventManager) {
                        eventManager.release();
                    }
                    if (null != sensorManager) {
                        sensorManager.release();
                    }
                    if (null != touchManager) {
                        touchManager.release();
                    }
                    sessionId = null;
                    context = null;
                    eventManager = null;
                    sensorManager = null;
                    touchManager = null;
                    androidSensorManager = null;
                    config = null;
                    onSessionEndListener = null;
                    onSessionEndListenerHost = null;
                    handler = null;
                    // quit ends the looper once this message returns, and the thread then stops.
                    thread.quit();
                    thread = null;
                    return;
                }

                // Handled before the release and capacity checks, so a timeout still ends the
                // session. The queue is cleared first, so the ON_RELEASE that the session end
                // posts back is kept.
                if (msg.what == ON_SESSION_END_TIMER) {
                    if (showDebugLogs) {
                        LOG.d("handleMessage", "ON_SESSION_END_TIMER");
                    }
                    removeCallbacksAndMessages(null);
                    onSessionTimeout();
                    return;
                }

                // checkSessionMaxCap returns true only on the message that reaches the cap. It
                // discards all pending messages before it ends the session, and that message is
                // discarded too. After that, isSessionEnded makes it return false.
                if (checkReleased()) {
                    removeCallbacksAndMessages(null);
                    return;
                }
                if (checkSessionMaxCap()) {
                    return;
                }

                switch (msg.what) {
                    case ON_STOP:
                        if (showDebugLogs) {
                            LOG.d("handleMessage", "ON_STOP");
                        }
                        // Queued events that were posted before the stop are dropped, not
                        // reported.
                        removeMessages(ON_EVENT);
                        dropEvents = true;
                        // Inside Handler, this call resolves to Handler.handleSensors(boolean),
                        // which unregisters the configured acceptable sensors.
                        handleSensors(false);
                        break;
                    // Posted when a context's track duration elapses. It stops events and sensors
                    // but leaves the context open.
                    case ON_RELEASE_TIMER:
                        if (showDebugLogs) {
                            LOG.d("handleMessage", "ON_RELEASE_TIMER");
                        }
                        dropEvents = true;
                        handleSensors(false);
                        break;
                    case ON_RESUME:
                        if (showDebugLogs) {
                            LOG.d("handleMessage", "ON_RESUME");
                        }
                        // Resumes only if the last context is still inside its track duration. For
                        // example, with a duration of 30000 ms and a context started 40000 ms ago,
                        // the method returns and events and sensors stay off. A duration of 0 or
                        // less means no limit.
                        final BrirodexContext lastContext = eventManager.getUnContext();
                        // This return leaves handleMessage altogether, so nothing is resumed.
                        if (null == lastContext) return;

                        final long trackTime = config.getContextTrackDuration(lastContext.contextName);
                        if (trackTime > 0 && System.currentTimeMillis() - lastContext.timestamp > trackTime)
                            return;

                        dropEvents = false;
                        handleSensors(true);
                        break;
                    case ON_RELEASE:
                        if (showDebugLogs) {
                            LOG.d("handleMessage", "ON_RELEASE");
                        }
                        // From now on, shouldDrop rejects new calls and checkReleased discards
                        // anything that is still queued.
                        isReleased = true;
                        handler.removeCallbacksAndMessages(null);
                        // Posted after the queue is cleared, so it survives. Teardown runs about
                        // one second later, on this same thread.
                        sendEmptyMessageDelayed(ON_POST_RELEASE, 1000);
                        break;
                    case ON_HANDLE_SENSORS:
                        if (showDebugLogs) {
                            LOG.d("handleMessage", "ON_HANDLE_SENSORS");
                        }
                        // msg.obj holds the varargs array from the public handleSensors. arg1 0
                        // means disable, and any other value means enable.
                        final SensorType[] types = (SensorType[]) msg.obj;
                        if (msg.arg1 == 0) {
                            sensorManager.unregisterSensor(types);
                        } else {
                            sensorManager.registerSensor(context, types);
                        }
                        break;
                    case ON_END_CONTEXT:
                        if (showDebugLogs) {
                            LOG.d("handleMessage", "ON_END_CONTEXT");
                        }
                        // A pending release timer is cancelled so that it cannot fire after the
                        // context has ended.
                        removeMessages(ON_RELEASE_TIMER);
                        // endContext is called only on a started EventManager. The sensors are
                        // turned off in either case.
                        if (eventManager.hasStarted()) {
                            eventManager.endContext(msg.arg1, 3);
                        }
                        handleSensors(false);
                        break;
                    case ON_CIRCULAR_CONTEXT:
                        if (showDebugLogs) {
                            LOG.d("handleMessage", "ON_CIRCULAR_CONTEXT");
                        }
                        if (null == config) {
                            if (showDebugLogs) {
                                LOG.w("handleMessage", "ON_CIRCULAR_CONTEXT - config is null.");
                            }
                            break;
                        }
                        // A new context cancels the previous context's release timer before it may
                        // set its own.
                        removeMessages(ON_RELEASE_TIMER);
                        final String contextName = (String) msg.obj;
                        final int reason = msg.arg1;
                        // A config value of -1 means unlimited. Otherwise the stored remaining
                        // count wins once it exists. With a config of 2: the first call stores 1,
                        // the second stores 0, and the third finds 0 and ends the context instead
                        // of starting one.
                        int trackAmount = config.getContextTrackAmount(contextName);
                        if (trackAmount != -1) {
                            final int curr = getContextTrackAmount(contextName);
                            if (curr != -1) {
                                trackAmount = curr;
                            }
                            if (trackAmount == 0) {
                                // Handler declares no endContext, so this is
                                // BrirodexManager.endContext. It posts ON_END_CONTEXT, so the
                                // context ends later, not here.
                                endContext(reason);
                                break;
                            }
                            contextTrackAmount.put(contextName, --trackAmount);
                        }
                        // Each context gets a random id and both a wall-clock and a boot-relative
                        // timestamp.
                        final CircularContext.Builder builder = new CircularContext.Builder(config)
                                .setContextId(UUID.randomUUID().toString())
                                .setTimestamp(System.currentTimeMillis())
                                .setBootTimestamp(SystemClock.elapsedRealtime())
                                .setContextName(contextName);
                        // handleContext also records startTimestamp on the first context, which
                        // turns on the capacity check.
                        handleContext(builder.build(), reason);
                        dropEvents = false;
                        handleSensors(true);

                        final long contextTime = config.getContextTrackDuration(contextName);
                        // A track duration of 0 or less schedules no timer. Otherwise,
                        // ON_RELEASE_TIMER stops events and sensors once the duration elapses.
                        if (contextTime > 0) {
                            sendEmptyMessageDelayed(ON_RELEASE_TIMER, contextTime);
                        }
                        break;
                    case ON_SESSION_END_LISTENER:
                        if (showDebugLogs) {
                            LOG.d("handleMessage", "ON_SESSION_END_LISTENER");
                        }
                        // Replaces any earlier host listener. Only the latest one is called at
                        // session end.
                        onSessionEndListenerHost = (OnSessionEnd) msg.obj;
                        break;
                    case ON_INIT:
                        if (showDebugLogs) {
                            LOG.d("handleMessage", "ON_INIT");
                        }
                        sensorManager = new SensorManager(BrirodexManager.this);
                        // A null service throws here. The catch at the bottom logs it, and the
                        // rest of ON_INIT, including creating eventManager, is skipped.
                        androidSensorManager = ((android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
                        if (null == androidSensorManager) {
                            throw new RuntimeException("init() -> cannot get SensorManager from context!");
                        }
                        // Handler declares no release, so onEnd calls BrirodexManager.release,
                        // which posts ON_RELEASE. The host listener is read first, so the callback
                        // goes to the listener that was set at that moment.
                        onSessionEndListener = new OnSessionEnd() {
                            @Override
                            public void onEnd() {
                                final OnSessionEnd hostListener = onSessionEndListenerHost;
                                release();
                                if (null != hostListener)
                                    hostListener.onEnd();
                            }
                        };
                        // A second ReportManager is created only when extra test mode is on;
                        // otherwise null is passed.
                        eventManager = new EventManager(
                                apiKey,
                                sessionId,
                                new ReportManager(
                                        onNetworkReportListener,
                                        config
                                ),
                                config.getExtraTestMode() ? new ReportManager(
                                        onNetworkReportListener,
                                        config
                                ) : null,
                                config,
                                onSessionEndListener
                        );

                        MetaDataUtils.init(
                                context,
                                androidSensorManager,
                                config
                        );

                        // Starting, the init report and sensor setup happen only for an
                        // EventManager that has not started yet.
                        if (!eventManager.hasStarted()) {
                            eventManager.start();
                            eventManager.createInitReport();

                            sensorManager.init(
                                    context,
                                    androidSensorManager,
                                    config
                            );
                        }

                        // A value of 0 or less schedules no session timeout.
                        final long sessionMaxTimeout = config.getSessionTimeoutDurationMillis();
                        if (sessionMaxTimeout > 0) {
                            sendEmptyMessageDelayed(ON_SESSION_END_TIMER, sessionMaxTimeout);
                        }
                        LOG.i(null, "Brirodex-initialised");
                        break;
                    case ON_EVENT:
                        // No debug log here. Events are dropped until a context has started, and
                        // while dropEvents is set.
                        if (checkError() || dropEvents)
                            break;
                        final UnEvent unEvent = (UnEvent) msg.obj;
                        if (unEvent == null) break;
                        eventManager.postEvent(unEvent);
                        break;
                    case ON_CORRELATION_ID:
                        if (showDebugLogs) {
                            LOG.d("handleMessage", "ON_CORRELATION_ID");
                        }
                        if (checkError()) break;

                        final String correlationId = (String) msg.obj;
                        if (correlationId == null || correlationId.isEmpty()) {
                            break;
                        }

                        // Ids are cut to at most 65 characters
                        final String newCorrelationId;
                        // For example, a 70-character id keeps only its first 65 characters.
                        if (correlationId.length() > 65) {
                            newCorrelationId = correlationId.substring(0, 65);
                        } else {
                            newCorrelationId = correlationId;
                        }

                        eventManager.postCorrelationId(newCorrelationId);
                        break;
                    case ON_KEY_VALUE:
                        if (showDebugLogs) {
                            LOG.d("handleMessage", "ON_KEY_VALUE");
                        }
                        if (checkError()) break;

                        final UnMetaData unMetaData = (UnMetaData) msg.obj;
                        // Both key and value must be non-null and non-empty; otherwise the
                        // metadata is silently ignored.
                        if (unMetaData == null ||
                                unMetaData.getKey() == null ||
                                unMetaData.getValue() == null ||
                                unMetaData.getKey().isEmpty() ||
                                unMetaData.getValue().isEmpty()) {
                            break;
                        }

                        eventManager.postMetaData(unMetaData);
                        break;
                }
            }
            catch (Exception e) {
                LOG.e("handleMessage", e);
            }
        }

        /**
         * Acts on config.getAcceptableSensors. A null or empty list makes this a no-op, so
         * contexts work without any sensors.
         */
        protected void handleSensors(boolean enable) {
            final SensorType[] sensors = config.getAcceptableSensors();
            if (sensors == null || sensors.length == 0)
                return;

            if (enable) {
                sensorManager.registerSensor(context, sensors);
            } else {
                sensorManager.unregisterSensor(sensors);
            }
        }

        protected void handleContext(BrirodexContext brirodexContext, int reason) {
            if (brirodexContext == null) {
                return;
            }

            eventManager.newContext(brirodexContext, reason);

            // Only the first context sets it. Later contexts keep the original start time.
            if (startTimestamp == 0) {
                startTimestamp = System.currentTimeMillis();
            }
        }

        /**
         * Returns true, and logs a warning in debug mode, while no context has started
         * EventManager. Callers then skip the message.
         */
        protected boolean checkError() {
            if (!eventManager.hasStarted()) {
                if (null != config &&
                        config.isShowDebug()) {
                    LOG.w("checkError", "Call Brirodex.newContext(...) before capturing events!");
                }
                return true;
            }
            return false;
        }

        protected boolean checkReleased() {
            // Class member
            return isReleased;
        }

        /**
         * Ends the session once the event count reaches a positive cap. For example, with a cap of
         * 500, the check passes at counts up to 499 and fires at 500. It does nothing after the
         * session has ended, before the first context, or when there is no EventManager.
         */
        protected boolean checkSessionMaxCap() {
            if (isSessionEnded) return false;
            if (startTimestamp <= 0) return false;
            final long sessionMaxEvents = config.getSessionMaxCapacity();
            if (sessionMaxEvents <= 0) return false;
            if (null == eventManager) return false;
            if (eventManager.getEventCount() < sessionMaxEvents) return false;

            removeCallbacksAndMessages(null);
            if (eventManager.hasStarted()) {
                eventManager.endContext(0, -1);
                eventManager.sessionEnd();
            }

            isSessionEnded = true;
            return true;
        }

        /**
         * Same session end as the capacity path but without the count check. The isSessionEnded
         * guard makes a second trigger do nothing.
         */
        protected void onSessionTimeout() {
            if (isSessionEnded) return;

            if (null != eventManager &&
                    eventManager.hasStarted()) {
                eventManager.endContext(0, -1);
                eventManager.sessionEnd();
            }

            isSessionEnded = true;
        }

        /**
         * -1 marks a context name that has not started yet, which ON_CIRCULAR_CONTEXT reads as
         * "use the configured amount".
         */
        protected int getContextTrackAmount(String contextName) {
            if (contextTrackAmount.containsKey(contextName)) {
                return contextTrackAmount.get(contextName);
            }
            return -1;
        }
    }
}
