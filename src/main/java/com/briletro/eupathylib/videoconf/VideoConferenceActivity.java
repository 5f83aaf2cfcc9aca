/*
 * Runs one two-way WebRTC audio and video call on a single Android screen. On creation it binds
 * the views, builds the EGL renderers, registers with the CallManager singleton, creates a peer
 * connection factory, and opens a camera capturer with local audio and video tracks. Signaling
 * goes through CallManager: the caller builds the connection and sends an offer once media is
 * ready, the callee builds it when an offer arrives and sends back an answer, and ICE candidates
 * travel both ways. CallManager's flags caller, inCall, peerCreated and peerCreating are shared
 * across the process and outlive this screen. For a therapist, start and end times are kept as GMT
 * strings and posted to a record-call endpoint after hang-up. Hanging up closes the connection,
 * releases the camera, resets the flags and finishes, and onDestroy frees the rest.
 */
package com.briletro.eupathylib.videoconf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.briletro.eupathylib.R;
import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import app.ui.LocaleActivity;

import util.ErrorReporter;
import util.SessionManager;

/**
 * CallManager delivers signaling messages and lifecycle events through the CallListener methods.
 * Several of them hop to the UI thread with runOnUiThread before touching the peer connection or
 * any views.
 */
public class VideoConferenceActivity extends LocaleActivity implements CallManager.CallListener {
    PeerConnectionFactory peerConnectionFactory;
    /**
     * The one EGL context shared by both renderers, the video encoder and decoder factories, and
     * the capture SurfaceTextureHelper. initRenderers creates it, so it must run before the
     * factory is built.
     */
    EglBase eglBase;

    SurfaceViewRenderer remoteRenderer;
    SurfaceViewRenderer localRenderer;

    TextView statusText;

    ImageButton hangupButton;
    ImageButton videoToggleButton;
    ImageButton muteButton;

    /**
     * Set to this in onCreate. onPeerJoined posts its toast through it.
     */
    public Activity hostActivity;

    VideoCapturer videoCapturer;
    VideoSource videoSource;
    VideoTrack videoTrack;
    AudioSource audioSource;
    AudioTrack audioTrack;

    /**
     * These flags mirror whether the local tracks are enabled and which icon each toggle button
     * shows.
     */
    boolean audioEnabled = true;
    boolean videoEnabled = true;

    MediaConstraints audioConstraints;
    MediaConstraints offerConstraints;

    /**
     * The list is cleared and refilled every time a connection is built, so entries never pile up
     * across calls.
     */
    final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    SurfaceTextureHelper surfaceTextureHelper;

    /**
     * Null before setup and again after hangUp. toggleMute reads null as "not connected", and
     * onOfferReceived reads it as "build a connection first".
     */
    PeerConnection peerConnection;
    /**
     * Becomes true only at the end of initMedia, when nothing before it threw. It gates the two
     * media log callbacks.
     */
    boolean mediaReady;

    /**
     * Read from the "appointmentId" intent extra. It defaults to 0 when the extra is absent and is
     * passed to CallManager.attach.
     */
    private int appointmentId;
    public RequestQueue requestQueue;

    /**
     * Both hold "yyyy-MM-dd HH:mm:ss" strings already converted to GMT. startTime stays null until
     * the first recording, and onIceCandidateMessage checks for that null.
     */
    public String startTime;
    public String endTime;

    /**
     * Shown at the end of initMedia and dismissed by the first answer, the first ICE candidate, or
     * hang-up.
     */
    ProgressDialog progressDialog;

    /**
     * Set from the most recent onTrack. Each new transceiver overwrites both this and remoteTrack.
     */
    public RtpSender rtpSender;

    MediaStreamTrack remoteTrack;

