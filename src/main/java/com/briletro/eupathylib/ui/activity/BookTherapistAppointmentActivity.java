/*
 * Shows one counsellor's half-hour slots for a chosen day and lets the client book a free one.
 * Every slot first gets a row; loadSlots() then asks the backend for that day's appointments, and
 * onSlotsLoaded() fills a parallel status list that the adapter uses alongside the rows. Choosing
 * a day in the picker reloads; picking the book item in a row's menu posts a booking and reloads
 * once the answer comes. The chosen day lives in a GMT calendar and is always sent as a GMT
 * yyyy-MM-dd string.
 */
package com.briletro.eupathylib.ui.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.adapter.ThreadStatusAdapter;
import app.res.LayoutIds;
import app.res.SecondaryStringIds;
import app.res.ViewIds;
import app.ui.LocaleActivity;
import model.ThreadItem;
import model.ThreadStatus;
import res.StringIds;
import util.ErrorReporter;

/**
 * Books a counsellor's free half-hour slot (1 = 00:00 ... 48 = 23:30 GMT) on a chosen day.
 * A row's menu books it; taken and unoffered slots cannot be booked.
 */
public class BookTherapistAppointmentActivity extends LocaleActivity {
    private RequestQueue requestQueue;
    private String username;
    private String therapistUsername;
    /**
     * Kept in GMT so the date picked, shown and sent all fall on the same clock as the GMT slot
     * times.
     */
    private final Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    private final List<ThreadItem> slots = new ArrayList<>();
    private final List<ThreadStatus> statuses = new ArrayList<>();
    private ThreadStatusAdapter adapter;
    private TextView dateText;
    private View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.bookAppointment);
        requestQueue = Volley.newRequestQueue(this);
        username = getIntent().getStringExtra("username");
        therapistUsername = getIntent().getStringExtra("therapist_username");
        dateText = findViewById(ViewIds.bookingDate);
        loading = findViewById(ViewIds.bookingLoading);
        // One row per slot, in order, each starting with the unavailable text; its slot number is
        // kept on the item.
        for (int slot = 1; slot <= 48; slot++) {
            slots.add(new ThreadItem(DashboardActivity.slotTimes.get(slot) + " GMT", getString(SecondaryStringIds.statusUnavailable), slot));
        }
        // The adapter is handed both lists, so clearing or refilling statuses and then notifying
        // it is enough to refresh the rows.
        adapter = new ThreadStatusAdapter(this, LayoutIds.appointmentItem, slots, therapistUsername, statuses, this::onItemMenuClick, true);
        ((ListView) findViewById(ViewIds.slotList)).setAdapter(adapter);
        dateText.setOnClickListener(this::pickDay);
        loadSlots();
    }

    /** The chosen day, as the server keeps it. */
    public String getSchedule() {
        // A new formatter per call, set to GMT like the calendar, so the string matches the picked
        // date whatever the device's zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(day.getTime());
    }

    private void pickDay(View view) {
        new DatePickerDialog(this, (picker, year, month, dayOfMonth) -> {
            // The picker's month is 0-based, as Calendar expects, so it is set without conversion.
            day.set(year, month, dayOfMonth);
            loadSlots();
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void loadSlots() {
        dateText.setText(getSchedule());
        JSONObject body = new JSONObject();
        try {
            body.put("action", "getTherapistAppointments");
            body.put("username", username);
            body.put("therapist_username", therapistUsername);
            // Start and end are the same day, so the query covers only the chosen date.
            body.put("start_date", getSchedule());
            body.put("end_date", getSchedule());
        } catch (JSONException e) {
            report("loadSlots", e);
        }
        send(body, this::onSlotsLoaded);
    }

    private void onSlotsLoaded(JSONObject response) {
        // Cleared before parsing, so a failed or unsuccessful load leaves no statuses instead of
        // the previous day's.
        statuses.clear();
        try {
            JSONObject result = response.getJSONObject("result");
            if (Boolean.parseBoolean(result.getString("success"))) {
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject slot = data.getJSONObject(i);
                    // Entries are compared with the day chosen now, so a late answer for a day
                    // left behind adds nothing.
                    if (slot.getString("schedule").equals(getSchedule())) {
                        boolean booked = slot.getBoolean("status");
                        // A booked slot gets an empty string and a free one its number as text,
                        // for example "12" for slot 12; onItemMenuClick relies on this.
                        statuses.add(new ThreadStatus(slot.getInt("slot"), booked, booked ? "" : String.valueOf(slot.getInt("slot"))));
                    }
                }
            }
        } catch (JSONException e) {
            report("loadSlots", e);
        }
        // Runs even when parsing failed, so the list always matches the statuses just set.
        adapter.notifyDataSetChanged();
    }

    /** The row menu's "book" item books a free slot. */
    public void onItemMenuClick(MenuItem item, int position) {
        // For a free slot this is its number as text; an empty value marks one that cannot be
        // booked.
        String slot = adapter.getLastUnread(position);
        // Other menu items and empty values stop here, so booked slots and slots not offered that
        // day send nothing.
        if (item.getItemId() != ViewIds.entryMenuItem || slot.isEmpty()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("action", "bookAppointment");
            body.put("username", username);
            body.put("therapist_username", therapistUsername);
            body.put("schedule", getSchedule());
            // Turns the text back into the slot number the backend expects, for example "12" into
            // 12.
            body.put("slot", Integer.parseInt(slot));
        } catch (JSONException e) {
            report("bookAppointment", e);
        }
        send(body, this::onBooked);
    }

    private void onBooked(JSONObject response) {
        boolean success = false;
        try {
            success = Boolean.parseBoolean(response.getJSONObject("result").getString("success"));
        } catch (JSONException e) {
            report("bookAppointment", e);
        }
        Toast.makeText(this, getString(success ? SecondaryStringIds.appointmentBooked : SecondaryStringIds.appointmentBookFailed), Toast.LENGTH_SHORT).show();
        // Reloads whether or not booking worked, so the rows show the backend's current state.
        loadSlots();
    }

    private void send(JSONObject body, com.android.volley.Response.Listener<JSONObject> listener) {
        loading.setVisibility(View.VISIBLE);
        // All requests share one endpoint and the "action" field picks the operation; the spinner
        // hides before the listener runs.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getString(StringIds.appointmentsUrl), body,
                response -> {
                    loading.setVisibility(View.GONE);
                    listener.onResponse(response);
                }, this::onError);
        // A 60-second timeout with one retry, both waits 60 seconds since the multiplier is 1.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        requestQueue.add(request);
    }

    private void onError(VolleyError error) {
        loading.setVisibility(View.GONE);
        Toast.makeText(this, getString(SecondaryStringIds.serviceError), Toast.LENGTH_SHORT).show();
    }

    private void report(String place, Exception e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        ErrorReporter.report(this, place, errors.toString(), requestQueue);
    }
}
