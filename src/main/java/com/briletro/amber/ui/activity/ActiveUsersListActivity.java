/*
 * Shows a list of active user profiles fetched from the server and lets the viewer narrow it with
 * a filter dialog. onCreate builds the views, starts loadActiveUsers and attaches an adapter over
 * the users list. The POST's reply lands in onUsersResponse, which appends into that same list and
 * notifies the adapter. Volley delivers replies on the main thread after onCreate returns, so the
 * adapter is in place by then. The filter dialog calls back into applyFilter, which builds
 * filteredUsers from users and swaps the RecyclerView's adapter, and into clearFilters, which
 * replaces users with a fresh list, reloads it and rebinds the adapter. A full-screen progress
 * overlay is shown while a request is pending and hidden when it completes or fails.
 */
package com.briletro.amber.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briletro.amber.R;

import app.ui.LocaleActivity;
import app.ui.dialog.ActiveUserFilterDialog;
import app.ui2.ActiveUsersAdapter;

import model.FilterCriteria;
import model.UserProfile;

import callback.FilterCallback;
import callback.ResetCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import util.ErrorReporter;
import util.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

public class ActiveUsersListActivity extends LocaleActivity implements FilterCallback, ResetCallback {

    /**
     * Static, so it is shared by every instance and reachable from other classes; onCreate resets
     * it to an empty list. applyFilter works on its own parameter of the same name, not on this
     * field.
     */
    public static ArrayList<FilterCriteria> filterCriteria;
    private FrameLayout progressLayout;
    /**
     * Full list from the server, handed to the adapter built in onCreate and in clearFilters;
     * onUsersResponse appends to it and then calls notifyDataSetChanged.
     */
    private ArrayList<UserProfile> users;
    /**
     * Rebuilt from scratch on each applyFilter call and shown in place of users while a filter is
     * applied.
     */
    private ArrayList<UserProfile> filteredUsers;
    private RecyclerView recyclerView;
    /**
     * Session username read in onCreate and passed to every adapter this class builds.
     */
    private String username;

    private RequestQueue requestQueue;
    /**
     * Replaced by a new dialog on each filter click.
     */
    private ActiveUserFilterDialog filterDialog;

    private void onBackClick(View view) {
        finish();
    }

    private void onFilterClick(View view) {
        // The activity is passed twice, as FilterCallback and as ResetCallback, so the dialog can
        // reach applyFilter and clearFilters; the dialog also gets the activity's request queue.
        filterDialog = new ActiveUserFilterDialog(this, this, this, requestQueue);
        if (!filterDialog.isShowing()) {
            if (filterDialog != null) {
                filterDialog.show();
            }
        }
    }

    /**
     * Expects {"result": {"success": "true", "data": [...]}}; success is read as text and parsed,
     * so anything but "true" (in any letter case) leaves users unchanged. Each data entry needs
     * all ten fields or getString throws JSONException. Users parsed before a bad entry stay in
     * the list, the adapter is not notified, and the error goes to ErrorReporter. The finally
     * block hides the overlay on every outcome.
     */
    private void onUsersResponse(JSONObject response) {
        try {
            JSONObject result = response.getJSONObject("result");
            if (Boolean.parseBoolean(result.getString("success"))) {
                JSONArray jsonArray = result.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject oneUser = jsonArray.getJSONObject(i);
                    // Appends rather than replaces, so clearFilters hands in a fresh list before
                    // reloading; otherwise earlier entries would appear again.
                    users.add(new UserProfile(oneUser.getString("name"), oneUser.getString("address"), oneUser.getString("age"), oneUser.getString("username"), oneUser.getString("allergies"), oneUser.getString("education"), oneUser.getString("occupation"), oneUser.getString("gender"), oneUser.getString("illnesses"), oneUser.getBoolean("married")));
                }
                // The list on screen holds these users: it is told that they arrived.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        } catch (JSONException e) {
            // The stack trace is turned into text so it can be passed to ErrorReporter with a tag
            // naming the step.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String excep = sw.toString();
            ErrorReporter.report(ActiveUsersListActivity.this, "showActiveUser", excep, requestQueue);
        } finally {
            hideProgress();
        }
    }

