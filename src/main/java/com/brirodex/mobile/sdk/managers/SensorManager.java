/*
 * Turns device sensor readings and battery broadcasts into SDK events. init stores the context,
 * the Android sensor manager and the config, and it must come first. registerSensor then attaches
 * this object as listener for each requested type, or attaches the battery receiver, and records
 * it in registered. unregisterSensor and release undo that. Registration methods are synchronized
 * on this object; the reading callbacks are not.
 */
package com.brirodex.mobile.sdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.BatteryManager;

import com.brirodex.mobile.sdk.events.FloatUnEvent;
import com.brirodex.mobile.sdk.events.IntegerUnEvent;
import com.brirodex.mobile.sdk.events.Position3DUnEvent;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.model.SensorType;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;

import java.util.EnumMap;
import java.util.Map;

/**
 * Registers the device's sensors and the battery broadcast, and posts each reading to the
 * BrirodexManager as an event, so the manager's stop and drop rules apply to it.
 */
public class SensorManager implements SensorEventListener {

    protected final Logger LOG = new Logger(getClass());
    protected final BrirodexManager brirodexManager;
    /**
     * The registered types, each with its Android sensor (null for the battery).
     */
    protected final Map<SensorType, Sensor> registered = new EnumMap<>(SensorType.class);

    protected Context context;
    protected android.hardware.SensorManager androidSensorManager;
    protected BrirodexConfig config;

    protected final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the broadcast lacks the level extra, -1 is posted as the level.
            post(new IntegerUnEvent(SensorType.TYPE_BATTERY.eventType,
                    intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)));
        }
    };

    public SensorManager(BrirodexManager brirodexManager) {
        this.brirodexManager = brirodexManager;
    }

    public void init(Context context, android.hardware.SensorManager androidSensorManager, BrirodexConfig config) {
        this.context = context;
        this.androidSensorManager = androidSensorManager;
        this.config = config;
    }

    public synchronized void registerSensor(Context context, SensorType... types) {
        // Before init, or after release, androidSensorManager is null and nothing is registered,
        // the battery included.
        if (types == null || androidSensorManager == null) return;
        this.context = context;
        for (SensorType type : types) {
            // Types already registered are skipped, so repeated calls never add a second listener
            // for the same type.
            if (registered.containsKey(type)) continue;
            if (type == SensorType.TYPE_BATTERY) {
                context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // A null sensor marks the battery, which is how unregisterSensor tells the
                // receiver apart from sensor listeners.
                registered.put(type, null);
                continue;
            }
            Sensor sensor = androidSensorManager.getDefaultSensor(type.androidType);
            // A type the device lacks is logged and left out of registered, so a later
            // unregisterSensor skips it.
            if (sensor == null) {
                LOG.w("registerSensor", type + " is not available on this device");
                continue;
            }
            // The config's sample rate for this type is passed as the sampling argument of
            // registerListener.
            androidSensorManager.registerListener(this, sensor, config.getSampleRate(type));
            registered.put(type, sensor);
        }
    }

    public synchronized void unregisterSensor(SensorType... types) {
        if (types == null) return;
        for (SensorType type : types) {
            if (!registered.containsKey(type)) continue;
            Sensor sensor = registered.remove(type);
            if (sensor == null) {
                // The battery is the only type stored with a null sensor, so a null here means the
                // broadcast receiver.
                context.unregisterReceiver(batteryReceiver);
            } else {
                androidSensorManager.unregisterListener(this, sensor);
            }
        }
    }

    public synchronized void release() {
        // Takes a copy of the keys first, because unregisterSensor removes entries from registered
        // while looping.
        unregisterSensor(registered.keySet().toArray(new SensorType[0]));
        // Clearing these makes registerSensor return at once until init is called again.
        context = null;
        androidSensorManager = null;
        config = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings whose Android type matches no SensorType are ignored.
        SensorType type = SensorType.valueOfAndroidType(event.sensor.getType());
        if (type == null) return;
        float[] values = event.values;
        // Proximity, light, pressure and temperature carry one float; the step detector's value is
        // cast to int. Every other type becomes a 3D event; for example, an accelerometer reading
        // 0.1, 9.8, 0.2 becomes Position3DUnEvent(ON_ACCELEROMETER, 0.1, 9.8, 0.2).
        switch (type) {
            case TYPE_PROXIMITY:
            case TYPE_LIGHT:
            case TYPE_PRESSURE:
            case TYPE_AMBIENT_TEMPERATURE:
                post(new FloatUnEvent(type.eventType, values[0]));
                break;
            case TYPE_STEP_DETECTOR:
                post(new IntegerUnEvent(type.eventType, (int) values[0]));
                break;
            default:
                post(new Position3DUnEvent(type.eventType, values[0], values[1], values[2]));
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Every reading and battery level passes through this one call to the manager.
     */
    protected void post(UnEvent event) {
        brirodexManager.onEvent(event);
    }
}
