/*
 * Formats log lines as "Class -> method() : message" under one fixed tag and routes them either to
 * a process-wide listener or to Android's Log. Each instance holds only a class name. The listener
 * is static, so setOnLoggerListener and release affect every Logger at once. All the public v, d,
 * i, w and e overloads funnel into the private four-argument log, which builds the prefix and
 * picks the destination.
 */
package com.brirodex.mobile.sdk.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "UN-SDK";

    public interface OnLogger {
         void log(int priority, String tag, String message, Throwable tr);
    }

    /**
     * Shared by all instances; while it is non-null it receives every message in place of Log.
     */
    private static OnLogger listener;

    public static void setOnLoggerListener(OnLogger listener) {
        Logger.listener = listener;
    }

    private final String className;

    private static final String EMPTY = "";

    private static final String BRACKETS = "()";

    private static final String COLON = " : ";

    private static final String ARROW = " -> ";

    /**
     * getSimpleName drops the package, so the prefix shows only the bare class name.
     */
    public Logger(Class<?> clazz) {
        this.className = clazz.getSimpleName();
    }

    public Logger(String className) {
        this.className = className;
    }

    /**
     * Clears the shared listener, so later messages from every instance go to Log again.
     */
    public static void release() {
        listener = null;
    }

    public void v(String method, String msg) {
        log(Log.VERBOSE, method, msg);
    }

    public void v(String method, String msg, Throwable tr) {
        log(Log.VERBOSE, method, msg, tr);
    }

    /**
     * The throwable-only variants pass EMPTY, so the formatted line ends in " : " followed by
     * nothing.
     */
    public void v(String method, Throwable tr) {
        log(Log.VERBOSE, method, EMPTY, tr);
    }

    public void d(String method, String msg) {
        log(Log.DEBUG, method, msg);
    }

    public void d(String method, Throwable tr) {
        log(Log.DEBUG, method, EMPTY, tr);
    }

    public void d(String method, String msg, Throwable tr) {
        log(Log.DEBUG, method, msg, tr);
    }

    /**
     * Send an INFO log message.
     * @param msg The message you would like logged.
     */
    public void i(String method, String msg) {
        log(Log.INFO, method, msg);
    }

    public void i(String method, Throwable tr) {
        log(Log.INFO, method, EMPTY, tr);
    }

    public void i(String method, String msg, Throwable tr) {
        log(Log.INFO, method, msg, tr);
    }

    /**
     * Send a WARN log message.
     * @param msg The message you would like logged.
     */
    public void w(String method, String msg) {
        log(Log.WARN, method, msg);
    }

    public void w(String method, Throwable tr) {
        log(Log.WARN, method, EMPTY, tr);
    }

    public void w(String method, String msg, Throwable tr) {
        log(Log.WARN, method, msg, tr);
    }

    public void e(String method, String msg) {
        log(Log.ERROR, method, msg);
    }

    public void e(String method, Throwable tr) {
        log(Log.ERROR, method, EMPTY, tr);
    }

    public void e(String method, String msg, Throwable tr) {
        log(Log.ERROR, method, msg, tr);
    }

    /**
     * Passes a null throwable, which sends the message through the Log.println branch when no
     * listener is set.
     */
    private void log(int priority, String method, String msg) {
        log(priority, method, msg, null);
    }

    private void log(int priority, String method, String msg, Throwable tr) {
        // A null method skips the prefix and logs msg unchanged. Otherwise a logger for class Foo
        // calling d("run", "hi") produces "Foo -> run() : hi".
        if(method != null) {
            msg = new StringBuilder()
                    .append(className)
                    .append(ARROW)
                    .append(method)
                    .append(BRACKETS)
                    .append(COLON)
                    .append(msg)
                    .toString();
        }

        // Copied into a local so the null check and the call use the same reference, even if
        // release() clears the field in between.
        OnLogger listener = Logger.listener;
        if(listener != null) {
            listener.log(priority, TAG, msg, tr);
        } else {
            // Without a throwable, the message is printed here; with one, once by the switch below.
            if(tr == null) {
                Log.println(priority, TAG, msg);
                return;
            }

            // ASSERT or unknown priorities have no case; no Logger method logs at them.
            switch (priority) {
                case Log.ERROR:
                    Log.e(TAG, msg, tr);
                    break;
                case Log.WARN:
                    Log.w(TAG, msg, tr);
                    break;
                case Log.INFO:
                    Log.i(TAG, msg, tr);
                    break;
                case Log.DEBUG:
                    Log.d(TAG, msg, tr);
                    break;
                case Log.VERBOSE:
                    Log.v(TAG, msg, tr);
                    break;
            }
        }
    }
}
