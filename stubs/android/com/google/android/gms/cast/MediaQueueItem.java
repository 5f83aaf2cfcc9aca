/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework 18.1.0): tried under Robolectric,
 * its CastContext.getSharedInstance fails with "DynamiteModule$LoadingException: No acceptable
 * module found", since the cast module comes from Google Play services, which this host lacks.
 * Only the members the player dialog calls; no cast device is ever found, so no cast session
 * becomes available.
 */
package com.google.android.gms.cast;

public class MediaQueueItem {
    private final MediaInfo media;

    private MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public static class Builder {
        private final MediaInfo media;

        public Builder(MediaInfo media) {
            this.media = media;
        }

        public MediaQueueItem build() {
            return new MediaQueueItem(media);
        }
    }
}
