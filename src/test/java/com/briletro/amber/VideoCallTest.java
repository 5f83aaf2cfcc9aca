/*
 * Plays a call between the call screen and a second peer connection (OtherDevice) that the test
 * drives by hand through the backend's "signal" endpoint with join, poll and send actions. The
 * device must join before the screen opens, so the screen is the second to join and sends the
 * offer. connect alternates device polls with looper settles until ICE reports connected. Hang-up
 * is then checked from each side, and muting is checked before any connection exists.
 */
package com.briletro.amber;

import static com.briletro.amber.Screens.post;
import static com.briletro.amber.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.briletro.eupathylib.videoconf.VideoConferenceActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import backend.Backend;
import util.SessionManager;

/**
 * A call of an appointment between the call screen and the other party's device, which the test
 * plays through the backend's signalling with the WebRTC stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    /** The other party's device: it joins first, so the call screen makes the offer. */
    static class OtherDevice implements PeerConnection.Observer, SdpObserver {
        final int appointment;
        final String username;
        final PeerConnection peer;
        /**
         * Holds the first stream of each track the device receives; connect expects two.
         */
        final List<MediaStream> received = new ArrayList<>();

        OtherDevice(int appointment, String username) {
            this.appointment = appointment;
            this.username = username;
            PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            peer = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), this);
            // Audio and video tracks are added before any offer arrives, so the answer the device
            // creates includes both.
            peer.addTrack(factory.createAudioTrack("a", factory.createAudioSource(new MediaConstraints())));
            peer.addTrack(factory.createVideoTrack("v", factory.createVideoSource(false)));
        }

        private String send(String fields) {
            // Every message carries the appointment and the sender; fields must be comma-separated
            // JSON members without braces, since they are pasted into the object.
            return post("signal", "{\"appointment_id\":" + appointment + ",\"username\":\"" + username + "\"," + fields + "}");
        }

        void join() {
            // The join answer must report one peer, which holds only when the device is the first
            // to join the appointment.
            assertTrue(send("\"action\":\"join\"").contains("\"peers\":1"));
        }

        /** Reads its messages and answers them as the real device's call screen would. */
        void poll() throws Exception {
            JSONArray messages = new JSONObject(send("\"action\":\"poll\"")).getJSONObject("result").getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (message.getString("type").equals("offer")) {
                    // The offer becomes the remote description before createAnswer; the answer
                    // itself is sent from onCreateSuccess.
                    peer.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.OFFER, message.getString("sdp")));
                    peer.createAnswer(this, new MediaConstraints());
                } else if (message.getString("type").equals("candidate")) {
                    // id, label and candidate hold the sdpMid, line index and candidate text, the
                    // same names onIceCandidate sends.
                    peer.addIceCandidate(new IceCandidate(message.getString("id"), message.getInt("label"), message.getString("candidate")));
                }
            }
        }

        void hangUp() {
            // The bye goes out before the connection is closed, so the call screen is told the
            // call ended.
            send("\"action\":\"send\",\"type\":\"bye\",\"reason\":\"hang up\"");
            peer.close();
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            peer.setLocalDescription(this, sdp);
            // The type is sent in its canonical form, such as "answer", which is how the poll loop
            // above tells messages apart.
            send("\"action\":\"send\",\"type\":\"" + sdp.type.canonicalForm() + "\",\"sdp\":\"" + sdp.description + "\"");
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            send("\"action\":\"send\",\"type\":\"candidate\",\"id\":\"" + candidate.sdpMid + "\",\"label\":" + candidate.sdpMLineIndex
                    + ",\"candidate\":\"" + candidate.sdp + "\"");
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            // Only the first stream of each track is kept.
            received.add(streams[0]);
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }

    private static int book(String counsellor, String client) {
        Screens.signIn(client, "secret12");
        String booked = post("appointments", "{\"action\":\"bookAppointment\",\"therapist_username\":\"" + counsellor
                + "\",\"schedule\":\"2030-02-03\",\"slot\":20}");
        // The greedy leading pattern takes the last "id" number in the answer, so
        // {"result":{"id":7}} gives 7; with no match the whole answer is returned and parseInt
        // throws.
        return Integer.parseInt(booked.replaceAll(".*\"id\":(\\d+).*", "$1"));
    }

    private static Activity callScreen(int appointment, String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoConferenceActivity.class)
                .putExtra("appointmentId", appointment).putExtra("from", from);
        return Robolectric.buildActivity(VideoConferenceActivity.class, intent).setup().get();
    }

    /** The screen joins second and calls; both sides exchange until connected. */
    private static Activity connect(int appointment, String from, OtherDevice device) throws Exception {
        device.join();
        Activity screen = callScreen(appointment, from);
        // Up to 40 rounds, each a poll followed by about half a second of looper time, so the
        // device answers whatever the screen has sent since the last round.
        for (int i = 0; i < 40 && device.peer.iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED; i++) {
            device.poll();
            Screens.settle();
        }
        waitFor(() -> "Call Starts".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PeerConnection.IceConnectionState.CONNECTED, device.peer.iceConnectionState());
        // Two streams mean both the screen's audio and video tracks reached the device.
        assertEquals(2, device.received.size());
        return screen;
    }

    @Test
    public void theClientJoinsTheCallAndBothConnectThenHangUp() throws Exception {
        String counsellor = Screens.newUser("fay", "platinum");
        String client = Screens.newUser("gil", "free");
        int appointment = book(counsellor, client);
        // The screen plays the client, so the device plays the counsellor.
        Activity screen = connect(appointment, "client", new OtherDevice(appointment, counsellor));

        screen.findViewById(R.id.hangup_button).performClick();
        assertTrue(screen.isFinishing());
        // Polls as the counsellor until the screen's bye shows up in the signalling.
        waitFor(() -> {
            String messages = post("signal", "{\"appointment_id\":" + appointment + ",\"username\":\"" + counsellor + "\",\"action\":\"poll\"}");
            return messages.contains("\"type\":\"bye\"");
        });
    }

    @Test
    public void theCounsellorsSideRecordsTheCallWhenItEnds() throws Exception {
        String counsellor = Screens.newUser("hal", "platinum");
        String client = Screens.newUser("ida", "free");
        int appointment = book(counsellor, client);
        Screens.signIn(counsellor, "secret12");
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        // These session flags, along with the counsellor signing in last, put the screen on the
        // therapist side, with the client as the caller.
        session.putBoolean("isTherapist", true);
        session.putString("Caller", client);
        OtherDevice clientDevice = new OtherDevice(appointment, client);
        Activity screen = connect(appointment, "therapist", clientDevice);

        clientDevice.hangUp();
        // The screen finishes only after it handles the bye from the client's device.
        waitFor(screen::isFinishing);
        waitFor(() -> Screens.backend().calls.stream().anyMatch(c -> c.therapist.equals(counsellor) && c.caller.equals(client)));
        Backend.CallRecord record = Screens.backend().calls.stream().filter(c -> c.therapist.equals(counsellor)).findFirst().get();
        // Both times are fixed-width "yyyy-MM-dd HH:mm:ss" strings, so string order matches time
        // order: "2030-02-03 10:00:05" sorts after "2030-02-03 10:00:00".
        assertTrue(record.start.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") && record.end.compareTo(record.start) >= 0);
    }

    @Test
    public void muteBeforeTheCallConnectsSaysSo() {
        String counsellor = Screens.newUser("jon", "platinum");
        String client = Screens.newUser("kim", "free");
        // No other device joins, so the call never connects.
        Activity screen = callScreen(book(counsellor, client), "client");
        screen.findViewById(R.id.mute_button).performClick();
        Screens.settle();
        assertEquals(screen.getString(R.string.call_not_connected), ShadowToast.getTextOfLatestToast());
    }
}