    /**
     * Static bridges like this one let click listeners and other callers reach the private
     * instance methods.
     */
    @SuppressLint("SetTextI18n")
    static void toggleVideoFromButton(VideoConferenceActivity activity) {
        activity.toggleVideo();
    }
    /**
     * Passing true shrinks the local preview to a small 100x150 dp box, and false stretches it
     * over the parent. The work is posted to the UI thread.
     */
    static void applyLocalLayout(VideoConferenceActivity activity, boolean small) {
        activity.updateLocalLayout(small);
    }

    // ---------------------------
    // PeerConnection setup
    // ---------------------------
    private void createPeerConnection() {
        // If CallManager reports a connection is already being built, this returns at once and
        // leaves peerConnection unchanged.
        if(CallManager.getInstance().peerCreating){
            return;
        }
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // TCP candidates are disabled, so only UDP candidates are gathered. MAXBUNDLE with
        // required RTCP mux sends audio, video and RTCP over one transport. Continual gathering
        // keeps collecting candidates after the first round. Unified plan gives each track its own
        // transceiver, which onTrack relies on.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;


        // The list is refilled with two STUN entries and one TURN entry that carries a username
        // and password.
        iceServers.clear();

        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:turn.example:3478").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("turn:turn.example:3478")
                .setUsername("TURN_USERNAME")
                .setPassword("TURN_PASSWORD")
                .createIceServer());


