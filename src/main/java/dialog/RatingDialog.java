/*
 * Shows the rating layout with the stars and comment prefilled from an existing review. On submit
 * it passes the edited comment, the chosen stars and the review's user and counsellor names to the
 * listener, then closes. The review object itself is not changed here.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RatingBar;

import app.res.LayoutIds;
import app.res.ViewIds;
import review.Review;
import util.RatingDialogListener;

/** Asks for stars and a comment, starting from the user's own review, and hands them on. */
public class RatingDialog extends Dialog {
    private final Review review;
    private final RatingDialogListener listener;

    public RatingDialog(Context context, Review review, RatingDialogListener listener) {
        super(context);
        this.review = review;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.ratingDialog);
        RatingBar ratingBar = findViewById(ViewIds.ratingBar);
        EditText comments = findViewById(ViewIds.ratingComments);
        // The stars are prefilled from the review and sent back as the float the bar returns, so
        // half-star values pass through unchanged.
        ratingBar.setRating(review.getRating());
        comments.setText(review.getReview());
        findViewById(ViewIds.ratingSubmit).setOnClickListener(v -> {
            listener.submitRating(comments.getText().toString(), ratingBar.getRating(), review.getUsername(), review.getTherapist());
            dismiss();
        });
    }
}
