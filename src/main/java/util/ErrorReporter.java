/*
 * Builds a JSON report of device type, app version, and place plus stack trace, and queues it as a
 * request whose replies and failures are both ignored.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import app.res.SecondaryStringIds;

/**
 * Posts an error report to the error-report URL; a failed report is dropped.
 */
public class ErrorReporter {

    public static void report(Context context, String place, String stackTrace, RequestQueue requestQueue) {
        // Without a context or a queue nothing can be sent, so the call returns without reporting.
        if (context == null || requestQueue == null) {
            return;
        }
        // Stays empty if the package lookup fails, and the report is still sent.
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore Error
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("deviceType", "android");
            obj.put("appVersion", appVersion);
            // Place and trace are joined by a tab into one field.
            obj.put("stackTrace", place + "\t" + stackTrace);
        } catch (JSONException e) {
            // Ignore Error
        }
        // Method 1 is Volley's POST.
        JsonObjectRequest req = new JsonObjectRequest(1, context.getString(SecondaryStringIds.errorReportUrl), obj,
                response -> { }, error -> { });
        // Sets a 60-second timeout, one retry and a backoff multiplier of 1.0.
        req.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        requestQueue.add(req);
    }

    /** Shortens a name to its first n characters. */
    public static String formatName(String name, int n) {
        // Appends three dots only when the name is cut; e.g. abcdefgh with n 4 becomes abcd...,
        // while a name of n or fewer characters comes back unchanged.
        return name.length() > n ? name.substring(0, n) + "..." : name;
    }
}
