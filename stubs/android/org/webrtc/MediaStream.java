/*
 * Stand-in for WebRTC (org.webrtc), which is not served: only the members the video call calls.
 * Two peers in one process connect through the offer/answer/candidate exchange; no media is
 * captured, sent or rendered (a camera and a renderer are not rebuilt).
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();

    public boolean addTrack(AudioTrack track) {
        return track != null && audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return track != null && videoTracks.add(track);
    }
}
