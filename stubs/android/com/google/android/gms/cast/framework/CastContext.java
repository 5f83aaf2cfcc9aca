/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework 18.1.0): tried under Robolectric,
 * its CastContext.getSharedInstance fails with "DynamiteModule$LoadingException: No acceptable
 * module found", since the cast module comes from Google Play services, which this host lacks.
 * Only the members the player dialog calls; no cast device is ever found, so no cast session
 * becomes available.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext instance;
    private final Context context;

    private CastContext(Context context) {
        this.context = context;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CastContext(context.getApplicationContext());
        }
        return instance;
    }

    /** The application context the cast player is built on. */
    public Context getContext() {
        return context;
    }
}
