/*
 * Shows every case note in a list and lets the therapist open the add-note screen from the menu.
 * loadNotes POSTs a getNotes action; onNotesResponse turns each returned row into a CaseNote and
 * binds a new CaseNotesAdapter to the list view. onCreate loads once and sets skipNextLoad, so the
 * first onResume does not load again. Each later resume, such as returning from the add screen,
 * reloads the list so new notes appear.
 */
package com.briletro.amber.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.briletro.amber.R;

import app.ui.LocaleActivity;

import model.AccountTier;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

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

import app.ui2.CaseNotesAdapter;

import model.CaseNote;

public class CaseHistoryListActivity extends LocaleActivity {

    /**
     * Set to true in onCreate and cleared by the first onResume, so the launch runs exactly one
     * load.
     */
    boolean skipNextLoad = false;
    protected FrameLayout progressBar;
    private RequestQueue requestQueue;
    private ListView listView;
    private List<CaseNote> notes;
    private CaseNotesAdapter adapter;

    private void loadNotes() {
        // A fresh list per load keeps a reload from appending duplicates of notes already shown.
        notes = new ArrayList<>();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "getNotes");
        } catch (JSONException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this, "getAllNotes", sw.toString(), requestQueue);
        }

        showProgress();
        String url = getString(R.string.list_of_case_histories);
        Request<JSONObject> notesRequest = new JsonObjectRequest(Request.Method.POST,
                url, jsonObject,
                response -> onNotesResponse(response),
                error -> onNotesError(error)
        );
        // Timeout of 60 s and one retry; with multiplier 1 the retry waits 120 s.
        notesRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        requestQueue.add(notesRequest);
    }

    private void onNotesResponse(JSONObject response) {
        try {
            JSONObject result = response.getJSONObject("result");
            // The flag is a string parsed with Boolean.parseBoolean, so only "true" in any case
            // replaces the list contents.
            if (Boolean.parseBoolean(result.getString("success"))) {
                JSONArray data = result.getJSONArray("data");

                for (int i = 0; i < data.length(); i++) {
                    JSONObject row = data.getJSONObject(i);
                    // Each row needs username, name and note; a missing key throws, stops the loop
                    // and leaves the previous adapter in place.
                    notes.add(new CaseNote(row.getString("username"), row.getString("name"), row.getString("note")));
                }

                // A new adapter per load binds the list view to the freshly built list.
                adapter = new CaseNotesAdapter(this, notes);
                listView.setAdapter(adapter);
            }
        } catch (JSONException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this, "getAllNotes", sw.toString(), requestQueue);
        } finally {
            hideProgress();
        }
    }

    private void onNotesError(VolleyError error) {
        hideProgress();
        Toast.makeText(this, R.string.connectionErrorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_history_list);

        // Must be set before onResume runs, which follows onCreate in the Android lifecycle.
        skipNextLoad = true;

        listView = findViewById(R.id.caseHistoryListView);
        requestQueue = Volley.newRequestQueue(this);

        String therapistUserName = SessionManager.getInstance(this).getString("Th_Username");
        String role = SessionManager.getInstance(this).getString("Role_Therapist");

        AccountTier userRole = AccountTier.fromString(role);

        progressBar = findViewById(R.id.progressBarHolder);
        // The overlay starts hidden; loadNotes shows it until a reply arrives.
        progressBar.setVisibility(View.GONE);

        loadNotes();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.case_histories, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        // Opens the detail screen in add mode; when it finishes, onResume reloads the list so the
        // new note appears.
        if (itemId == R.id.add_case_history) {
            Intent intent = new Intent(this, CaseHistoryDetailActivity.class);
            intent.putExtra("from", "add");
            startActivity(intent);
            return true;
        } else {
            // Any other item, including the up arrow, closes this screen.
            finish();
        }

        // Reached only after the else branch, since the add branch returns early.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume follows onCreate, which has already loaded the notes;
        // later resumes reload them.
        if (!skipNextLoad) {
            loadNotes();
        }

        skipNextLoad = false;
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

}
