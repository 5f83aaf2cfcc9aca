/*
 * Mutable review record with a setter for every field, read by the reviews list; until set, the
 * numbers are 0 and the strings null.
 */
package review;

/** A client's review of a counsellor. */
public class Review {
    private int id;
    /**
     * A plain int with no range enforced here; ReviewsAdapter passes it straight to a RatingBar.
     */
    private int rating;
    private String username;
    private String therapist;
    private String review;
    /**
     * The name the reviews list shows, stored beside the username.
     */
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTherapist() {
        return therapist;
    }

    public void setTherapist(String therapist) {
        this.therapist = therapist;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
