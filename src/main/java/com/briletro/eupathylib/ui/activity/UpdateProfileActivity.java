/*
 * Shows and edits the signed-in user's profile. On creation it reads the username and account tier
 * from the session, fills two spinners, and posts a getDetails request whose reply fills the text
 * fields and spinner selections. The spinner listeners keep the gender and married fields in step
 * with the chosen labels. The save button checks each text field in turn, then posts the whole
 * profile to the same URL. Both requests use one Volley queue owned by the activity, with
 * showProgress and hideProgress around each call, and a bottom bar opens the other screens,
 * sending non-gold users to a subscription flow instead of chat.
 */
package com.briletro.eupathylib.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;

import app.res.AppDrawables;
import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryResIds;
import app.res.SecondaryStringIds;
import app.ui.LocaleActivity;
import app.billing.SubscriptionManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.textfield.TextInputLayout;

import model.AccountTier;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import util.ErrorReporter;
import util.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

public class UpdateProfileActivity extends LocaleActivity {
    // Username
    private String userName;
    /**
     * Parsed from the session's Role string in onCreate; the navigation listener compares it with
     * AccountTier.GOLD to choose between opening chat and starting a subscription.
     */
    protected AccountTier userRole;
    /**
     * Created in onCreate and used for the load, the update and every ErrorReporter call, so it
     * must exist before any of them run.
     */
    protected RequestQueue requestQueue;
    /**
     * Overlay shown while a request is in flight; it starts hidden and is changed only through
     * showProgress and hideProgress.
     */
    protected FrameLayout progressLayout;
    private BottomNavigationView bottomNavigation;
    /**
     * Lowercase values posted as married and gender on save. They start empty and are overwritten
     * by the spinner listeners, so the label selected when Save is pressed decides what is sent.
     */
    private String married = "";
    private String gender = "";

    /**
     * onProfileLoaded selects items by index 0, 1 and 2, so the item order built in onCreate must
     * stay the same.
     */
    AppCompatSpinner genderSpinner, marriedSpinner;

    @Override
    protected void onDestroy() {
        // The screen's queue and its threads end with it
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityUpdateProfile);

        // The username goes into both request bodies and into the subscription flow.
        userName = SessionManager.getInstance(this).getString("Username");
        userRole = AccountTier.fromString(SessionManager.getInstance(this).getString("Role"));
        // Request queue for the profile calls
        requestQueue = Volley.newRequestQueue(this);

