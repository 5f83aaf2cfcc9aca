/*
 * Stand-in for WebRTC (org.webrtc), which is not served: only the members the video call calls.
 * Two peers in one process connect through the offer/answer/candidate exchange; no media is
 * captured, sent or rendered (a camera and a renderer are not rebuilt).
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
