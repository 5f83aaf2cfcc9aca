/*
 * Card holder that looks up its title, thumbnail and play-button views once, when the row view is
 * created, so binding code reaches them through getters without searching the view tree again.
 */
package model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.ViewIds;

/** An album card: its title, thumbnail and play button. */
public class MindfulnessViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleView;
    private final ImageView thumbnailView;
    private final View playButton;

    public MindfulnessViewHolder(View view) {
        super(view);
        // findViewById returns null for an id the inflated row lacks, so the card layout must
        // contain all three ids.
        titleView = view.findViewById(ViewIds.mindfulnessTitle);
        thumbnailView = view.findViewById(ViewIds.mindfulnessThumbnail);
        playButton = view.findViewById(ViewIds.mindfulnessPlay);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public ImageView getThumbnailView() {
        return thumbnailView;
    }

    public View getPlayButton() {
        return playButton;
    }
}
