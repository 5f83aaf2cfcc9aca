/*
 * Stand-in for WebRTC (org.webrtc), which is not served: only the members the video call calls.
 * Two peers in one process connect through the offer/answer/candidate exchange; no media is
 * captured, sent or rendered (a camera and a renderer are not rebuilt).
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
