/*
 * Stand-in for WebRTC (org.webrtc), which is not served: only the members the video call calls.
 * Two peers in one process connect through the offer/answer/candidate exchange; no media is
 * captured, sent or rendered (a camera and a renderer are not rebuilt).
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A peer. Its descriptions name it; once it has the other peer's description and one of the
 * other's candidates, and has set its own description, it is connected and is handed the other
 * peer's tracks.
 */
public class PeerConnection {
    public enum TcpCandidatePolicy { DISABLED }
    public enum BundlePolicy { MAXBUNDLE }
    public enum RtcpMuxPolicy { REQUIRE }
    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum KeyType { ECDSA }
    public enum IceConnectionState { NEW, CONNECTED, CLOSED }

    public static class IceServer {
        public static Builder builder(String uri) {
            // The URI, username and password are all dropped here, while WebRTC's builder keeps
            // them for the ICE server.
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public SdpSemantics sdpSemantics;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onTrack(RtpTransceiver transceiver);
    }

    private static final Map<String, PeerConnection> peers = new ConcurrentHashMap<>();

    private final String id = UUID.randomUUID().toString();
    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private SessionDescription localDescription;
    private String remoteId;
    private boolean remoteCandidate;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
        peers.put(id, this);
    }

    public IceConnectionState iceConnectionState() {
        return state;
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        localTracks.add(track);
        return new RtpSender(track);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The observer is called at once on the caller's thread, while WebRTC reports the created
        // offer later on its signalling thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, "v=0 o=" + id));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteId == null) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, "v=0 o=" + id));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        // a candidate is gathered a little later, on another thread, as WebRTC's signalling thread does
        Thread gathering = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + id + " 1 udp 2122260223 127.0.0.1 9 typ host"));
        });
        gathering.setDaemon(true);
        gathering.start();
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Here the description only has to name a live peer in this process, while WebRTC parses
        // it as SDP.
        String[] parts = sdp.description.split("o=");
        if (parts.length < 2 || !peers.containsKey(parts[1].trim())) {
            sdpObserver.onSetFailure("unknown peer");
            return;
        }
        remoteId = parts[1].trim();
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Only a candidate carrying the remote peer's id is accepted, a check WebRTC does not
        // make.
        if (remoteId != null && candidate.sdp.startsWith("candidate:" + remoteId + " ")) {
            remoteCandidate = true;
            connectIfReady();
            return true;
        }
        return false;
    }

    private synchronized void connectIfReady() {
        PeerConnection remote = remoteId == null ? null : peers.get(remoteId);
        if (state != IceConnectionState.NEW || remote == null || !remoteCandidate || localDescription == null) {
            return;
        }
        state = IceConnectionState.CONNECTED;
        MediaStream stream = new MediaStream();
        for (MediaStreamTrack track : remote.localTracks) {
            if (track instanceof AudioTrack) {
                stream.addTrack((AudioTrack) track);
            } else if (track instanceof VideoTrack) {
                stream.addTrack((VideoTrack) track);
            }
            RtpReceiver receiver = new RtpReceiver(track);
            observer.onTrack(new RtpTransceiver(new RtpSender(null), receiver));
            observer.onAddTrack(receiver, new MediaStream[] {stream});
        }
    }

    public void close() {
        state = IceConnectionState.CLOSED;
        peers.remove(id);
    }
}
