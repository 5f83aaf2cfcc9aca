/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which the package
 * registries reachable here do not serve; the real library also sends its events to Google's
 * servers through Google Play services. This one only writes each event to the log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
