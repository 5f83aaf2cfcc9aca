/*
 * Dialog that loads user profiles from a server and lets the user pick one. setupViews, called
 * from onCreate, creates a Volley queue and sends one POST whose body carries the action
 * getActiveUserProfiles; a progress overlay shows until the response is handled. parseUsers turns
 * each element of result.data into a UserProfile, stores it in users and binds the list to the
 * ListView. Tapping a row passes that profile to the listener and closes the dialog, and a failed
 * request shows a toast and closes it.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import model.UserProfile;

import listener.UserSelectListener;

import com.briletro.amber.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import util.ErrorReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import app.ui2.UserListAdapter;

public class ActiveUsersDialog  extends Dialog {
    private ListView userList;
    /**
     * Replaced with a fresh list by fetchActiveUsers and filled by parseUsers. Row positions match
     * this list because the adapter is built from it.
     */
    private ArrayList<UserProfile> users;
    private FrameLayout progressHolder;
    private RequestQueue mRequestQueue;
    private final Activity activity;
    private final UserSelectListener listener;
    private UserListAdapter adapter;

    public ActiveUsersDialog(Activity activity, UserSelectListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_users_list);
        progressHolder = findViewById(R.id.progressBarHolder);
        // Starts hidden; fetchActiveUsers shows it just before the request is queued.
        progressHolder.setVisibility(View.GONE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setupViews();
        // Back presses and outside taps do not close the dialog.
        setCancelable(false);
    }

    private void setupViews() {
        userList = findViewById(R.id.listActiveUsers);
        // Each dialog creates its own queue, and parse failures use the same queue to reach
        // ErrorReporter.
        mRequestQueue = Volley.newRequestQueue(activity);
        fetchActiveUsers();

        userList.setOnItemClickListener((AdapterView<?> adapterView, View view, int i, long l) -> {
            // Index i is a valid position in users, because the adapter that produced the row was
            // built over this list.
            UserProfile user = users.get(i);
            listener.onUserSelected(user);
            dismiss();
        });
    }

    private void parseUsers(JSONObject jsonObject) {
        try {
            JSONObject result = jsonObject.getJSONObject("result");
            // success is read as a string and parsed, so only "true" in any letter case counts.
            // Anything else leaves the list with no adapter.
            boolean success = Boolean.parseBoolean(result.getString("success"));
            if(success) {
                JSONArray userJSONArray = result.getJSONArray("data");
                for (int i = 0; i < userJSONArray.length(); i++) {
                    JSONObject user = userJSONArray.getJSONObject(i);
                    // Every field is required. A missing key throws JSONException before the
                    // adapter is set, so profiles already parsed are not shown.
                    UserProfile userProfile = new UserProfile(user.getString("name"), user.getString("address"), user.getString("age"), user.getString("username"), user.getString("allergies"), user.getString("education"), user.getString("occupation"), user.getString("gender"), user.getString("illnesses"), user.getBoolean("married"));
                    users.add(userProfile);
                }
                adapter = new UserListAdapter(activity, users);
                userList.setAdapter(adapter);
            }
        } catch (JSONException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsStrings = sw.toString();
            ErrorReporter.report(activity, "showActiveUser", exceptionAsStrings, mRequestQueue);
        } finally {
            // The finally block hides the overlay whether parsing succeeds, throws, or finds
            // success false.
            hideProgress();
        }
    }

    /**
     * A failed request clears the progress view, says so and closes the dialog, which cannot be
     * cancelled.
     */
    private void onFetchError(VolleyError volleyError) {
        hideProgress();
        Toast.makeText(activity, R.string.connectionErrorMessage, Toast.LENGTH_LONG).show();
        dismiss();
    }

    private void fetchActiveUsers() {
        users = new ArrayList<>();
        JSONObject jsonBody = new JSONObject();
        try {
            // If put fails, the error is reported and the request is still sent with the body as
            // built.
            jsonBody.put("action", "getActiveUserProfiles");
        } catch (JSONException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsStrings = sw.toString();
            ErrorReporter.report(activity, "showActiveUser", exceptionAsStrings, mRequestQueue);
        }
        showProgress();
        String url = activity.getString(R.string.list_of_user_appointment_url);
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.POST, url, jsonBody, this::parseUsers, this::onFetchError);
        // Sets a 60000 ms timeout, one retry and a backoff multiplier of 1.0. Volley increases the
        // timeout by timeout × multiplier, so the retry waits 120000 ms.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
        mRequestQueue.add(jsonReq);
    }

    /**
     * The null check lets these be called before onCreate has looked up the overlay without
     * throwing.
     */
    public void hideProgress(){
        if(progressHolder!=null)
            progressHolder.setVisibility(View.GONE);
    }

    public void showProgress() {
        if(progressHolder!=null)
            progressHolder.setVisibility(View.VISIBLE);
    }
}
