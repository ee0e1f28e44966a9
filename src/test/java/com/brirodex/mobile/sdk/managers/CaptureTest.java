/*
 * Drives the SDK under Robolectric with fake accelerometer and light sensors and a battery
 * broadcast, then checks the events in the last report. Each test starts the manager from a config
 * builder, opens a context and feeds it touches, readings or events. It calls settle after each
 * step, ends the context and compares events(lastReport()) as space-separated value strings that
 * begin with the event type id. The tests also check when the SDK's SensorManager is a listener:
 * while a context is open, but not after it ends, on stop, after release, or on a resume past the
 * track duration.
 */
package com.brirodex.mobile.sdk.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.view.MotionEvent;

import com.brirodex.mobile.sdk.events.FloatUnEvent;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.model.SensorType;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 4, 6 and 10: touches and device sensors captured into the open context, and stop/resume.
 */
public class CaptureTest extends SdkTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor light;

    /**
     * Runs before each test and therefore before start, so both sensors exist when the SDK looks
     * them up.
     */
    @Before
    public void addSensors() {
        sensors = shadowOf((android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors.addSensor(accelerometer);
        sensors.addSensor(light);
    }

    private BrirodexConfig.Builder withSensors() {
        return new BrirodexConfig.Builder().acceptableSensors(new SensorType[]{
                SensorType.TYPE_ACCELEROMETER, SensorType.TYPE_LIGHT, SensorType.TYPE_BATTERY});
    }

    private void read(Sensor sensor, float... values) {
        // The shadow delivers the reading only to listeners registered for this sensor; with none,
        // nothing reaches the SDK.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
        settle();
    }

    private void battery(int level) {
        // Sent as a broadcast, so only the receiver registered for TYPE_BATTERY picks it up.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        settle();
    }

    /**
     * Builds one pointer per x value, with ids 0, 1 and so on, each at y 5 with pressure and size
     * 1. ACTION_DOWN at x 10 is therefore recorded as 0 10 5 1 1 0 0, with the pointer's number
     * last.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 5f;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void touchesBecomeEventsAndARepeatedMoveIsNotPosted() throws Exception {
        start(new BrirodexConfig.Builder());
        manager.newCircularContext("login", 1);
        settle();
        // Pointer index 1 is shifted into the action bits, so these actions address the second
        // pointer.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        manager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10f));
        manager.dispatchTouchEvent(touch(secondDown, 10f, 50f));
        // A move yields events only for pointers whose position changed. Here pointer 0 moves from
        // 10 to 12 while pointer 1 stays at 50, giving one event. The identical next move gives
        // none, and the move to 55 gives one for pointer 1 alone.
        manager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 12f, 50f));
        manager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 12f, 50f));
        manager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 12f, 55f));
        // Pointer-up and up each yield one event, for the acting pointer only, in dispatch order.
        manager.dispatchTouchEvent(touch(secondUp, 12f, 55f));
        manager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12f));
        settle();
        manager.endContext(0);
        settle();
        assertEquals(Arrays.asList(
                "0 10 5 1 1 0 0",
                "0 50 5 1 1 0 1",
                "2 12 5 1 1 0 0",
                "2 55 5 1 1 0 1",
                "1 55 5 1 1 0 1",
                "1 12 5 1 1 0 0"), events(lastReport()));
    }

    @Test
    public void acceptableSensorsAreCapturedWhileTheContextIsOpen() throws Exception {
        start(withSensors());
        SensorManager sdkSensors = manager.sensorManager;
        // No listener exists before a context opens, even though the sensors are acceptable.
        assertFalse(sensors.hasListener(sdkSensors));
        manager.newCircularContext("login", 1);
        settle();
        assertTrue(sensors.hasListener(sdkSensors, accelerometer));
        read(accelerometer, 1f, 2f, 3f);
        read(light, 40f);
        battery(80);
        // Only light's listener is removed, so the later 60 reading is not recorded.
        manager.handleSensors(false, SensorType.TYPE_LIGHT);
        settle();
        assertFalse(sensors.hasListener(sdkSensors, light));
        read(light, 60f);
        manager.endContext(0);
        settle();
        // 6, 10 and 4 are the ids of ON_ACCELEROMETER, ON_LIGHT and ON_BATTERY_CHANGE.
        assertEquals(Arrays.asList("6 1 2 3", "10 40", "4 80"), events(lastReport()));
        // Ending the context unregisters every sensor, so the reading and the battery level sent
        // next land in no report.
        assertFalse(sensors.hasListener(sdkSensors));
        read(accelerometer, 4f, 5f, 6f);
        battery(70);
        manager.newCircularContext("pay", 1);
        settle();
        manager.endContext(0);
        settle();
        assertEquals(Arrays.asList(), events(lastReport()));
    }

    @Test
    public void releaseUnregistersTheSensors() {
        start(withSensors());
        manager.newCircularContext("login", 1);
        settle();
        SensorManager sdkSensors = manager.sensorManager;
        manager.release();
        settle();
        advance(1000);
        // The listener is gone even after time is advanced following release.
        assertFalse(sensors.hasListener(sdkSensors));
    }

    @Test
    public void stopDropsEventsAndReadingsUntilResume() throws Exception {
        start(withSensors());
        manager.newCircularContext("login", 1);
        settle();
        manager.onStop();
        settle();
        // onStop unregisters the sensors while the context stays open.
        assertFalse(sensors.hasListener(manager.sensorManager));
        // Posted while stopped, this event is dropped rather than held, so only the 2f pressure
        // appears.
        manager.onEvent(new FloatUnEvent(EventType.ON_PRESSURE, 1f));
        settle();
        manager.onResume();
        settle();
        // This reading is recorded, showing resume registers the sensors again.
        read(accelerometer, 1f, 1f, 1f);
        manager.onEvent(new FloatUnEvent(EventType.ON_PRESSURE, 2f));
        manager.endContext(0);
        settle();
        assertEquals(Arrays.asList("6 1 1 1", "11 2"), events(lastReport()));
    }

    @Test
    public void resumeIsIgnoredOnceTheTrackDurationHasPassed() throws Exception {
        // Contexts named login are tracked for 50 ms.
        start(withSensors().contextTrackDuration("login", 50, TimeUnit.MILLISECONDS));
        manager.newCircularContext("login", 1);
        settle();
        manager.onStop();
        settle();
        // The duration is measured on the wall clock, which Robolectric leaves running.
        Thread.sleep(60);
        // The resume comes 60 ms after the context opened, past its 50 ms, so nothing is
        // registered again and the next event is dropped, leaving an empty report.
        manager.onResume();
        settle();
        assertFalse(sensors.hasListener(manager.sensorManager));
        manager.onEvent(new FloatUnEvent(EventType.ON_PRESSURE, 2f));
        manager.endContext(0);
        settle();
        assertEquals(Arrays.asList(), events(lastReport()));
    }
}
