/*
 * Shows a therapist's profile screen with photo, name, location, experience, average rating and
 * review list, and gives access to booking and rating. onCreate reads the signed-in username from
 * the session and the therapist username and online flag from the launching intent. It then sends
 * the details and reviews POST requests on a queue owned by this activity. Each callback fills
 * views from the JSON reply or sends a stack trace to ErrorReporter, and each hides the loading
 * overlay the request showed. The rating dialog returns through submitRating, which posts the
 * review and reloads the reviews when the server reports success.
 */
package com.briletro.eupathylib.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import app.res.AppDrawables;
import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryStringIds;
import app.ui.LocaleActivity;

import dialog.RatingDialog;

import review.Review;
import review.ReviewsAdapter;

import util.ErrorReporter;
import app.util.BitmapCache;
import util.RatingDialogListener;
import util.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Implementing RatingDialogListener lets the rating dialog hand the user's comments and rating
 * back through submitRating.
 */
public class TherapistDetailsActivity extends LocaleActivity implements RatingDialogListener {

    /**
     * Each tap on the rate button replaces this with a freshly built dialog.
     */
    @Nullable
    private RatingDialog ratingDialog;
    /**
     * The signed-in user's own review, copied from the reviews reply or prefilled with therapist
     * and username, and given to each new rating dialog.
     */
    private Review userReview;
    /**
     * Recreated empty on each fetchReviews, then filled row by row and handed to a new adapter.
     */
    private ArrayList<Review> reviews;
    private RecyclerView reviewsList;
    @Nullable
    protected RequestQueue requestQueue;
    /**
     * Points only at the last parsed row; each row gets its own Review object so list entries
     * never share one instance.
     */
    private Review newReview;
    @Nullable
    private ImageLoader imageLoader;
    protected String username;
    protected String therapistUsername;
    private int lastRating = 0;
    /**
     * Reset to 0 in fetchReviews so a reload after submitting does not add the old ratings again.
     */
    private int ratingSum = 0;
    /**
     * Recomputed only when the reply has at least one row, so otherwise it keeps its previous
     * value, starting at 0.
     */
    private float averageRating = 0;
    private TextView ratingText;
    @Nullable
    protected FrameLayout loadingOverlay;
    /**
     * Set true once a row from the signed-in user is found; nothing shown here sets it back to
     * false.
     */
    private boolean hasUserReview = false;


    /**
     * The new dialog receives userReview so it can open with the user's existing rating. The
     * unused View parameter lets this method serve as a click listener.
     */
    private void showRatingDialog(View view) {
        ratingDialog = new RatingDialog(this, userReview, this);
        if(!ratingDialog.isShowing()) {
            ratingDialog.show();
        }
    }

