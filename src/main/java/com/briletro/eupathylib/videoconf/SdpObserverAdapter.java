/*
 * Logs the results of session-description calls under a tag the caller chooses, with successes at
 * debug level and failures at error level, so each observer's lines can be told apart in the log.
 */
package com.briletro.eupathylib.videoconf;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** A session-description observer that logs each result under its tag. */
public class SdpObserverAdapter implements SdpObserver {
    /**
     * Set once per observer, so each operation that uses one logs under its own name.
     */
    private final String tag;

    public SdpObserverAdapter(String tag) {
        this.tag = tag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        Log.d(tag, "created " + sdp.type.canonicalForm());
    }

    @Override
    public void onSetSuccess() {
        Log.d(tag, "set");
    }

    @Override
    public void onCreateFailure(String error) {
        Log.e(tag, "create failed: " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.e(tag, "set failed: " + error);
    }
}
