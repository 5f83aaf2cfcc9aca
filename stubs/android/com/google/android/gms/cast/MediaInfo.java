/*
 * Stand-in for the Google Cast SDK (play-services-cast-framework 18.1.0): tried under Robolectric,
 * its CastContext.getSharedInstance fails with "DynamiteModule$LoadingException: No acceptable
 * module found", since the cast module comes from Google Play services, which this host lacks.
 * Only the members the player dialog calls; no cast device is ever found, so no cast session
 * becomes available.
 */
package com.google.android.gms.cast;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
