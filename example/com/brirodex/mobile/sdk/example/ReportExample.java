package com.brirodex.mobile.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.view.MotionEvent;

import com.brirodex.mobile.sdk.events.FloatUnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.managers.BrirodexManager;
import com.brirodex.mobile.sdk.managers.OnNetworkReportListener;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.model.SensorType;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's part, played under Robolectric, which stands in for the device: it records one
 * context and prints the report the SDK hands back. Run with {@code mvn -q test -Pexample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device has an accelerometer.
        ShadowSensorManager device = shadowOf((android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        device.addSensor(accelerometer);

        BrirodexConfig config = new BrirodexConfig.Builder()
                .setEpsilon(EventType.ON_LIGHT, 1f)
                .setSampleRate(EventType.ON_MOVE, 20)
                .acceptableSensors(new SensorType[]{SensorType.TYPE_ACCELEROMETER})
                .build();

        final CountDownLatch delivered = new CountDownLatch(1);
        BrirodexManager brirodex = new BrirodexManager();
        brirodex.init(new OnNetworkReportListener() {
            @Override
            public void onReport(String report, int reason) {
                System.out.println("report (reason " + reason + "): " + report);
                delivered.countDown();
            }

            @Override
            public void onSessionEnd() {
                System.out.println("session ended");
            }
        }, app, "example-key", null, config);

        brirodex.newCircularContext("login", 1);
        waitForTheSdk();
        brirodex.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 200f, 0));
        brirodex.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 110f, 205f, 0));
        brirodex.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 110f, 205f, 0));
        device.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0.1f, 9.8f, 0.2f}).build(), accelerometer);
        brirodex.onEvent(new FloatUnEvent(EventType.ON_LIGHT, 320f));
        brirodex.setCorrelationId("order-42");
        brirodex.setKeyValue(new UnMetaData("screen", "login"));
        waitForTheSdk();
        brirodex.endContext(2);

        delivered.await(10, TimeUnit.SECONDS);
        brirodex.release();
    }

    /**
     * The SDK works on its own threads; touches go straight to the event thread, so the context
     * is given a moment to open, and the queued calls to land, first.
     */
    private static void waitForTheSdk() throws InterruptedException {
        Thread.sleep(300);
    }
}