    /**
     * A failed request hides the overlay and says so; users keeps its contents.
     */
    private void onUsersError(VolleyError error) {
        hideProgress();
        Toast.makeText(this, R.string.connectionErrorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_users_list);
        try {

            TextView txtFilter = findViewById(R.id.txtFilter);
            recyclerView = findViewById(R.id.rclActiveUsers);
            ImageView backButton = findViewById(R.id.imgThpCalendar);

            // The queue is created before the first request that uses it and before the later
            // ErrorReporter calls that are given it.
            requestQueue = Volley.newRequestQueue(this);

            progressLayout = findViewById(R.id.progressBarHolder);
            // Stays hidden until loadActiveUsers calls showProgress.
            progressLayout.setVisibility(View.GONE);

            // Recreating the activity also empties the static filterCriteria.
            filterCriteria = new ArrayList<>();
            users = new ArrayList<>();
            filteredUsers = new ArrayList<>();

            backButton.setOnClickListener(this::onBackClick);
            username = SessionManager.getInstance(this).getString("Th_Username");

            // The request is only queued here; its reply cannot be handled before onCreate
            // finishes, so setting the adapter afterwards still lets onUsersResponse notify it.
            loadActiveUsers();

            ActiveUsersAdapter usersAdapter = new ActiveUsersAdapter(this, users, username);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(ActiveUsersListActivity.this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(usersAdapter);

            txtFilter.setOnClickListener(this::onFilterClick);

        }catch (Exception exception){
            // Any failure while wiring the screen is reported instead of ending the activity;
            // views set up before the failing step keep working.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            String excep = sw.toString();
            ErrorReporter.report(ActiveUsersListActivity.this, "onCreate", excep, requestQueue);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The up arrow in the action bar closes the screen like the back image.
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only entry 0 of the list is read. Each pass of the loop over users tests one user, appends
     * matches to filteredUsers and sets a new adapter over filteredUsers, so after the last pass
     * the list shows every match in the order of users. If users is empty the loop never runs and
     * the screen keeps what it showed. Any exception, such as a non-numeric age, is reported and
     * leaves the screen as the last completed pass set it.
     */
    @Override
    public void applyFilter(ArrayList<FilterCriteria> filterCriteria) {
        try {
            // Reset before the null checks, so even an early return leaves no earlier matches in
            // filteredUsers.
            filteredUsers = new ArrayList<>();

            if (filterCriteria == null)
                return;

            if (users == null)
                return;

            // The dialog passes one entry per age range, null when unticked: with none ticked
            // there is no age filter.
            FilterCriteria criteria = filterCriteria.get(0);
            // Example: ranges [null, null, null] become a criteria with null ranges, which sends
            // each user through the branches without age checks below. The list passed in is
            // changed in place, so the caller's list sees the change.
            if (criteria.getAgeRanges() != null && criteria.getAgeRanges().stream().allMatch(java.util.Objects::isNull))
                filterCriteria.set(0, new FilterCriteria(criteria.getGender(), criteria.isMarried(), criteria.getAllergies(), criteria.getIllnesses(), null, criteria.isMarriedSelected()));

            for (int i = 0; i < users.size(); i++) {
                ActiveUsersAdapter usersAdapter;
                RecyclerView.LayoutManager mLayoutManager;
                // Chooses by whether any criterion other than age is set; an empty gender,
                // allergies or illnesses string and an unselected marriage choice count as not
                // set. With at least one set, a user must meet all of them and, when age ranges
                // are given, fall in at least one range.
                if (!filterCriteria.get(0).getGender().isEmpty() || filterCriteria.get(0).isMarriedSelected() || !filterCriteria.get(0).getAllergies().isEmpty() || !filterCriteria.get(0).getIllnesses().isEmpty()) {
                    if (!(filterCriteria.get(0).getAgeRanges() == null)) {
                        for (int l = 0; l < filterCriteria.get(0).getAgeRanges().size(); l++) {

                            if (!(filterCriteria.get(0).getAgeRanges().get(l) == null)) {

                                // Age ranges have the form "min–max" (en dash), max exclusive
                                String firstAge = filterCriteria.get(0).getAgeRanges().get(l).split("–")[0];
                                String secondAge = filterCriteria.get(0).getAgeRanges().get(l).split("–")[1];

                                // Example: "18–30" gives 18 and 30, so ages 18 through 29 match
                                // and 30 does not. A range without the en dash makes index 1
                                // throw, which ends the whole filter through the catch.
                                int firstNum = Integer.parseInt(firstAge);
                                int secondNum = Integer.parseInt(secondAge);

                                // Age is stored as text and parsed again on each comparison.
                                if (firstNum <= Integer.parseInt(users.get(i).getAge()) && Integer.parseInt(users.get(i).getAge()) < secondNum) {

                                    // Gender and the text criteria compare ignoring case and must
                                    // equal the whole value; an empty criterion accepts every
                                    // user.
                                    if (filterCriteria.get(0).getGender().isEmpty() || filterCriteria.get(0).getGender().equalsIgnoreCase(users.get(i).getGender())) {

                                        // Married status counts only when the marriage choice is
                                        // selected; otherwise married and unmarried users both
                                        // pass.
                                        if (filterCriteria.get(0).isMarriedSelected()) {
                                            // A user whose age lies in two overlapping ranges
                                            // passes this test once per range and is added twice.
                                            if (filterCriteria.get(0).isMarried() == users.get(i).isMarried()) {

                                                if (filterCriteria.get(0).getAllergies().isEmpty() || filterCriteria.get(0).getAllergies().equalsIgnoreCase(users.get(i).getAllergies())) {
                                                    if (filterCriteria.get(0).getIllnesses().equals("") || filterCriteria.get(0).getIllnesses().equalsIgnoreCase(users.get(i).getIllnesses())) {
                                                        filteredUsers.add(users.get(i));
                                                    }
                                                }
                                            }
                                        } else {

                                            if (filterCriteria.get(0).getAllergies().equals("") || filterCriteria.get(0).getAllergies().equalsIgnoreCase(users.get(i).getAllergies())) {
                                                if (filterCriteria.get(0).getIllnesses().equals("") || filterCriteria.get(0).getIllnesses().equalsIgnoreCase(users.get(i).getIllnesses())) {
                                                    filteredUsers.add(users.get(i));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Both branches build the same adapter and layout; they differ only in the
                        // no-match toast.
                        if (!filteredUsers.isEmpty() && filteredUsers != null && filteredUsers.size() > 0) {
                            usersAdapter = new ActiveUsersAdapter(ActiveUsersListActivity.this, filteredUsers, username);
                            mLayoutManager = new LinearLayoutManager(ActiveUsersListActivity.this, LinearLayoutManager.VERTICAL, false);
                            recyclerView.setLayoutManager(mLayoutManager);
                        } else {
                            // Said once, after the last user, when nobody matched.
                            if (i == users.size() - 1)
                                Toast.makeText(ActiveUsersListActivity.this, getString(R.string.no_active_users_for_the_selection), Toast.LENGTH_SHORT).show();
                            usersAdapter = new ActiveUsersAdapter(ActiveUsersListActivity.this, filteredUsers, username);
                            mLayoutManager = new LinearLayoutManager(ActiveUsersListActivity.this, LinearLayoutManager.VERTICAL, false);
                            recyclerView.setLayoutManager(mLayoutManager);
                        }
                    } else {
                        // No age ranges: the same checks as the branch above, but each user is
                        // added at most once per pass.
                        if ((filterCriteria.get(0).getGender().isEmpty()) || filterCriteria.get(0).getGender().equalsIgnoreCase(users.get(i).getGender())) {

                            if ((!filterCriteria.get(0).isMarriedSelected() || filterCriteria.get(0).isMarried() == users.get(i).isMarried())) {
                                if (filterCriteria.get(0).getAllergies().isEmpty() || filterCriteria.get(0).getAllergies().equalsIgnoreCase(users.get(i).getAllergies())) {
                                    if (filterCriteria.get(0).getIllnesses().isEmpty() || filterCriteria.get(0).getIllnesses().equalsIgnoreCase(users.get(i).getIllnesses())) {
                                        filteredUsers.add(users.get(i));
                                    }
                                }
                            }
                        }

                        if (!filteredUsers.isEmpty() && filteredUsers != null && filteredUsers.size() > 0) {
                            usersAdapter = new ActiveUsersAdapter(ActiveUsersListActivity.this, filteredUsers, username);
                            mLayoutManager = new LinearLayoutManager(ActiveUsersListActivity.this, LinearLayoutManager.VERTICAL, false);
                            recyclerView.setLayoutManager(mLayoutManager);
                        } else {
                            // Said once, after the last user, when nobody matched.
                            if (i == users.size() - 1)
                                Toast.makeText(ActiveUsersListActivity.this, getString(R.string.no_active_users_for_the_selection), Toast.LENGTH_SHORT).show();
                            usersAdapter = new ActiveUsersAdapter(ActiveUsersListActivity.this, filteredUsers, username);
                            mLayoutManager = new LinearLayoutManager(ActiveUsersListActivity.this, LinearLayoutManager.VERTICAL, false);
                            recyclerView.setLayoutManager(mLayoutManager);
                        }
                    }

                } else {
                    // Only age criteria are set: a user is added once for each range that contains
                    // its age.
                    if (!(filterCriteria.get(0).getAgeRanges() == null)) {

                        for (int l = 0; l < filterCriteria.get(0).getAgeRanges().size(); l++) {

                            if (!(filterCriteria.get(0).getAgeRanges().get(l) == null)) {


                                String firstAge = filterCriteria.get(0).getAgeRanges().get(l).split("–")[0];
                                String secondAge = filterCriteria.get(0).getAgeRanges().get(l).split("–")[1];

                                int firstNum = Integer.parseInt(firstAge);
                                int secondNum = Integer.parseInt(secondAge);

                                if (firstNum <= Integer.parseInt(users.get(i).getAge()) && Integer.parseInt(users.get(i).getAge()) < secondNum) {

                                    filteredUsers.add(users.get(i));
                                }


                            }

                        }

                        if (!filteredUsers.isEmpty() && filteredUsers != null && filteredUsers.size() > 0) {
                            usersAdapter = new ActiveUsersAdapter(ActiveUsersListActivity.this, filteredUsers, username);
                            mLayoutManager = new LinearLayoutManager(ActiveUsersListActivity.this, LinearLayoutManager.VERTICAL, false);
                            recyclerView.setLayoutManager(mLayoutManager);
                        } else {
                            // Said once, after the last user, when nobody matched.
                            if (i == users.size() - 1)
                                Toast.makeText(ActiveUsersListActivity.this, getString(R.string.no_active_users_for_the_selection), Toast.LENGTH_SHORT).show();
                            usersAdapter = new ActiveUsersAdapter(ActiveUsersListActivity.this, filteredUsers, username);
                            mLayoutManager = new LinearLayoutManager(ActiveUsersListActivity.this, LinearLayoutManager.VERTICAL, false);
                            recyclerView.setLayoutManager(mLayoutManager);
                        }
                    } else {
                        // Nothing is set at all: no user is added, the list ends empty and the
                        // toast appears after the last pass.
                        if (i == users.size() - 1)
                            Toast.makeText(ActiveUsersListActivity.this, getString(R.string.no_active_users_for_the_selection), Toast.LENGTH_SHORT).show();
                        usersAdapter = new ActiveUsersAdapter(ActiveUsersListActivity.this, filteredUsers, username);
                        mLayoutManager = new LinearLayoutManager(ActiveUsersListActivity.this, LinearLayoutManager.VERTICAL, false);
                        recyclerView.setLayoutManager(mLayoutManager);
                    }
                }
                // Set on every pass, so the list on screen grows as the loop goes; the adapter
                // from the final pass is the one that stays.
                recyclerView.setAdapter(usersAdapter);
            }
        }catch (Exception exception){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            String excep = sw.toString();
            ErrorReporter.report(ActiveUsersListActivity.this, "applyFilter", excep, requestQueue);
        }
    }

    @Override
    public void clearFilters() {
        // A new list object is needed because the shown adapter holds the old one; onUsersResponse
        // appends into whatever users refers to when the reply arrives.
        users = new ArrayList<>();
        loadActiveUsers();

        // Bound at once to the still-empty list; onUsersResponse fills it and notifies this
        // adapter. filteredUsers keeps its last contents but is no longer shown.
        ActiveUsersAdapter usersAdapter = new ActiveUsersAdapter(ActiveUsersListActivity.this, users, username);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(ActiveUsersListActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(usersAdapter);

    }


    public void hideProgress() {
        // progressLayout is null until onCreate finds it, so calls before then do nothing; the
        // same holds for showProgress.
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posts {"action": "getActiveUserProfiles"} to the URL from resources and returns at once; the
     * reply goes to onUsersResponse or onUsersError, both of which hide the overlay shown here.
     */
    public void loadActiveUsers() {
        try {

            JSONObject params = new JSONObject();

            try {
                params.put("action", "getActiveUserProfiles");
            } catch (JSONException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String excep = sw.toString();
                ErrorReporter.report(ActiveUsersListActivity.this, "showActiveUser", excep, requestQueue);
            }

            showProgress();

            String url = getString(R.string.list_of_user_appointment_url);
            JsonObjectRequest usersRequest = new JsonObjectRequest(Request.Method.POST, url, params, this::onUsersResponse, this::onUsersError);
            // Waits up to 60 s for the first try and allows one retry, with a backoff multiplier
            // of 1.0.
            usersRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
            requestQueue.add(usersRequest);
        }catch (Exception exception){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            String excep = sw.toString();
            ErrorReporter.report(ActiveUsersListActivity.this, "showActiveUser", excep, requestQueue);
        }
    }

    public void showProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }
}