    /**
     * Both usernames go to the booking screen under the same extra keys this screen reads.
     */
    private void openBookAppointment(View view) {
        Intent intent = new Intent(this, BookTherapistAppointmentActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("therapist_username", therapistUsername);
        this.startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        // The screen's queue and its threads end with it
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.therapistDetails);
        // The queue must exist before getImageLoader and the two fetch calls below, since all of
        // them use it.
        requestQueue = Volley.newRequestQueue(this);
        loadingOverlay = findViewById(SecondaryViewIds.loadingOverlay);
        // Starts hidden; each request shows it and its callback hides it again.
        loadingOverlay.setVisibility(View.GONE);

        LinearLayout bookButton = findViewById(SecondaryViewIds.bookAppointmentButton);
        LinearLayout rateButton = findViewById(SecondaryViewIds.rateButton);

        ratingText = findViewById(SecondaryViewIds.averageRatingText);

        reviewsList = findViewById(SecondaryViewIds.reviewsList);


        ImageView status = findViewById(SecondaryViewIds.onlineStatus);
        ImageView profilePhoto = findViewById(SecondaryViewIds.therapistPhoto);

        SessionManager session = SessionManager.getInstance(this);
        // This username is sent in every request and is matched against review rows to find the
        // user's own review.
        username = session.getString("Username");

        therapistUsername = getIntent().getStringExtra("therapist_username");
        String online = getIntent().getStringExtra("online");

        // Only "true", in any letter case, keeps the layout's default status background; any other
        // value shows the offline background.
        if (!online.equalsIgnoreCase("true")) {
            status.setBackground(ContextCompat.getDrawable(getApplicationContext(), AppDrawables.offlineBackground));
        }

        // The cast requires the photo view in the layout to be a NetworkImageView.
        NetworkImageView image = (NetworkImageView) profilePhoto;

        ImageLoader imgLoader = getImageLoader();
        // The photo is loaded from the photo URL with the therapist as a query parameter.
        image.setImageUrl(getString(SecondaryStringIds.therapistImageUrl) + "?therapist_username=" + therapistUsername, imgLoader);

        // Both reviews must exist before fetchReviews, because its callback writes into them.
        userReview = new Review();
        newReview = new Review();
        rateButton.setOnClickListener(this::showRatingDialog);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(AppDrawables.homeIcon);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Both requests go on the queue at once, so their replies may arrive in either order.
        fetchTherapistDetails();
        fetchReviews();
        bookButton.setOnClickListener(this::openBookAppointment);


    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Built lazily on first call and reused after that; it shares this screen's request queue and
     * caches bitmaps in a BitmapCache.
     */
    public ImageLoader getImageLoader(){
        if(imageLoader==null){
            imageLoader=new ImageLoader(requestQueue,new BitmapCache());
        }
        return imageLoader;
    }

    private void fetchTherapistDetails() {
        String url = getString(SecondaryStringIds.therapistDetailsUrl);

        JSONObject params = new JSONObject();
        try {
            params.put("action", "getDetails");
            params.put("username", username);
            params.put("therapist_username", therapistUsername);
        } catch (JSONException e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            ErrorReporter.report(this, "getTherapistDetails", stringWriter.toString(), requestQueue);
        }

        showProgress();

        JsonObjectRequest detailsRequest = new JsonObjectRequest(Request.Method.POST, url, params, this::onDetailsLoaded, this::onDetailsError);

        // Each attempt waits up to 60000 ms, with Volley's default retry count and backoff
        // multiplier.
        detailsRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(detailsRequest);
    }

    /**
     * Expects a reply of the form result.success and result.details with name, location and
     * experience. Any missing key or wrong type lands in the catch, and the finally block always
     * hides the overlay.
     */
    private void onDetailsLoaded(JSONObject response) {
        try {
            JSONObject result = (JSONObject) response.get("result");

            // Success arrives as a string; parseBoolean accepts only "true" in any case, and any
            // other value leaves the views unchanged.
            boolean success = Boolean.parseBoolean(result.getString("success"));

            if (success) {
                JSONObject row = (JSONObject) result.get("details");
                TextView name = findViewById(SecondaryViewIds.therapistName);
                name.setText(row.getString("name"));

                TextView location = findViewById(SecondaryViewIds.therapistLocation);
                location.setText(row.getString("location"));

                TextView experience = findViewById(SecondaryViewIds.therapistExperience);
                // The integer gets a suffix, so an experience of 5 shows "5 Years".
                experience.setText(row.getInt("experience") + " Years");

            }

        } catch (Throwable t) {
            StringWriter stringWriter = new StringWriter();
            t.printStackTrace(new PrintWriter(stringWriter));
            ErrorReporter.report(this, "getTherapistDetails", stringWriter.toString(), requestQueue);
        } finally {
            hideProgress();
        }

    }

    /**
     * Called by Volley for network or server failures, including a timeout after the retries run
     * out.
     */
    private void onDetailsError(VolleyError volleyError) {
        hideProgress();
        StringWriter stringWriter = new StringWriter();
        volleyError.printStackTrace(new PrintWriter(stringWriter));
        ErrorReporter.report(this, "getTherapistDetails", stringWriter.toString(), requestQueue);
    }

    private void fetchReviews() {
        reviews = new ArrayList<>();
        ratingSum = 0;
        String url = getString(SecondaryStringIds.reviewsUrl);

        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("therapist_username", therapistUsername);
            params.put("action", "getReviews");

        } catch (JSONException e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            ErrorReporter.report(this, "getReviews", stringWriter.toString(), requestQueue);
        }

        showProgress();

        JsonObjectRequest reviewsRequest = new JsonObjectRequest(Request.Method.POST, url, params, this::onReviewsLoaded, this::onReviewsError);

        reviewsRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(reviewsRequest);
    }

