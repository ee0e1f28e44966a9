/*
 * Keeps one process-wide JSON description of the device in a static field, built by the first init
 * and dropped by release. For each report, generate reparses the field's text into a fresh copy,
 * so changes to one report's metadata reach neither the shared object nor other reports, and it
 * adds the config's initial key/values. All three methods are synchronized on the class.
 */
package com.brirodex.mobile.sdk.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.os.Build;
import android.util.DisplayMetrics;

import com.brirodex.mobile.sdk.storage.BrirodexConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device metadata every report carries: the device's facts, its sensors and the
 * {@link Detection} probes, collected once by init and copied into each report by generate.
 */
public class MetaDataUtils {

    private static final Logger LOG = new Logger(MetaDataUtils.class);
    private static JSONObject deviceMetaData;

    public static synchronized void init(Context context, android.hardware.SensorManager sensorManager,
                                         BrirodexConfig config) {
        // Later calls keep the first result, even with another context or config, until release
        // clears it.
        if (deviceMetaData != null) return;
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            JSONArray sensors = new JSONArray();
            // Lists every sensor the device reports, not only those the SDK registers.
            for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
                sensors.put(new JSONObject()
                        .put("type", sensor.getType())
                        .put("name", sensor.getName())
                        .put("vendor", sensor.getVendor()));
            }
            Detection detection = new Detection();
            // The Detection's fields are copied as they stand into a nested detection object.
            JSONObject detectionJson = new JSONObject()
                    .put("durationMillis", detection.durationMillis)
                    .put("isVirtualBox", detection.isVirtualBox)
                    .put("ElfMachine", detection.ElfMachine)
                    .put("memu", detection.memu)
                    .put("jreBitness", detection.jreBitness)
                    .put("totalMemory", detection.totalMemory)
                    .put("CPUVendor", detection.CPUVendor)
                    .put("numCores", detection.numCores);
            // Assigned only after every put succeeds, so a failure leaves the field null.
            deviceMetaData = new JSONObject()
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("brand", Build.BRAND)
                    .put("model", Build.MODEL)
                    .put("device", Build.DEVICE)
                    .put("hardware", Build.HARDWARE)
                    .put("sdkInt", Build.VERSION.SDK_INT)
                    .put("release", Build.VERSION.RELEASE)
                    .put("screenWidth", metrics.widthPixels)
                    .put("screenHeight", metrics.heightPixels)
                    .put("densityDpi", metrics.densityDpi)
                    .put("sensors", sensors)
                    .put("detection", detectionJson);
            if (config.isShowDebug()) LOG.d("init", deviceMetaData.toString());
        } catch (JSONException e) {
            // After a failure, the next init tries again, and in the meantime generate returns
            // only the key/values.
            LOG.e("init", e);
        }
    }

    /**
     * A copy of the device metadata for one report, with the config's initial key/values.
     */
    public static synchronized JSONObject generate(BrirodexConfig config) {
        JSONObject metaData = new JSONObject();
        try {
            // Reparsing the text gives a copy that shares no objects with the stored metadata.
            if (deviceMetaData != null) metaData = new JSONObject(deviceMetaData.toString());
            JSONObject keyValues = new JSONObject();
            // Index 0 of each pair is the key and index 1 the value; a later duplicate key
            // replaces an earlier one.
            for (String[] keyValue : config.getInitKeyValues()) keyValues.put(keyValue[0], keyValue[1]);
            // keyValues is added even when no device metadata exists, unless a put fails.
            metaData.put("keyValues", keyValues);
        } catch (JSONException e) {
            LOG.e("generate", e);
        }
        return metaData;
    }

    public static synchronized void release() {
        // The next init builds the metadata again.
        deviceMetaData = null;
    }
}
