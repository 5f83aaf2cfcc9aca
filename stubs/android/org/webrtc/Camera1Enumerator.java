/*
 * Stand-in for WebRTC (org.webrtc), which is not served: only the members the video call calls.
 * Two peers in one process connect through the offer/answer/candidate exchange; no media is
 * captured, sent or rendered (a camera and a renderer are not rebuilt).
 */
package org.webrtc;

/** There is no camera here: it lists no device. */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[0];
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return false;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler handler) {
        return null;
    }
}