    /**
     * Each row's rating is added to ratingSum. For example, ratings 4, 5 and 3 give a sum of 12
     * and an average of 12 / 3 = 4.0.
     */
    private void onReviewsLoaded(JSONObject response) {
        try {
            JSONObject result = (JSONObject) response.get("result");

            boolean success = Boolean.parseBoolean(result.getString("success"));

            if (success) {
                JSONArray rows = result.getJSONArray("data");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    lastRating = row.getInt("rating");
                    ratingSum += lastRating;

                    // The user's own row is found by a case-insensitive username match and copied
                    // into userReview for the dialog.
                    if (username.equalsIgnoreCase(row.getString("username"))) {
                        hasUserReview = true;
                        userReview.setRating(row.getInt("rating"));
                        userReview.setTherapist(row.getString("therapist"));
                        userReview.setReview(row.getString("review"));
                        userReview.setId(row.getInt("id"));
                        userReview.setUsername(row.getString("username"));
                        userReview.setName(row.getString("name"));
                    }
                    newReview = new Review();
                    newReview.setRating(row.getInt("rating"));
                    newReview.setTherapist(row.getString("therapist"));
                    newReview.setReview(row.getString("review"));
                    newReview.setId(row.getInt("id"));
                    newReview.setUsername(row.getString("username"));
                    newReview.setName(row.getString("name"));

                    reviews.add(newReview);
                }
                if (rows.length() > 0) {
                    // The float cast keeps the fraction: a sum of 13 over 3 rows gives about 4.33
                    // rather than 4.
                    averageRating = (float) ratingSum / rows.length();
                }

                // Without an existing review, prefill the user's review with therapist and user for the rating dialog

                if (!hasUserReview) {
                    userReview.setTherapist(therapistUsername);
                    userReview.setUsername(username);
                }

                // String.valueOf prints the raw float, so an average of 13 / 3 shows as
                // "4.3333335".
                ratingText.setText(String.valueOf(averageRating));
                // Each load builds a new adapter and layout manager, replacing whatever list was
                // shown before.
                ReviewsAdapter adapter = new ReviewsAdapter(reviews);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
                reviewsList.setLayoutManager(layoutManager);
                reviewsList.setAdapter(adapter);
            }
        } catch (Throwable t) {
            StringWriter stringWriter = new StringWriter();
            t.printStackTrace(new PrintWriter(stringWriter));
            ErrorReporter.report(this, "getReviews", stringWriter.toString(), requestQueue);
        } finally {
            hideProgress();
        }
    }

    private void onReviewsError(VolleyError volleyError) {
        hideProgress();
        StringWriter stringWriter = new StringWriter();
        volleyError.printStackTrace(new PrintWriter(stringWriter));
        ErrorReporter.report(this, "getReviews", stringWriter.toString(), requestQueue);
    }

    /**
     * The username and therapist come from the dialog's arguments, not from this screen's fields.
     */
    @Override
    public void submitRating(String comments, float rating, String username, String therapist) {
        String url = getString(SecondaryStringIds.reviewsUrl);


        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("therapist_username", therapist);
            params.put("action", "updateReview");
            params.put("review", comments);
            // The float rating is truncated to an int, so 3.5 is sent as 3.
            params.put("rating", (int) rating);
        } catch (JSONException e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            ErrorReporter.report(this, "submitRating", stringWriter.toString(), requestQueue);
        }

        showProgress();

        JsonObjectRequest ratingRequest = new JsonObjectRequest(Request.Method.POST, url, params, this::onRatingSubmitted, this::onRatingError);

        ratingRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(ratingRequest);
    }

    /**
     * An unreadable reply counts as failure. It shows the rating error text, reports the
     * exception, and falls through to the failure toast because success stays false.
     */
    private void onRatingSubmitted(JSONObject result) {
        try {
            boolean success = false;
            try {
                JSONObject res = (JSONObject) result.get("result");
                success = Boolean.parseBoolean(res.getString("success"));
            } catch (JSONException e) {
                TextView ratingError = findViewById(SecondaryViewIds.ratingError);
                ratingError.setVisibility(View.GONE);
                ratingError.setVisibility(View.VISIBLE);
                StringWriter stringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(stringWriter));
                ErrorReporter.report(this, "submitRating", stringWriter.toString(), requestQueue);

            }
            if (success) {
                Toast.makeText(this, getString(SecondaryStringIds.ratingSubmitted), Toast.LENGTH_SHORT).show();
                // On success the reviews are fetched again so the average and the list include the
                // new rating.
                fetchReviews();//Refresh details
            } else {
                Toast.makeText(this, getString(SecondaryStringIds.ratingFailed), Toast.LENGTH_SHORT).show();
            }
            hideProgress();
        } catch (Throwable t) {
            hideProgress();
            StringWriter stringWriter = new StringWriter();
            t.printStackTrace(new PrintWriter(stringWriter));
            ErrorReporter.report(this, "submitRating", stringWriter.toString(), requestQueue);
        }
    }

    /**
     * Reported under its own tag, which differs from the "submitRating" tag used for parse errors
     * in this flow.
     */
    private void onRatingError(VolleyError volleyError) {
        hideProgress();
        StringWriter stringWriter = new StringWriter();
        volleyError.printStackTrace(new PrintWriter(stringWriter));
        ErrorReporter.report(this, "updateRatings-onErrorResponse", stringWriter.toString(), requestQueue);
    }

    /**
     * The null check means an overlay missing from the layout is simply skipped rather than
     * causing a crash.
     */
    public void showProgress(){
        if(loadingOverlay!=null){
            loadingOverlay.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress(){
        if(loadingOverlay!=null){
            loadingOverlay.setVisibility(View.GONE);
        }
    }

}
