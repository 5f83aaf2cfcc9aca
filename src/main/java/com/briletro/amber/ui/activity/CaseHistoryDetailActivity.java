/*
 * Lets a therapist edit an existing case note or add a new one, choosing add mode when the "from"
 * extra is "add". In edit mode the name, note and username come from intent extras. In add mode
 * the name field is hidden, and a spinner is filled from a POST that fetches active user profiles;
 * choosing an entry sets the username the note is sent for. Saving, or picking a user through the
 * dialog callback, validates the fields and POSTs an updateNote action. Success shows a toast and
 * closes the screen, and failure shows a message view. The progress overlay is shown before each
 * request and hidden in each response and error handler.
 */
package com.briletro.amber.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import listener.UserSelectListener;

import com.briletro.amber.R;
import com.google.android.material.textfield.TextInputLayout;

import app.ui.LocaleActivity;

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

import app.ui.dialog.ActiveUsersDialog;

import app.ui2.UserDropdownAdapter;

import model.UserProfile;

public class CaseHistoryDetailActivity extends LocaleActivity implements UserSelectListener {

    protected RequestQueue requestQueue;
    protected FrameLayout progressBar;
    /**
     * Holds the "from" extra and may become null when that extra is absent; every comparison is
     * written as "add".equalsIgnoreCase(source), so null simply counts as edit mode.
     */
    private String source = "";
    private EditText nameEditText;
    private AppCompatSpinner usernameSpinner;
    /**
     * Replaced with a new list at the start of each load and filled in server order; spinner
     * position i maps to activeUsers.get(i) because the adapter is built on this same list.
     */
    private ArrayList<UserProfile> activeUsers;
    /**
     * The user the note is posted for; set from the "username" extra, from a spinner selection, or
     * by onUserSelected, whichever happens last.
     */
    private String username;

    /**
     * Reads both fields, stops at the first failed check with an error on its input layout, and
     * otherwise queues the POST whose reply goes to onUpdateNoteResponse or onUpdateNoteError.
     */
    private void updateNote() {
        String url = getString(R.string.list_of_case_histories);
        JSONObject jsonObject = new JSONObject();
        try {
            TextView edtName = findViewById(R.id.EditName);
            TextView edtNote = findViewById(R.id.EditNote);

            String name = edtName.getText().toString();
            String note = edtNote.getText().toString();

            // The name is checked only in edit mode, because add mode hides the name field and
            // identifies the user through the spinner instead.
            if (!"add".equalsIgnoreCase(source)) {
                TextInputLayout nameInputLayout = findViewById(R.id.TextInputLayout_editName);
                // Trimming first makes whitespace-only input such as "   " count as empty.
                if (TextUtils.isEmpty(name.trim())) {
                    nameInputLayout.setError(getString(R.string.invalid_name));
                    return;
                } else {
                    // Clearing the error removes a message left by an earlier failed attempt.
                    nameInputLayout.setError(null);
                }
            }

            TextInputLayout notesInputLayout = findViewById(R.id.TextInputLayout_editNote);
            if (TextUtils.isEmpty(note.trim())) {
                notesInputLayout.setError(getString(R.string.invalid_note));
                return;
            } else {
                notesInputLayout.setError(null);
            }

            jsonObject.put("action", "updateNote");
            jsonObject.put("user", username);
            jsonObject.put("note", note);
        } catch (JSONException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this, "updateNotes", sw.toString(), requestQueue);
        }

