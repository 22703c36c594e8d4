/*
 * Collects device and app identity from the Context and merges the caller's fields into one Gson
 * JsonObject, returned as text.
 */
package kr.velrovio.tools;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.Map;

public class BKURLTools {
    // The JSON object the web service reads from authinfo: device id, package, version and the form fields.
    public static String makeAuthInfo(Context context, Map<String, String> formData) {
        JsonObject json = new JsonObject();
        json.addProperty("device_id", BKTools.getAndroidID(context));
        json.addProperty("pkg", BKTools.getPkgname(context));
        // Stays "0.0" when the package lookup throws.
        String version = "0.0";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        json.addProperty("version", version);
        if (formData != null) {
            // Added after the fixed keys, so a form field named device_id, pkg or version replaces
            // that key; null values are sent as "".
            for (Map.Entry<String, String> entry : formData.entrySet())
                json.addProperty(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return json.toString();
    }
}
