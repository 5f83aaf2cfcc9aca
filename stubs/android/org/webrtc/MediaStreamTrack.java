/*
 * Stand-in for WebRTC (org.webrtc), which is not served: only the members the video call calls.
 * Two peers in one process connect through the offer/answer/candidate exchange; no media is
 * captured, sent or rendered (a camera and a renderer are not rebuilt).
 */
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
