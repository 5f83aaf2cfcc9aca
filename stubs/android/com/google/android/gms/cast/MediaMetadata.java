/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework 18.1.0): tried under Robolectric,
 * its CastContext.getSharedInstance fails with "DynamiteModule$LoadingException: No acceptable
 * module found", since the cast module comes from Google Play services, which this host lacks.
 * Only the members the player dialog calls; no cast device is ever found, so no cast session
 * becomes available.
 */
package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final int mediaType;
    private final Map<String, String> values = new HashMap<>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }
}