        showProgress();
        Request<JSONObject> updateNotesRequest = new JsonObjectRequest(Request.Method.POST,
                url, jsonObject,
                response -> onUpdateNoteResponse(response),
                error -> onUpdateNoteError(error)
        );
        // Volley's DefaultRetryPolicy(60000, 1, 1) allows one retry with backoff multiplier 1, so
        // the first try waits 60 s and the retry waits 60000 + 60000 × 1 = 120000 ms.
        updateNotesRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        requestQueue.add(updateNotesRequest);
    }

    private void loadActiveUsers() {
        try {
            // A fresh list on every load keeps a second load from appending to profiles already
            // shown.
            activeUsers = new ArrayList<>();

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", "getActiveUserProfiles");
            } catch (JSONException e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                ErrorReporter.report(this, "getActiveUsers", sw.toString(), requestQueue);
            }

            showProgress();
            String url = getString(R.string.list_of_user_appointment_url);
            Request<JSONObject> activeUsersRequest = new JsonObjectRequest(Request.Method.POST,
                    url, jsonObject,
                    response -> onActiveUsersResponse(response),
                    error -> onActiveUsersError(error)
            );
            // Same 60 s timeout and single retry as the note update.
            activeUsersRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
            requestQueue.add(activeUsersRequest);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this, "getActiveUsers", sw.toString(), requestQueue);
        }
    }

    private void onActiveUsersResponse(JSONObject response) {
        try {
            JSONObject result = response.getJSONObject("result");
            // The flag arrives as a string; Boolean.parseBoolean is true only for "true" in any
            // case, so any other value leaves the spinner without an adapter.
            if (Boolean.parseBoolean(result.getString("success"))) {
                JSONArray data = result.getJSONArray("data");

                for (int i = 0; i < data.length(); i++) {
                    JSONObject user = data.getJSONObject(i);
                    // Every listed key is required; a missing key throws JSONException and ends
                    // the loop, so profiles added before it stay in the list but no adapter is
                    // set.
                    activeUsers.add(new UserProfile(
                            user.getString("name"), user.getString("address"), user.getString("age"), user.getString("username"),
                            user.getString("allergies"), user.getString("education"), user.getString("occupation"), user.getString("gender"),
                            user.getString("illnesses"), user.getBoolean("married")
                    ));
                }

                UserDropdownAdapter adapter = new UserDropdownAdapter(this, activeUsers);
                usernameSpinner.setAdapter(adapter);
            }
        } catch (JSONException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this, "getActiveUsers", sw.toString(), requestQueue);
        } finally {
            // Hides the overlay whether parsing succeeded or threw.
            hideProgress();
        }
    }

    private void onActiveUsersError(VolleyError error) {
        hideProgress();
        Toast.makeText(this, R.string.connectionErrorMessage, Toast.LENGTH_LONG).show();
    }

    private void onSaveClicked(View view) {
        updateNote();
    }

    /**
     * result starts as false, so a reply whose "result" object cannot be read is handled like a
     * failed save.
     */
    private void onUpdateNoteResponse(JSONObject response) {
        boolean result = false;
        try {
            try {
                JSONObject jsonObject = (JSONObject) response.get("result");
                result = Boolean.parseBoolean(jsonObject.getString("success"));
            } catch (JSONException e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                ErrorReporter.report(this, "updateNotes", sw.toString(), requestQueue);
                TextView msgView = findViewById(R.id.updateProfileMessage);
                msgView.setVisibility(View.GONE);
                msgView.setVisibility(View.VISIBLE);
            }

            // On success the screen finishes and returns to the previous one; otherwise the error
            // text is shown and the screen stays open for another try.
            if (result) {
                Toast.makeText(this, getString(R.string.case_history_updated_successfully), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                TextView msgView = findViewById(R.id.caseHistoryMessage);
                msgView.setText(R.string.case_history_error_message);
                msgView.setVisibility(View.GONE);
                msgView.setVisibility(View.VISIBLE);
            }
            hideProgress();
        } catch (Throwable t) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this, "updateNotes", sw.toString(), requestQueue);
        }
    }

    /**
     * Reached on a network failure or timeout after the retry; shows the error text, and the
     * finally block hides the overlay even if a view lookup throws.
     */
    private void onUpdateNoteError(VolleyError error) {
        try {
            findViewById(R.id.updateProfile).setVisibility(View.VISIBLE);
            TextView msgView = findViewById(R.id.caseHistoryMessage);
            msgView.setText(R.string.case_history_error_message);
            msgView.setVisibility(View.GONE);
            msgView.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this, "updateNotes-onErrorResponse", sw.toString(), requestQueue);
        } finally {
            hideProgress();
        }
    }

    /**
     * progressBar is assigned in onCreate, so calls made before then do nothing.
     */
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Dialog callback: fills the name field, switches username to the chosen user and immediately
     * saves the note currently typed, with the same validation as the save button.
     */
    @Override
    public void onUserSelected(UserProfile selectedUser) {
        nameEditText.setText(selectedUser.getName());
        username = selectedUser.getUsername();
        updateNote();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_history_detail);

        try {
            requestQueue = Volley.newRequestQueue(this);

            // The dialog gets this activity's onUserSelected as its selection callback.
            ActiveUsersDialog dialog = new ActiveUsersDialog(this, this::onUserSelected);

            if (getIntent() != null) {
                source = getIntent().getStringExtra("from");
            }

            progressBar = findViewById(R.id.progressBarHolder);
            // The overlay starts hidden and appears only while a request is pending.
            progressBar.setVisibility(View.GONE);

            nameEditText = findViewById(R.id.EditName);
            EditText notesEditText = findViewById(R.id.EditNote);
            usernameSpinner = findViewById(R.id.spnUsernames);
            TextView viewHeader = findViewById(R.id.textViewUpdateCaseHistory);
            ImageButton saveButton = findViewById(R.id.updateSettingsButton);

            if (getIntent() != null) {
                nameEditText.setText(getIntent().getStringExtra("name"));
                notesEditText.setText(getIntent().getStringExtra("note"));
                // In edit mode this username is what updateNote sends unless a later selection
                // replaces it.
                username = getIntent().getStringExtra("username");
            }

            // Add mode: change the header, swap the name field for the spinner and start fetching
            // the profiles that fill it.
            if ("add".equalsIgnoreCase(source)) {
                viewHeader.setText("Add Note");
                nameEditText.setVisibility(View.GONE);
                usernameSpinner.setVisibility(View.VISIBLE);

                loadActiveUsers();

                usernameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The spinner has items only once onActiveUsersResponse sets its adapter,
                        // so position always indexes the list that adapter was built on.
                        username = activeUsers.get(position).getUsername();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            // Method reference: the button's view argument is ignored and the tap runs updateNote.
            saveButton.setOnClickListener(this::onSaveClicked);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this, "saveToFile", sw.toString(), requestQueue);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
