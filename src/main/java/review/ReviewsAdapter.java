/*
 * Adapter that inflates one review row per holder and fills its name, star bar and text from the
 * Review at the bound position; the row count follows the list's current size.
 */
package review;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.res.LayoutIds;
import app.res.ViewIds;

/** The reviews of a counsellor: the reviewer, the stars and the text. */
public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.ReviewHolder> {
    /**
     * Keeps the caller's list itself, so a caller who changes it must notify the adapter before
     * the rows refresh.
     */
    private final ArrayList<Review> reviews;

    public ReviewsAdapter(ArrayList<Review> reviews) {
        this.reviews = reviews;
    }

    @NonNull
    @Override
    public ReviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params resolve against it.
        return new ReviewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.reviewItem, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewHolder holder, int position) {
        Review review = reviews.get(position);
        holder.name.setText(review.getName());
        // The int rating widens to a float, so 4 becomes a rating of 4.0.
        holder.rating.setRating(review.getRating());
        holder.text.setText(review.getReview());
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    static class ReviewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final RatingBar rating;
        final TextView text;

        ReviewHolder(View view) {
            super(view);
            // Views are found once per holder and reused on every rebind.
            name = view.findViewById(ViewIds.reviewName);
            rating = view.findViewById(ViewIds.reviewRating);
            text = view.findViewById(ViewIds.reviewText);
        }
    }
}
