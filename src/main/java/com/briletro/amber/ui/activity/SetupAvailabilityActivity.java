/*
 * Lets the counsellor choose which of the day's 48 half-hour slots clients may book. The list
 * shows one checkable row per slot; the backend's saved slots are loaded into it on start, and
 * Save sends the ticked set back. Both calls go through send(), which posts one JSON body to the
 * appointments endpoint and passes the result to a handler only when the result reports success.
 * List position p always stands for slot p + 1.
 */
package com.briletro.amber.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.briletro.amber.R;
import com.briletro.eupathylib.ui.activity.DashboardActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import app.ui.LocaleActivity;
import util.ErrorReporter;
import util.SessionManager;

/**
 * The counsellor's daily availability: the half-hour slots (1 = 00:00 ... 48 = 23:30 GMT) that
 * clients may book, ticked and saved to the backend.
 */
public class SetupAvailabilityActivity extends LocaleActivity {
    private RequestQueue requestQueue;
    private ListView slotList;
    private View loading;
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_availability);
        requestQueue = Volley.newRequestQueue(this);
        // The counsellor's name is read from the same session key the counsellor dashboard uses.
        username = SessionManager.getInstance(this).get("Th_Username");
        loading = findViewById(R.id.availabilityLoading);
        slotList = findViewById(R.id.availabilityList);
        List<String> labels = new ArrayList<>();
        // Labels are added in slot order, so row 0 is slot 1 ("00:00 GMT") and row 47 is slot 48
        // ("23:30 GMT").
        for (int slot = 1; slot <= 48; slot++) {
            labels.add(DashboardActivity.slotTimes.get(slot) + " GMT");
        }
        // Multiple-choice mode lets isItemChecked and setItemChecked track each row's tick without
        // a custom adapter.
        slotList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        slotList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        findViewById(R.id.availabilitySave).setOnClickListener(this::save);
        // The loading request sends an empty slot array, so one request shape serves both actions.
        send("getAvailability", new JSONArray(), this::onLoaded);
    }

    private void onLoaded(JSONObject result) throws JSONException {
        JSONArray slots = result.getJSONArray("slots");
        for (int i = 0; i < slots.length(); i++) {
            // Turns a slot number back into a position: a stored slot 5 ticks row 4, "02:00 GMT".
            // Ticks are only added here, never cleared.
            slotList.setItemChecked(slots.getInt(i) - 1, true);
        }
    }

    private void save(View view) {
        JSONArray slots = new JSONArray();
        // Every row is read, so the saved array is the full set now ticked, in ascending slot
        // order; with nothing ticked an empty array is sent.
        for (int position = 0; position < 48; position++) {
            if (slotList.isItemChecked(position)) {
                slots.put(position + 1);
            }
        }
        send("setAvailability", slots, result -> Toast.makeText(this, getString(R.string.availability_saved), Toast.LENGTH_SHORT).show());
    }

    private interface ResultHandler {
        void onResult(JSONObject result) throws JSONException;
    }

    private void send(String action, JSONArray slots, ResultHandler handler) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", action);
            body.put("therapist_username", username);
            body.put("slots", slots);
        } catch (JSONException e) {
            report(action, e);
        }
        loading.setVisibility(View.VISIBLE);
        // Both actions go to the same endpoint; the "action" field in the body picks the
        // operation.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getString(R.string.list_of_user_appointment_url), body,
                response -> {
                    loading.setVisibility(View.GONE);
                    try {
                        JSONObject result = response.getJSONObject("result");
                        // The success flag is read as a string and parsed, so anything other than
                        // a case-insensitive "true" counts as failure, and the handler is then
                        // skipped without a message.
                        if (Boolean.parseBoolean(result.getString("success"))) {
                            handler.onResult(result);
                        }
                    } catch (JSONException e) {
                        report(action, e);
                    }
                }, error -> {
                    loading.setVisibility(View.GONE);
                    Toast.makeText(this, getString(R.string.serviceError), Toast.LENGTH_SHORT).show();
                });
        // A 60-second timeout with one retry and a backoff multiplier of 1, so the retry also
        // waits 60 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        requestQueue.add(request);
    }

    /**
     * Sends the full stack trace text to the error reporter, tagged with the action that failed.
     */
    private void report(String place, Exception e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        ErrorReporter.report(this, place, errors.toString(), requestQueue);
    }
}
