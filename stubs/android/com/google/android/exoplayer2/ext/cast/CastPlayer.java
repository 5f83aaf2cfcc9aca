/*
 * Stand-in for ExoPlayer's cast extension (extension-cast), which is not served: only the members
 * the player dialog calls. Without a cast device no session becomes available, and the player is
 * a local one, so the dialog plays locally.
 */
package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;

public class CastPlayer extends SimpleExoPlayer {
    private SessionAvailabilityListener listener;
    private MediaQueueItem[] queue = new MediaQueueItem[0];

    public CastPlayer(CastContext castContext) {
        super(new SimpleExoPlayer.Builder(castContext.getContext()));
    }

    public boolean isCastSessionAvailable() {
        return false;
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        this.listener = listener;
    }

    /** Keeps the queue for a cast session; none starts here. */
    public void loadItems(MediaQueueItem[] items, int startIndex, long positionMs, int repeatMode) {
        queue = items.clone();
    }
}