        // The observer forwards each local candidate to signaling. It passes the first remote
        // stream from onAddTrack to onRemoteStream, and in onTrack it attaches remote video to the
        // renderer. These callbacks arrive on a WebRTC thread, not the UI thread.
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, new PeerConnectionAdapter() {
            @Override public void onIceCandidate(IceCandidate candidate) {
                super.onIceCandidate(candidate);
                sendIceCandidate(candidate);
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
                super.onAddTrack(receiver, mediaStreams);
                // Only the first stream is used, and an empty array is ignored.
                if (mediaStreams.length > 0) {
                    handleRemoteStream(VideoConferenceActivity.this,mediaStreams[0]);
                }
            }

            @Override
            public void onTrack(RtpTransceiver transceiver) {
                super.onTrack(transceiver);
                rtpSender=transceiver.getSender();
                remoteTrack=transceiver.getReceiver().track();
                // instanceof is false for null and for audio tracks, so only a remote video track
                // reaches the renderer and shrinks the preview.
                if(remoteTrack instanceof VideoTrack){
                    VideoTrack videoTrack=(VideoTrack) remoteTrack;
                    if(videoTrack!=null){
                        videoTrack.addSink(remoteRenderer);
                    }else{
                        videoTrack.removeSink(remoteRenderer);
                    }
                    // Goes through runOnUiThread because layout changes are not allowed from the
                    // WebRTC callback thread.
                    applyLocalLayout(VideoConferenceActivity.this,true);
                }
            }
        });
        // This needs audioTrack and videoTrack from initMedia, so it can run only after local
        // media has been created.
        addLocalTracks();
    }
    private void addLocalTracks() {
        MediaStream stream = peerConnectionFactory.createLocalMediaStream("102");
        stream.addTrack(audioTrack);
        stream.addTrack(videoTrack);
        // Under unified plan each addTrack makes a sender on its own transceiver. Adding audio and
        // then video fixes that order of media sections in the offer.
        peerConnection.addTrack(audioTrack);
        peerConnection.addTrack(videoTrack);
    }

    // ---------------------------
    // PeerConnection setup, used once a peer connection was created before
    // ---------------------------
    private void recreatePeerConnection() {
        // Uses the same configuration, ICE list and observer as createPeerConnection but skips the
        // peerCreating check, so it always replaces peerConnection with a new one. initPeerState
        // picks this path once CallManager.peerCreated is already true.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;


        iceServers.clear();

        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:turn.example:3478").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("turn:turn.example:3478")
                .setUsername("TURN_USERNAME")
                .setPassword("TURN_PASSWORD")
                .createIceServer());


        // Behaves the same as the observer in createPeerConnection. Only the order of the
        // overrides differs.
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, new PeerConnectionAdapter() {

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
                super.onAddTrack(receiver, mediaStreams);
                if (mediaStreams.length > 0) {
                    handleRemoteStream(VideoConferenceActivity.this,mediaStreams[0]);
                }
            }

            @Override public void onIceCandidate(IceCandidate candidate) {
                super.onIceCandidate(candidate);
                sendIceCandidate(candidate);
            }

            @Override
            public void onTrack(RtpTransceiver transceiver) {
                super.onTrack(transceiver);
                rtpSender=transceiver.getSender();
                remoteTrack=transceiver.getReceiver().track();
                if(remoteTrack instanceof VideoTrack){
                    VideoTrack videoTrack=(VideoTrack) remoteTrack;
                    if(videoTrack!=null){
                        videoTrack.addSink(remoteRenderer);
                    }else{
                        videoTrack.removeSink(remoteRenderer);
                    }
                    applyLocalLayout(VideoConferenceActivity.this,true);
                }
            }
        });
        // Local tracks are added to the new connection exactly as addLocalTracks does.
        addLocalTracksAgain();
    }
    private void addLocalTracksAgain() {
        MediaStream stream = peerConnectionFactory.createLocalMediaStream("102");
        stream.addTrack(audioTrack);
        stream.addTrack(videoTrack);
        peerConnection.addTrack(audioTrack);
        peerConnection.addTrack(videoTrack);
    }

    /**
     * Must run after the remote offer has been set, which onOfferReceived does just before calling
     * this. Only onCreateSuccess is overridden, so a failed creation sends nothing.
     */
    private void createAnswer() {
        peerConnection.createAnswer(new SdpObserverAdapter("localCreateAns") {
            @Override public void onCreateSuccess(SessionDescription sdp) {
                super.onCreateSuccess(sdp);
                // setLocalDescription is asynchronous, and the SDP goes to CallManager without
                // waiting for it to finish.
                peerConnection.setLocalDescription(new SdpObserverAdapter("localSetLocal"), sdp);
                CallManager.getInstance().sendDescription(sdp);
            }
        }, new MediaConstraints());
    }

    private void createOffer() {
        // The constraints are rebuilt on every call. They ask to receive both audio and video
        // whatever local tracks exist.
        offerConstraints = new MediaConstraints();
        offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        peerConnection.createOffer(new SdpObserverAdapter("localCreateOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                super.onCreateSuccess(sdp);
                peerConnection.setLocalDescription(new SdpObserverAdapter("localSetLocalDesc"), sdp);
                CallManager.getInstance().sendDescription(sdp);
            }
        }, offerConstraints);
    }

    @SuppressLint("SetTextI18n")
    private void onRemoteStream(MediaStream stream){
        VideoTrack videoTrack=null;

        if( stream.audioTracks.size()>0 ){
            AudioTrack audioTrack = stream.audioTracks.get(0);
            if(audioTrack!= null){
                audioTrack.setEnabled(true);
            }else{
                audioTrack.setEnabled(false);
            }
        }
        // The video is shown whether or not the stream also carries audio.
        if( stream.videoTracks.size()>0 ){
            videoTrack=stream.videoTracks.get(0);
            // A final copy is needed because videoTrack is assigned twice, so the lambda cannot
            // capture it directly.
            final VideoTrack videoView = videoTrack;
            runOnUiThread(() -> showRemoteVideo(videoView));
        }
    }

    @SuppressLint("SetTextI18n")
    private void hangUp() {
        try {
            if (progressDialog != null) {progressDialog.dismiss();}
            if (peerConnection != null) {peerConnection.close();}
            // The camera is released with the call.
            if (videoCapturer != null) {videoCapturer.stopCapture(); videoCapturer.dispose(); videoCapturer = null;}
            // With this set to null, a later toggleMute reports "not connected" and a later offer
            // builds a fresh connection.
            peerConnection = null;
            CallManager.getInstance().endCall();

            // recordEndTime stamps the time and posts the record request from a new thread. Its
            // success response calls finish again.
            if(SessionManager.getInstance(this).getBoolean("isTherapist")){
                recordEndTime();
            }

            updateLocalLayout(false);

            // Resetting these lets the next call in the same process start clean. With peerCreated
            // false, the next setup goes through createPeerConnection instead of
            // recreatePeerConnection.
            CallManager.getInstance().caller=false; CallManager.getInstance().inCall=false;
            CallManager.getInstance().peerCreated=false;

            // Finishing triggers onDestroy, which disposes the factory, renderers, EGL context and
            // texture helper.
            finish();
        }catch(Exception e){
            statusText.setText(getResources().getString(R.string.error_prefix) + e.getMessage());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"hangup",sw.toString(),requestQueue);
        }
    }
    static void hangUpFromButton(VideoConferenceActivity activity) {
        activity.hangUp();
    }

    /**
     * Both renderers share the one EGL context. setZOrderMediaOverlay puts their surfaces in the
     * media-overlay layer above the window's normal surfaces.
     */
    private void initRenderers() {
        eglBase = EglBase.create();
        localRenderer.init(eglBase.getEglBaseContext(), null);
        remoteRenderer.init(eglBase.getEglBaseContext(), null);
        localRenderer.setZOrderMediaOverlay(true);
        remoteRenderer.setZOrderMediaOverlay(true);
    }

    /**
     * Must run before initRenderers, which needs localRenderer and remoteRenderer. Each button
     * goes through a static bridge into a private method.
     */
    private void bindViews() {
        hangupButton = findViewById(R.id.hangup_button);
        videoToggleButton = findViewById(R.id.video_toggle_button);
        muteButton = findViewById(R.id.mute_button);
        statusText = findViewById(R.id.status_text);
        localRenderer = findViewById(R.id.local_renderer);
        remoteRenderer = findViewById(R.id.remote_renderer);

        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hangUpFromButton(VideoConferenceActivity.this);
            }
        });
        videoToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVideoFromButton(VideoConferenceActivity.this);
            }
        });
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMuteFromButton(VideoConferenceActivity.this);
            }
        });
    }
    static void handleRemoteStream(VideoConferenceActivity activity, MediaStream mediaStream) {
        activity.onRemoteStream(mediaStream);
    }

    /**
     * Runs on the UI thread from onRemoteStream. It shows the remote renderer, attaches the remote
     * track as a sink and shrinks the local preview. Any exception is shown in statusText and
     * reported.
     */
    private void showRemoteVideo(VideoTrack videoTrack) {
        try {
            remoteRenderer.setVisibility(View.VISIBLE);
            Toast.makeText(VideoConferenceActivity.this, "Call Starts", Toast.LENGTH_SHORT).show();

            if(videoTrack!= null){
                videoTrack.addSink(remoteRenderer);
            }else{
                videoTrack.removeSink(remoteRenderer);
            }
            updateLocalLayout(true);
        }catch(Exception e){
            statusText.setText(getResources().getString(R.string.error_prefix) + e.getMessage());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"gotRemoteStream",sw.toString(),requestQueue);
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving. Yes calls hangUp, and cancel just closes
        // the dialog while the call goes on.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.end_call_title))
                .setMessage(getString(R.string.end_call_message))
                .setPositiveButton(android.R.string.yes, (di, which) -> onConfirmHangup(di, which) )
                .setNegativeButton(android.R.string.cancel, (di, which) -> onCancelHangup(di, which))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void onConfirmHangup(DialogInterface di, int which) {
        hangUp();
    }

    /**
     * Does nothing, so cancelling leaves the call running.
     */
    private static void onCancelHangup(DialogInterface di, int which) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_conference);

        // onPeerJoined posts its toast through this reference.
        hostActivity = this;

        try {
            // The queue is created first because every ErrorReporter call, including the one in
            // this catch, passes it along.
            requestQueue = Volley.newRequestQueue(VideoConferenceActivity.this);

            if(getIntent()!=null)
                appointmentId = getIntent().getIntExtra("appointmentId",0);
            // initMedia has its own catch, so this outer catch mostly covers queue creation and
            // reading the intent.
            initMedia();
        }catch (Throwable e){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"onCreate-VideoConferenceActivity",sw.toString(),requestQueue);
        }
    }

    @Override
    protected void onDestroy() {
        // Only the calling side tells CallManager to end the call here.
        if(CallManager.getInstance().caller) {
            CallManager.getInstance().endCall();
        }
        super.onDestroy();
        // A call left without hanging up still holds the camera and the connection.
        try {
            if (videoCapturer != null) {videoCapturer.stopCapture(); videoCapturer.dispose(); videoCapturer = null;}
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The connection is closed before the factory that created it is disposed.
        if (peerConnection != null) {peerConnection.close(); peerConnection = null;}
        if (peerConnectionFactory != null) {peerConnectionFactory.dispose();}
        // Only localRenderer is checked, since bindViews assigns both renderers one after the
        // other.
        if (localRenderer != null) {localRenderer.release(); remoteRenderer.release();}
        // The EGL context is released after the renderers that use it.
        if (eglBase != null) {eglBase.release();}
        if(surfaceTextureHelper!=null){
            surfaceTextureHelper.dispose();
            surfaceTextureHelper=null;
        }
    }

    /**
     * onOfferMessage posts this to the UI thread. Because it already runs there, runOnUiThread
     * inside startPeerSetup runs initPeerState at once, so peerConnection exists before the remote
     * description is set below.
     */
    private void onOfferReceived(JSONObject desc) {
        if(!CallManager.getInstance().caller){
            // This screen's own connection decides: the process-wide flag may be left from an
            // earlier call.
            if(peerConnection == null)
                startPeerSetup();
        }
        try {
            // The remote offer must be in place before createAnswer. A missing "sdp" field throws
            // JSONException and no answer is made.
            peerConnection.setRemoteDescription(new SdpObserverAdapter("localSetRemote"), new SessionDescription(SessionDescription.Type.OFFER, desc.getString("sdp")));
            createAnswer();

            updateLocalLayout(true);
        }catch(JSONException e){
            statusText.setText(getResources().getString(R.string.error_prefix) + e.getMessage());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"onOfferReceived",sw.toString(),requestQueue);
        }
    }

    /**
     * Creates the connection only if none was made in this process, otherwise recreates it,
     * then marks peerCreated. Only the caller offers; the callee answers from onOfferReceived.
     */
    private void initPeerState() {
        if(!CallManager.getInstance().peerCreated) {
            createPeerConnection();
        }else{
            recreatePeerConnection();
        }
        CallManager.getInstance().peerCreated=true;
        // The offer is created after the local tracks are added, so it includes their media
        // sections. The callee answers from onOfferReceived instead.
        if (CallManager.getInstance().caller) { createOffer(); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button finishes without hangUp. Cleanup is then left to onDestroy.
        if (id == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Volley delivers this on the main thread, even though the request was queued from a
     * background thread. On success it shows a toast and finishes, and a false result does nothing
     * more.
     */
    private void onRecordCallResponse(JSONObject response) {
        try {
            Log.e("Response", new Gson().toJson(response));
            boolean success = getResponse(response);

            if(success) {
                Toast.makeText(this, "Call Successfully Ended", Toast.LENGTH_SHORT).show();
                finish();
            }
        }catch(Throwable e){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"recordCall",sw.toString(),requestQueue);
        }
    }

    /**
     * Expects a body shaped like {"result":{"success":...}}. Android's getString turns a boolean
     * true into "true", and Boolean.parseBoolean accepts only "true" in any case, so any other
     * value gives false. A "result" that is not an object throws ClassCastException, which the
     * caller's Throwable catch handles.
     */
    private boolean getResponse(JSONObject response) {
        boolean success = false;
        try {
            JSONObject result = (JSONObject) response.get("result");
            success = Boolean.parseBoolean(result.getString("success"));
        }catch(JSONException e){
            TextView responseText = findViewById(R.id.response_text);
            responseText.setVisibility(View.GONE);
            responseText.setVisibility(View.VISIBLE);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"recordCall",sw.toString(),requestQueue);
        }
        // Stays false whenever parsing failed.
        return success;
    }

    private void onRecordCallError(VolleyError error) {
        try {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
        }catch(Throwable e){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"VideoCall-onErrorResponse",sw.toString(),requestQueue);
        }
    }

    /**
     * Small gives 100x150 dp, converted with dpToPx. Full size replaces the params with new
     * MATCH_PARENT FrameLayout params, so any gravity or margins the old params had are dropped.
     */
    private void setLocalViewSize(boolean small) {
        ViewGroup.LayoutParams params = localRenderer.getLayoutParams();
        if (small) {
            params.height = dpToPx(150);
            params.width = dpToPx(100);
        } else {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        localRenderer.setLayoutParams(params);
    }
    private void updateLocalLayout(boolean small) {
        // Posting to the UI thread lets WebRTC callbacks and other threads call this.
        runOnUiThread(() -> setLocalViewSize(small));
    }

    private void toggleMute() {
        try {
            // Without a connection this shows a toast and returns before flipping the flag or
            // icon, so the button state never changes with no connection. A disabled audio track
            // sends no audio.
            if (audioEnabled) {

                if (peerConnection != null) {
                    if(audioTrack!=null)
                        audioTrack.setEnabled(false);
                } else {Toast.makeText(this, getString(R.string.call_not_connected), Toast.LENGTH_LONG).show(); return;}
                audioEnabled = false;
                muteButton.setImageResource(R.drawable.mic_off);
            } else {
                if (peerConnection != null) {
                    if(audioTrack!=null)
                        audioTrack.setEnabled(true);
                } else {Toast.makeText(this, getString(R.string.call_not_connected), Toast.LENGTH_LONG).show(); return;}
                audioEnabled = true;
                muteButton.setImageResource(R.drawable.mic_on);
            }
        }catch(Exception e){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"muteAudio",sw.toString(),requestQueue);
        }
    }

    static void toggleMuteFromButton(VideoConferenceActivity videoConferenceActivity) {
        videoConferenceActivity.toggleMute();
    }

    private void sendCallRecord() {
        // Body fields are username, caller_username, start_time and end_time. If a put fails, the
        // error is reported and the request is still sent with whatever fields were added.
        String url=getString(R.string.record_call_url);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", SessionManager.getInstance(this).getString("Th_Username"));
            jsonObject.put("caller_username", SessionManager.getInstance(this).getString("Caller"));
            jsonObject.put("start_time", startTime);
            jsonObject.put("end_time", endTime);

            Log.e("Request", new Gson().toJson(jsonObject));
        }catch (JSONException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"recordCall",sw.toString(),requestQueue);
        }

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest
                        (Request.Method.POST, url, jsonObject,response -> onRecordCallResponse(response), error -> onRecordCallError(error));

        // The timeout is 60000 ms with one retry and a multiplier of 1.0. Volley raises the
        // timeout by timeout×multiplier, so the retry waits 120000 ms, making two attempts at
        // most.
        jsonObjectRequest
                .setRetryPolicy(new DefaultRetryPolicy( 60000, 1, 1.0f));
        requestQueue.add( jsonObjectRequest );
    }
    static void sendCallRecordStatic(VideoConferenceActivity videoConferenceActivity) {
        videoConferenceActivity.sendCallRecord();
    }

    /**
     * The current time is formatted in the device's default zone, then converted to GMT. The new
     * thread only queues the Volley request, and the response comes back on the main thread.
     */
    private void recordEndTime() {
        SimpleDateFormat df =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        endTime = df.format(new Date());

        endTime = toGmtString(endTime);
        Log.e("end",endTime);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                VideoConferenceActivity.sendCallRecordStatic(VideoConferenceActivity.this);
            }
        };
        Thread triggerThread = new Thread(runnable);
        triggerThread.start();
    }

    /**
     * Called for a therapist on the first incoming ICE candidate. onAnswerMessage calls it again
     * through recordStartStatic, overwriting any earlier value.
     */
    private void recordStartTime() {
        SimpleDateFormat df =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        startTime = df.format(new Date());
        startTime = toGmtString(startTime);
        Log.e("start",startTime);
    }

    static void recordStartStatic(VideoConferenceActivity videoConferenceActivity) {
        videoConferenceActivity.recordStartTime();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onOfferMessage(JSONObject data) {
        // The message is handed to the UI thread because onOfferReceived may start peer setup and
        // changes layout.
        runOnUiThread(() -> onOfferReceived(data));
    }

    @SuppressLint("SetTextI18n")
    private void toggleVideo() {
        if (videoEnabled) {
            try {
                if(videoTrack!=null)
                    videoTrack.setEnabled(false);
                videoEnabled = false;
                videoToggleButton.setImageResource(R.drawable.video_off);
            }catch(Exception e){
                statusText.setText(getResources().getString(R.string.error_prefix) + e.getMessage());
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                ErrorReporter.report(this,"stopVideo",sw.toString(),requestQueue);
            }
        } else {
            if(videoTrack!=null)
                videoTrack.setEnabled(true);
            videoEnabled = true;
            videoToggleButton.setImageResource(R.drawable.video_on);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onAnswerMessage(JSONObject answer) {
        // The answer is applied on the UI thread. The "type" field is lowercased before
        // fromCanonicalForm, so "ANSWER" becomes "answer" and maps to Type.ANSWER.
        if(progressDialog!=null)
            progressDialog.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(SessionManager.getInstance(VideoConferenceActivity.this).getBoolean("isTherapist")){
                        recordStartStatic(VideoConferenceActivity.this);
                    }
                    peerConnection.setRemoteDescription(new SdpObserverAdapter("localSetRemote"), new SessionDescription(SessionDescription.Type.fromCanonicalForm(answer.getString("type").toLowerCase()), answer.getString("sdp")));
                    applyLocalLayout(VideoConferenceActivity.this,true);
                }catch(JSONException e){
                    statusText.setText(getResources().getString(R.string.error_prefix) + e.getMessage());
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    ErrorReporter.report(VideoConferenceActivity.this,"onAnswerReceived",sw.toString(),requestQueue);
                }
            }
        });
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onIceCandidateMessage(JSONObject data) {
        if(progressDialog!=null)
            progressDialog.dismiss();
        // The call starts with the first candidate; later ones leave its start time.
        if(SessionManager.getInstance(VideoConferenceActivity.this).getBoolean("isTherapist") && startTime == null) {
            recordStartTime();
        }
        try {
            peerConnection.addIceCandidate(new IceCandidate(data.getString("id"), data.getInt("label"), data.getString("candidate")));
        }catch(JSONException e){
            statusText.setText(getResources().getString(R.string.error_prefix) + e.getMessage());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"onIceCandidateReceived",sw.toString(),requestQueue);
        }
    }

    @Override
    public void onPeerJoined() {
        // Goes through hostActivity, which onCreate set to this screen.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(hostActivity,"Hello on New Peer Joined",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both only log, and only after initMedia completed.
     */
    @Override public void onLocalMediaReady() { if(mediaReady) CallManager.getInstance().log("got user media");}
    @Override public void onLocalMediaStarted() { if(mediaReady) CallManager.getInstance().log("got user media"); }
    @Override
    public void startPeerSetup() {
        runOnUiThread(() -> initPeerState());
    }
    @Override
    public void onCallEnded(String reason) {
        runOnUiThread(() -> hangUp());
    }

    /**
     * Scales by the horizontal physical dpi divided by 160. For example, xdpi 320 turns 150 dp
     * into round(150×2.0) = 300 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT ));
    }

    /**
     * Parses the string in the default time zone, switches the same formatter to GMT and formats
     * again. For example, a local 14:30:00 at UTC+2 becomes 12:30:00. The format carries no zone,
     * so the input must come from the default zone.
     */
    protected String toGmtString(String dateString){
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"getGmtDate",sw.toString(),requestQueue);
        }
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    public void sendIceCandidate(IceCandidate candidate){
        // Each local candidate is sent through CallManager as soon as the observer reports it.
        CallManager.getInstance().sendCandidate(candidate);
    }

    public void initMedia() {
        // The order is required: views before renderers, renderers before the factory that uses
        // the EGL context, and the factory before any source or track.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            bindViews();
            initRenderers();

            // Registers this screen as CallManager's listener along with the request queue and
            // appointment id, before any media exists.
            CallManager.getInstance().attach(this, this,requestQueue,appointmentId);

            // Process-wide WebRTC initialization, which must happen before the factory is built.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this)
                    .createInitializationOptions());

            // The encoder flags turn on the Intel VP8 encoder and H.264 high profile. Both codec
            // factories use the shared EGL context.
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(new PeerConnectionFactory.Options())
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(
                            eglBase.getEglBaseContext(), true, true
                    ))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                    .createPeerConnectionFactory();

            // CAMERA
            Camera1Enumerator enumerator = new Camera1Enumerator(false);
            // May return null when no camera can be opened.
            videoCapturer = findCapturer(enumerator);

            audioConstraints = new MediaConstraints();

            // Without a camera the video source gets no frames and capture is never started, so
            // the call still goes on.
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer != null && videoCapturer.isScreencast());
            if (videoCapturer != null) {

                surfaceTextureHelper = SurfaceTextureHelper.create(
                        "CaptureThread", eglBase.getEglBaseContext()
                );

                // The capturer must be initialized before startCapture. Frames go to the video
                // source through its capturer observer on the helper's "CaptureThread".
                videoCapturer.initialize(surfaceTextureHelper, VideoConferenceActivity.this, videoSource.getCapturerObserver());

            }

            // The local tracks get the ids "100" and "101". addLocalTracks later adds these same
            // objects to the connection.
            videoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            audioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);

            audioTrack.setEnabled(true);
            audioTrack.setVolume(200);

            if(videoCapturer!=null) {
                // Asks for 1024x720 at 30 fps, and the capturer picks from the formats the camera
                // supports.
                videoCapturer.startCapture(1024, 720, 30);
            }

            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.setMessage("Connecting you ...");
            progressDialog.show();

            localRenderer.setVisibility(View.VISIBLE);
            // The local preview is fed from the same track that is sent. Both views are mirrored.
            videoTrack.addSink(localRenderer);
            localRenderer.setMirror(true);
            remoteRenderer.setMirror(true);

            mediaReady = true;

            // The caller builds the connection and offers right away, while the callee waits for
            // onOfferMessage.
            if (CallManager.getInstance().caller) {
                startPeerSetup();
            }

        }catch (Throwable e){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(VideoConferenceActivity.this,"onUpdateSettings",sw.toString(),requestQueue);
        }
    }

    // Prefers a front-facing camera, then falls back to any other one
    private VideoCapturer findCapturer(CameraEnumerator enumerator) {
        // Two passes over the device names: front-facing cameras first, then the rest. A null
        // capturer moves on to the next device, and null is returned only when every device
        // failed.
        String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer capturer = enumerator.createCapturer(deviceName, null);
                if (capturer != null) return capturer;
            }
        }
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer capturer = enumerator.createCapturer(deviceName, null);
                if (capturer != null) return capturer;
            }
        }
        return null;
    }
}