        progressLayout = findViewById(SecondaryViewIds.progressLayout);
        progressLayout.setVisibility(View.GONE);
        List<String> genders = new ArrayList<>();
        List<String> marriedStates = new ArrayList<>();
        // Enable left arrow press for activity.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(AppDrawables.backIcon);
        actionBar.setDisplayHomeAsUpEnabled(true);
        genderSpinner = findViewById(SecondaryViewIds.genderSpinner);
        marriedSpinner = findViewById(SecondaryViewIds.marriedSpinner);
        // Index 0 is Unknown in both lists, and onProfileLoaded relies on this order when it maps
        // a stored value to a position.
        genders.add("Unknown");
        genders.add("Male");
        genders.add("Female");
        marriedStates.add("Unknown");
        marriedStates.add("Married");
        marriedStates.add("Unmarried");

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item,genders);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        ArrayAdapter<String> marriedAdapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_spinner_item,marriedStates);
        marriedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        marriedSpinner.setAdapter(marriedAdapter);


        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the label to the value posted on save; the final else takes every other
                // label, which with this list is only Female. For example, choosing Male sets
                // gender to male.
                if (parent.getSelectedItem().toString().equalsIgnoreCase("Unknown")) {
                    gender = "unknown";
                } else if (parent.getSelectedItem().toString().equalsIgnoreCase("Male")) {
                    gender = "male";
                }
                else gender = "female";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        marriedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same pattern as gender: Unknown and Married match by name, and any other label,
                // here only Unmarried, becomes unmarried.
                if (parent.getSelectedItem().toString().equalsIgnoreCase("Unknown")) {
                    married = "unknown";
                } else if (parent.getSelectedItem().toString().equalsIgnoreCase("Married")) {
                    married = "married";
                }
                else married = "unmarried";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Load profile information from server
        loadProfile();

        // The load request is already queued at this point, but Volley delivers its reply on the
        // main thread after onCreate returns, so the views set up here are ready when it arrives.
        ImageButton saveButton = findViewById(SecondaryViewIds.saveButton);
        // Save button updates the profile
        saveButton.setOnClickListener(this::onSaveClicked);

        bottomNavigation = findViewById(SecondaryViewIds.bottomNavigation);
        // The listener is not attached yet, so this first selection of the profile item starts no
        // navigation.
        bottomNavigation.setSelectedItemId(SecondaryViewIds.navProfile);
        bottomNavigation.setOnItemSelectedListener(navigationListener);
    }

    // Handler for clicks on navigation items
    @SuppressLint("NonConstantResourceId")
    private final NavigationBarView.OnItemSelectedListener navigationListener =
            new NavigationBarView.OnItemSelectedListener() {
                // Returns true in every branch, so the bar accepts the tap and marks the item
                // selected. Only the dashboard, gold chat, therapists and appointments branches
                // call startActivity, and this screen stays open underneath.
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    Intent intent;
                    if (item.getItemId() == SecondaryViewIds.navDashboard) {
                        intent = new Intent(UpdateProfileActivity.this, DashboardActivity.class);
                    } else if (item.getItemId() == SecondaryViewIds.navChat) {
                        // Example: a user whose Role parses to any tier other than GOLD gets the
                        // subscription flow and no new screen, while a GOLD user gets
                        // ChatListActivity.
                        if (userRole != AccountTier.GOLD) {
                            // Users without the gold tier are offered a subscription instead
                            new SubscriptionManager(UpdateProfileActivity.this, userName).startSubscriptionFlow();
                            return true;
                        }
                        else
                            intent = new Intent(UpdateProfileActivity.this, ChatListActivity.class);
                    } else if (item.getItemId() == SecondaryViewIds.navTherapists) {
                        intent = new Intent(UpdateProfileActivity.this, TherapistActivity.class);
                    } else if (item.getItemId() == SecondaryViewIds.navAppointments) {
                        intent = new Intent(UpdateProfileActivity.this, ShowBookedAppointmentsActivity.class);
                    } else if (item.getItemId() == SecondaryViewIds.navProfile) {
                        // Profile is this screen, so nothing is started; unrecognised item ids are
                        // ignored the same way.
                        return true;
                    } else {
                        return true;
                    }
                    startActivity(intent);
                    return true;
                }
            };

    // Close this screen when the up arrow is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        // Runs when the user comes back from a screen the bar opened, which left that item
        // highlighted. Reselecting profile fires the listener once, and it returns true for
        // navProfile without starting anything.
        super.onRestart();
        // Highlight the profile tab again
        bottomNavigation.setSelectedItemId(SecondaryViewIds.navProfile);
        bottomNavigation.setOnItemSelectedListener(navigationListener);
    }

    /////////////////////////////////////////
    // Functions to process profile update //
    /////////////////////////////////////////
    // Function to handle "Save" button click
    private void onSaveClicked(View v) {
        updateProfile();
    }

    private void updateProfile() {

        // This is the URL loadProfile also posts to; the update body has no action key, while the
        // load body sets action to getDetails.
        String postUrl = getString(SecondaryStringIds.profileUrl);
        JSONObject postData = new JSONObject();

        try {

            TextView ageView = findViewById(SecondaryViewIds.ageInput);
            TextView phoneView = findViewById(SecondaryViewIds.phoneInput);
            TextView addressView =  findViewById(SecondaryViewIds.addressInput);
            TextView educationView = findViewById(SecondaryViewIds.educationInput);
            TextView occupationView = findViewById(SecondaryViewIds.occupationInput);
            TextView allergiesView = findViewById(SecondaryViewIds.allergiesInput);
            TextView illnessesView = findViewById(SecondaryViewIds.illnessesInput);




            // Values are posted exactly as typed. Only the emptiness checks below trim them, so a
            // field holding only spaces counts as empty.
            String age = ageView.getText().toString();
            String phone = phoneView.getText().toString();
            String address = addressView.getText().toString();
            String education = educationView.getText().toString();
            String occupation = occupationView.getText().toString();
            String allergies = allergiesView.getText().toString();
            String illnesses = illnessesView.getText().toString();

            TextInputLayout ageViewLayout=findViewById(SecondaryViewIds.ageLayout);
            // Checks run in field order and stop at the first failure, so each press flags at most
            // one field. Fields before the failing one get their error cleared, and fields after
            // it keep their earlier state.
            if (TextUtils.isEmpty(age.trim())) {
                ageViewLayout.setError(getString(SecondaryStringIds.ageRequired));
                return;
            } else ageViewLayout.setError(null);

            TextInputLayout phoneViewLayout=findViewById(SecondaryViewIds.phoneLayout);
            if (TextUtils.isEmpty(phone.trim())) {
                phoneViewLayout.setError(getString(SecondaryStringIds.phoneRequired));
                return;
            } else phoneViewLayout.setError(null);

            // Rejects a phone made only of zeros: 0000 fails, while 0123 passes because the regex
            // needs every character to be 0.
            if (phone.trim().matches("^[0]+$")){
                phoneViewLayout.setError(getString(SecondaryStringIds.phoneInvalid));
                return;
            } else phoneViewLayout.setError(null);

            TextInputLayout addressViewLayout=findViewById(SecondaryViewIds.addressLayout);
            if (TextUtils.isEmpty(address.trim())) {
                addressViewLayout.setError(getString(SecondaryStringIds.addressRequired));
                return;
            } else addressViewLayout.setError(null);

            TextInputLayout educationViewLayout=findViewById(SecondaryViewIds.educationLayout);
            if (TextUtils.isEmpty(education.trim())) {
                educationViewLayout.setError(getString(SecondaryStringIds.educationRequired));
                return;
            } else educationViewLayout.setError(null);

            TextInputLayout occupationViewLayout=findViewById(SecondaryViewIds.occupationLayout);
            if (TextUtils.isEmpty(occupation.trim())) {
                occupationViewLayout.setError(getString(SecondaryStringIds.occupationRequired));
                return;
            } else occupationViewLayout.setError(null);

            TextInputLayout allergiesViewLayout=findViewById(SecondaryViewIds.allergiesLayout);
            if (TextUtils.isEmpty(allergies.trim())) {
                allergiesViewLayout.setError(getString(SecondaryStringIds.allergiesRequired));
                return;
            } else allergiesViewLayout.setError(null);

            TextInputLayout illnessesViewLayout=findViewById(SecondaryViewIds.illnessesLayout);
            if (TextUtils.isEmpty(illnesses.trim())) {
                illnessesViewLayout.setError(getString(SecondaryStringIds.illnessesRequired));
                return;
            } else illnessesViewLayout.setError(null);


            // Reached only when all seven text fields pass. Gender and married come from the
            // spinner listeners, not from views.
            postData.put("username", userName);
            postData.put("age", age);
            postData.put("gender", gender);
            postData.put("phone", phone);
            postData.put("address", address);
            postData.put("education", education);
            postData.put("occupation", occupation);
            postData.put("married",married);
            postData.put("allergies", allergies);
            postData.put("illnesses", illnesses);

        } catch (JSONException e) {
            // The stack trace is written into a StringWriter so ErrorReporter receives it as text,
            // tagged with the name of the flow.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(UpdateProfileActivity.this, "onUpdateProfile", errors.toString(), requestQueue);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                postUrl, postData, this::onUpdateResponse, this::onUpdateError);
        // Volley policy of a 60000 ms timeout, one retry and backoff multiplier 1; the timeout
        // grows by itself times the multiplier, so the retry waits up to 120000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,1,1));

        // Shown before queueing; the response and error handlers each hide it again.
        showProgress();
        requestQueue.add(jsonObjectRequest);
    }

    private void onUpdateResponse(JSONObject response) {
        TextView statusMsg;
        try {
            boolean success;
            JSONObject result;

            try {
                // A missing result object or success key goes to the inner catch, which reports it
                // and treats the save as failed. parseBoolean gives true only for "true" in any
                // case, so "True" succeeds and "yes" fails.
                result = (JSONObject) response.get("result");
                success = Boolean.parseBoolean(result.getString("success"));
            } catch (JSONException exception) {
                statusMsg = findViewById(SecondaryViewIds.statusMessage);
                statusMsg.setVisibility(View.GONE);
                statusMsg.setVisibility(View.VISIBLE);

                StringWriter errors = new StringWriter();
                exception.printStackTrace(new PrintWriter(errors));
                ErrorReporter.report(UpdateProfileActivity.this, "onUpdateProfile", errors.toString(), requestQueue);
                success = false;
            }
            // Every path through this if assigns statusMsg, which the shared setVisibility call
            // after it needs.
            if (success) {
                View statusPanel = findViewById(SecondaryViewIds.statusPanel);
                statusPanel.setVisibility(View.VISIBLE);

                statusMsg = findViewById(SecondaryViewIds.statusMessage);
                statusMsg.setText(SecondaryStringIds.profileUpdated);
                statusMsg.setTextColor(getResources().getColor(
                        SecondaryResIds.resourceId));
                statusMsg.setVisibility(View.GONE);
            } else {
                findViewById(SecondaryViewIds.statusPanel).setVisibility(View.VISIBLE);
                statusMsg = findViewById(SecondaryViewIds.statusMessage);
                statusMsg.setText(SecondaryStringIds.profileUpdateFailed);
                statusMsg.setVisibility(View.GONE);
            }
            // Hide, then show the status message again
            statusMsg.setVisibility(View.VISIBLE);

            hideProgress();
        } catch (Throwable exception) {
            hideProgress();
            StringWriter errors = new StringWriter();
            exception.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(UpdateProfileActivity.this, "onUpdateProfile", errors.toString(), requestQueue);
        }
    }

    private void onUpdateError(VolleyError error) {
        TextView statusMsg;
        try {
            // Timeouts after the retry, network failures and error status codes all arrive here.
            // The error object is not inspected, and the same failure text is shown for each.
            View statusPanel = findViewById(SecondaryViewIds.statusPanel);
            statusPanel.setVisibility(View.VISIBLE);

            statusMsg = findViewById(SecondaryViewIds.statusMessage);
            statusMsg.setText(SecondaryStringIds.profileUpdateFailed);
            statusMsg.setVisibility(View.GONE);

            // Hide, then show the status message again
            statusMsg.setVisibility(View.VISIBLE);

        } catch (Throwable exception) {
            StringWriter errors = new StringWriter();
            exception.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(UpdateProfileActivity.this, "onUpdateProfile-onErrorResponse", errors.toString(), requestQueue);
        } finally {
            // Hides the overlay whether or not showing the message threw.
            hideProgress();
        }
    }

    //////////////////////////////////////////
    // Functions to process profile loading //
    //////////////////////////////////////////
    private void loadProfile() {

        String postUrl = getString(SecondaryStringIds.profileUrl);
        JSONObject postData = new JSONObject();

        try {
            // The getDetails action asks for the stored profile of this username.
            postData.put("action", "getDetails");
            postData.put("username", userName);
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(UpdateProfileActivity.this, "populateProfile", errors.toString(), requestQueue);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                postUrl, postData, this::onProfileLoaded, this::onProfileError);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,1,1));

        showProgress();
        requestQueue.add(jsonObjectRequest);
    }

    private void onProfileLoaded(JSONObject response) {
        try {
            // Every key is read before success is checked, so a reply missing any of them throws
            // and is reported below instead of filling only some fields.
            JSONObject result = (JSONObject) response.get("result");
            boolean success = Boolean.parseBoolean(result.getString("success"));

            String age = result.getString("age");
            String userGender = result.getString("gender");
            String phone = result.getString("phone");
            String address = result.getString("address");
            String education = result.getString("education");
            String occupation = result.getString("occupation");
            String userMarried = result.getString("married");

            String allergies = result.getString("allergies");
            String illnesses = result.getString("illnesses");

            if (success) {
                TextView ageView = findViewById(SecondaryViewIds.ageInput);
                TextView phoneView = findViewById(SecondaryViewIds.phoneInput);
                TextView addressView =  findViewById(SecondaryViewIds.addressInput);
                TextView educationView = findViewById(SecondaryViewIds.educationInput);
                TextView occupationView = findViewById(SecondaryViewIds.occupationInput);
                TextView allergiesView = findViewById(SecondaryViewIds.allergiesInput);
                TextView illnessesView = findViewById(SecondaryViewIds.illnessesInput);

                // If any view is missing, nothing is filled, spinners included; the finally still
                // hides the overlay.
                if (ageView == null || phoneView == null
                        || addressView == null
                        || educationView == null || occupationView == null
                        || allergiesView == null
                        || illnessesView == null) return;

                ageView.setText(age);
                // Positions match the lists built in onCreate: Unknown 0, Male 1, anything else 2.
                // A stored MALE selects 1, and an empty string falls through to 2.
                if(userGender.equalsIgnoreCase("Unknown"))
                {
                    genderSpinner.setSelection(0);
                }
                else if(userGender.equalsIgnoreCase("Male"))
                {
                    genderSpinner.setSelection(1);
                }
                else
                    genderSpinner.setSelection(2);

                phoneView.setText(phone);
                addressView.setText(address);
                educationView.setText(education);
                occupationView.setText(occupation);
                illnessesView.setText(illnesses);
                allergiesView.setText(allergies);
                // Same mapping for married: Unknown 0, Married 1, and every other value, such as
                // unmarried, 2.
                if(userMarried.equalsIgnoreCase("Unknown"))
                {
                    marriedSpinner.setSelection(0);
                }
                else if(userMarried.equalsIgnoreCase("Married"))
                {
                    marriedSpinner.setSelection(1);
                }
                else
                    marriedSpinner.setSelection(2);
            }
        } catch (Throwable exception) {
            StringWriter errors = new StringWriter();
            exception.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(UpdateProfileActivity.this, "populateProfile", errors.toString(), requestQueue);
        } finally {
            hideProgress();
        }
    }

    private void onProfileError(VolleyError error) {
        // After a failed load the inputs keep their layout defaults, and the user can still edit
        // and save.
        hideProgress();

        StringWriter errors = new StringWriter();
        error.printStackTrace(new PrintWriter(errors));
        ErrorReporter.report(UpdateProfileActivity.this, "populateProfile", errors.toString(), requestQueue);
    }

    ///////////////////////////////
    // Progress bar related code //
    ///////////////////////////////
    public void showProgress() {
        // The null check covers a call made before onCreate assigns progressLayout; both helpers
        // are public, so code outside this class can call them too.
        if (progressLayout != null)
            progressLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        if (progressLayout != null)
            progressLayout.setVisibility(View.GONE);
    }
}
