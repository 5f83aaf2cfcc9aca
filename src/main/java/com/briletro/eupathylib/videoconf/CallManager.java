/*
 * Runs call signalling for one appointment over plain HTTP requests to a backend endpoint.
 * attach() resets the shared state and posts a join; if the backend then counts more than one
 * peer, this side is the caller and the listener starts peer setup. After a successful join, a
 * poll goes out every 500 ms and each message it returns is passed to the matching listener
 * method, until a "bye" arrives or endCall() runs. Outgoing offers, answers, candidates and notes
 * are posted as "send" actions that carry the same appointment id and user name.
 */
package com.briletro.eupathylib.videoconf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.briletro.eupathylib.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import util.SessionManager;

/**
 * The call's signalling client: it joins the appointment's call on the backend, sends the offer,
 * the answer and the candidates there, and polls for the other party's. The second to join is
 * the caller and makes the offer.
 */
public class CallManager {
    public interface CallListener {
        void onOfferMessage(JSONObject data);

        void onAnswerMessage(JSONObject data);

        void onIceCandidateMessage(JSONObject data);

        void onPeerJoined();

        void onLocalMediaReady();

        void onLocalMediaStarted();

        void startPeerSetup();

        void onCallEnded(String reason);
    }

    private static final long POLL_MS = 500;
    /**
     * One instance per process; each call reuses it through attach().
     */
    private static CallManager instance;

    public boolean caller;
    public boolean inCall;
    public boolean peerCreated;
    public boolean peerCreating;

    /**
     * A main-looper handler, so polls and the listener callbacks they trigger run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CallListener listener;
    private RequestQueue requestQueue;
    private String url;
    private String username;
    private int appointmentId;

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    /**
     * Must run before any send, since it sets the queue, URL, user and appointment id that every
     * request uses.
     */
    public void attach(Activity activity, CallListener listener, RequestQueue requestQueue, int appointmentId) {
        this.listener = listener;
        this.requestQueue = requestQueue;
        this.appointmentId = appointmentId;
        this.url = activity.getString(R.string.signalling_url);
        this.username = SessionManager.getInstance(activity).getString("Username");
        // A new call: whether this side calls is known once the join is answered.
        caller = false;
        peerCreated = false;
        inCall = true;
        post(message("join"), this::onJoined);
    }

    private void onJoined(JSONObject result) throws JSONException {
        // A count above one means the other party joined first, so this side makes the offer;
        // otherwise it waits for the other's offer.
        if (result.getInt("peers") > 1) {
            caller = true;
            listener.onPeerJoined();
            listener.startPeerSetup();
        }
        // Polling starts only after a successful join, so a failed join never polls.
        handler.postDelayed(this::poll, POLL_MS);
    }

    private void poll() {
        // Stops the loop once a "bye" arrives or endCall() runs, even if a poll was already
        // scheduled.
        if (!inCall) {
            return;
        }
        post(message("poll"), result -> {
            JSONArray messages = result.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                dispatch(messages.getJSONObject(i));
            }
            // The next poll is scheduled from inside the result, so polls never overlap; a poll
            // that fails or reports no success schedules no further poll.
            handler.postDelayed(this::poll, POLL_MS);
        });
    }

    private void dispatch(JSONObject message) throws JSONException {
        switch (message.getString("type")) {
            case "joined":
                listener.onPeerJoined();
                break;
            case "offer":
                listener.onOfferMessage(message);
                break;
            case "answer":
                listener.onAnswerMessage(message);
                break;
            case "candidate":
                listener.onIceCandidateMessage(message);
                break;
            case "bye":
                // Cleared first, so the pending poll stops and a later endCall() sends no "bye" of
                // its own.
                inCall = false;
                listener.onCallEnded(message.optString("reason"));
                break;
            // Other types, including the notes sent by log(), are ignored.
            default:
                break;
        }
    }

    public void sendDescription(SessionDescription sdp) {
        // The type is the description's canonical form, "offer" or "answer", which matches the
        // cases dispatch() handles on the other side.
        send("type", sdp.type.canonicalForm(), "sdp", sdp.description);
    }

    public void sendCandidate(IceCandidate candidate) {
        // The other side gets the media id, line index and candidate text under "id", "label" and
        // "candidate".
        send("type", "candidate", "id", candidate.sdpMid, "label", candidate.sdpMLineIndex, "candidate", candidate.sdp);
    }

    /** Sends a note to the other party, as a signalling message of its own. */
    public void log(String text) {
        send("type", "log", "text", text);
    }

    public void endCall() {
        // Sends "bye" only while still in the call, so a call the other party ended is not ended a
        // second time.
        if (inCall) {
            send("type", "bye", "reason", "hang up");
        }
        inCall = false;
        // Removes every scheduled poll from the handler; requests already queued still complete.
        handler.removeCallbacksAndMessages(null);
    }

    /** Sends the other party a message made of the given key and value pairs. */
    private void send(Object... fields) {
        JSONObject body = message("send");
        try {
            // The fields alternate key then value, so an odd count or a key that is not a String
            // throws here.
            for (int i = 0; i < fields.length; i += 2) {
                body.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException ignored) {
            // the keys are plain strings
        }
        post(body, null);
    }

    private JSONObject message(String action) {
        JSONObject body = new JSONObject();
        try {
            // Every request carries the action, the appointment id and the user name, so the
            // backend can match it to the call.
            body.put("action", action).put("appointment_id", appointmentId).put("username", username);
        } catch (JSONException ignored) {
            // the keys are plain strings
        }
        return body;
    }

    private interface ResultHandler {
        void onResult(JSONObject result) throws JSONException;
    }

    private void post(JSONObject body, ResultHandler handler) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, response -> {
            try {
                JSONObject result = response.getJSONObject("result");
                // A send has no handler, so its result is not checked beyond the presence of
                // "result".
                if (handler != null && result.getBoolean("success")) {
                    handler.onResult(result);
                }
            } catch (JSONException e) {
                // A malformed answer, or a JSON error thrown by a handler, ends the call from the
                // listener's side, with the exception message as the reason; network errors are
                // ignored.
                listener.onCallEnded(e.getMessage());
            }
        }, error -> { });
        // A 60-second timeout with one retry, both waiting 60 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        requestQueue.add(request);
    }
}
