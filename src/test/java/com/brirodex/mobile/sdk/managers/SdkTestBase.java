package com.brirodex.mobile.sdk.managers;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.brirodex.mobile.sdk.storage.BrirodexConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the app: a listener that keeps what it is handed, and a manager whose loopers are run
 * on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected final List<JSONObject> reports = new ArrayList<>();
    protected final List<Integer> reasons = new ArrayList<>();
    protected int sessionEnds;
    protected final BrirodexManager manager = new BrirodexManager();

    protected final OnNetworkReportListener listener = new OnNetworkReportListener() {
        @Override
        public void onReport(String report, int reason) {
            try {
                reports.add(new JSONObject(report));
                reasons.add(reason);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onSessionEnd() {
            sessionEnds++;
        }
    };

    protected void start(BrirodexConfig.Builder builder) {
        manager.init(listener, RuntimeEnvironment.getApplication(), "key", "session", builder.build());
        settle();
    }

    /**
     * Runs every message due on the manager's, the event manager's and the main looper, a few
     * rounds over, since each hands work on to the others.
     */
    protected void settle() {
        for (int i = 0; i < 4; i++) {
            idle(manager.thread);
            if (manager.eventManager != null) idle(manager.eventManager.thread);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void idle(HandlerThread thread) {
        if (thread == null || !thread.isAlive()) return;
        try {
            shadowOf(thread.getLooper()).idle();
        } catch (IllegalStateException quitting) {
            // The looper was quit by release while this ran.
        }
    }

    protected void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        settle();
    }

    protected JSONObject lastReport() {
        return reports.get(reports.size() - 1);
    }

    /**
     * The events of a report, each as the list of its values from index 2 on, after the type id,
     * which is given first, and the timestamp.
     */
    protected static List<String> events(JSONObject report) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray events = report.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONArray values = events.getJSONArray(i);
            StringBuilder sb = new StringBuilder().append(values.get(0));
            for (int j = 2; j < values.length(); j++) sb.append(' ').append(values.get(j));
            out.add(sb.toString());
        }
        return out;
    }
}
