/*
 * Stand-in for ExoPlayer's cast extension (extension-cast), which is not served: only the members
 * the player dialog calls. Without a cast device no session becomes available, and the player is
 * a local one, so the dialog plays locally.
 */
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
