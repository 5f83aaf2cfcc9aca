/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics).
 * The real library sends events to Google's servers through Google Play services, neither of
 * which exists here; this one only writes each event to the log, so the app's calls run.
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
