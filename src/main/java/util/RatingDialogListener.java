package util;

/** Receives a rating from the rating dialog. */
public interface RatingDialogListener {
    void submitRating(String comments, float rating, String username, String therapist);
}
