/*
 * Logs peer-connection events (a new ICE candidate, an added track and a transceiver) under one
 * tag, as a base the call can subclass to override the events it acts on.
 */
package com.briletro.eupathylib.videoconf;

import android.util.Log;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

/** A peer-connection observer that logs each event; the call overrides what it acts on. */
public class PeerConnectionAdapter implements PeerConnection.Observer {
    /**
     * One tag for every event, so all of the connection's log lines can be filtered together.
     */
    private static final String TAG = "PeerConnection";

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        Log.d(TAG, "candidate " + candidate.sdp);
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        Log.d(TAG, "track added");
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
        Log.d(TAG, "transceiver");
    }
}
