/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework 18.1.0): tried under Robolectric,
 * its CastContext.getSharedInstance fails with "DynamiteModule$LoadingException: No acceptable
 * module found", since the cast module comes from Google Play services, which this host lacks.
 * Only the members the player dialog calls; no cast device is ever found, so no cast session
 * becomes available.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    /** Lets the button look for remote-playback routes, which cast devices offer. */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build());
    }
}
