/*
 * Lists, adds and clears a user's reminders kept on a server. Every request is a POST to the same
 * reminders URL, told apart by its action field, and every one follows one pattern. The pattern
 * builds JSON params, shows the overlay, enqueues with a 60-second one-retry policy, and then, in
 * the callback, checks result.success, updates the shared reminders list, notifies the adapter and
 * hides the overlay. Adding runs through a chain of dialogs: the add dialog opens a date picker,
 * the date picker opens a time picker, and the time picker fills selectedDateTime, which the add
 * button then sends.
 */
package com.briletro.eupathylib.ui.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.res.AppMenus;
import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryStringIds;
import app.res.AppDrawables;

import app.ui.LocaleActivity;

import app.adapter.ReminderListAdapter;

import model.Reminder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;

import util.ErrorReporter;
import util.ReminderDeleteListener;
import util.SessionManager;
import util.MessageFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

/**
 * Implementing ReminderDeleteListener lets the adapter, which receives this activity as its
 * listener, ask for one reminder to be cleared through deleteReminder.
 */
public class RemindersActivity extends LocaleActivity implements ReminderDeleteListener {

    /**
     * The same list object given to the adapter in onCreate; load, clear and clear-all change it
     * in place and then call notifyDataSetChanged.
     */
    protected ArrayList<Reminder> reminders;
    private RequestQueue requestQueue;
    private ReminderListAdapter adapter;
    protected FrameLayout loadingLayout;

    /**
     * Read from SessionManager under "Username" in onCreate and sent with every request.
     */
    protected String username;

    /**
     * Asks the server to clear one reminder by id. The local entry is removed only in
     * onClearReminderResponse once the server reports success, so a failed call leaves the list
     * unchanged.
     */
    private void clearReminder(Reminder reminder) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("action", "clear");
            jsonParams.put("id", reminder.getId());
            jsonParams.put("username", username);
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(RemindersActivity.this, "clearListReminder", errors.toString(),requestQueue);
        }
        showLoading();
        String clearReminderUrl = getString(SecondaryStringIds.remindersUrl);
        JsonObjectRequest clearReminderRequest = new JsonObjectRequest(Request.Method.POST, clearReminderUrl, jsonParams,
                response -> onClearReminderResponse(reminder, response),
                error -> onClearReminderError(error));
        // 60000 ms timeout, one retry and multiplier 1, giving up to two 60 s attempts before the
        // error listener runs; each request in this class uses the same policy.
        clearReminderRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        requestQueue.add(clearReminderRequest);
    }

    private void onClearReminderResponse(Reminder reminder, JSONObject response){
        try {
            JSONObject result = response.getJSONObject("result");
            if (Boolean.parseBoolean(result.getString("success"))) {
                reminders.remove(reminder);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(RemindersActivity.this, "clearListReminder", errors.toString(),requestQueue);
        } finally {
            hideLoading();
        }
    }

    /**
     * A failure only hides the overlay; the reminder stays listed and no message is shown.
     */
    private void onClearReminderError(VolleyError error) {
        hideLoading();
    }

    /**
     * Clears every reminder of this user on the server; the local list is emptied only when the
     * response reports success.
     */
    private void clearAllReminders() {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("action", "clearAll");
            jsonParams.put("username", username);
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(RemindersActivity.this, "clearAll", errors.toString(),requestQueue);
        }
        showLoading();
        String clearAllRemindersUrl = getString(SecondaryStringIds.remindersUrl);
        JsonObjectRequest clearAllRemindersRequest = new JsonObjectRequest(Request.Method.POST, clearAllRemindersUrl, jsonParams,
                response -> onClearAllResponse(response),
                error -> onClearAllError(error));
        clearAllRemindersRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        requestQueue.add(clearAllRemindersRequest);
    }

    private void onClearAllResponse(JSONObject response){
        try {
            JSONObject result = response.getJSONObject("result");
            if (Boolean.parseBoolean(result.getString("success"))) {
                reminders.clear();
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(RemindersActivity.this, "clearAll", errors.toString(),requestQueue);
        } finally {
            hideLoading();
        }
    }

    private void onClearAllError(VolleyError error) {
        hideLoading();
    }
    public void hideLoading() {
        if (loadingLayout != null)
            loadingLayout.setVisibility(View.GONE);
    }

    public void showLoading() {
        if (loadingLayout != null)
            loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Tapping the remind-at text opens the date picker. The positive button reads the fields back
     * from customLayout. Touching outside closes the dialog without sending anything.
     */
    private void showAddReminderDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Reminder");
        final View customLayout = this.getLayoutInflater().inflate(LayoutIds.addReminderDialog, null);
        builder.setView(customLayout);
        final TextView remindAtDialogTextView = customLayout.findViewById(SecondaryViewIds.remindAtText);
        remindAtDialogTextView.setOnClickListener(view -> showDatePicker(remindAtDialogTextView, view));
        builder.setPositiveButton("Add Reminder",
                (dialog, which) -> onAddReminderConfirmed(customLayout, dialog, which));
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * All three fields must be non-blank after trimming, or no request is made. The remind-at text
     * only proves a time was picked; the value sent is selectedDateTime in its year-first form,
     * not the text shown.
     */
    private void onAddReminderConfirmed(View customLayout, DialogInterface dialog, int which) {
        EditText title = customLayout.findViewById(SecondaryViewIds.titleInput);
        EditText description = customLayout.findViewById(SecondaryViewIds.descriptionInput);
        TextView remindAt = customLayout.findViewById(SecondaryViewIds.remindAtText);
        if (!title.getText().toString().trim().isEmpty() && !remindAt.getText().toString().trim().isEmpty() && !description.getText().toString().trim().isEmpty()) {
            addReminder(dialog, title.getText().toString().trim(), selectedDateTime, description.getText().toString().trim());
        }
    }

    /**
     * Filled with the current date and time to seed each picker; onTimeSet then stores the chosen
     * hour and minute.
     */
    int pickYear;
    int pickMonth;
    int pickDay;
    int pickHour;
    int pickMinute;
    /**
     * Written by onTimeSet as year-MM-dd HH:mm and read when the add button is pressed. It starts
     * empty and keeps its value from one dialog to the next.
     */
    String selectedDateTime = "";

    private void showDatePicker(TextView dateTextView, View item) {
        final Calendar calendar = Calendar.getInstance();
        pickYear = calendar.get(Calendar.YEAR);
        pickMonth = calendar.get(Calendar.MONTH);
        pickDay = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (datePicker, year, month, dayOfMonth) -> onDateSet(dateTextView, datePicker, year, month, dayOfMonth), pickYear, pickMonth, pickDay);

        datePickerDialog.show();
        // The minimum is one second before now, so days before today cannot be picked.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
    }

    /**
     * DatePicker months are zero-based, so month is raised by one. Month and day are then padded
     * to two digits: month index 2 and day 5 become "03" and "05". These strings are captured by
     * the time picker's callback.
     */
    private void onDateSet(TextView dateTextView, DatePicker datePicker, int year, int month, int dayOfMonth) {
        month = month + 1;
        String monthStr;
        String dayOfMonthStr;
        if (month < 10) {
            monthStr = "0" + month;
        } else {
            monthStr = String.valueOf(month);
        }
        if (dayOfMonth < 10) {
            dayOfMonthStr = "0" + dayOfMonth;
        } else {
            dayOfMonthStr = String.valueOf(dayOfMonth);
        }
        final Calendar c = Calendar.getInstance();
        pickHour = c.get(Calendar.HOUR_OF_DAY);
        pickMinute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                (view, hourOfDay, minute) -> onTimeSet(year, monthStr, dayOfMonthStr, dateTextView, view, hourOfDay, minute), pickHour, pickMinute,
                false);
        // The false argument shows a 12-hour clock, but the callback still receives hourOfDay from
        // 0 to 23.
        timePickerDialog.show();
    }

    /**
     * Pads hour and minute to two digits, so 9 and 5 become "09:05". selectedDateTime always puts
     * the year first, while the text view shows day-month-year when the session flag
     * dateFormatDDMM is set and month-day-year otherwise.
     */
    private void onTimeSet(int year, String monthStr, String dayOfMonthStr, TextView dateTextView, TimePicker view, int hourOfDay, int minute) {
        pickHour = hourOfDay;
        pickMinute = minute;
        String hourToSet;
        String minuteToSet;
        if (pickHour < 10) {
            hourToSet = "0" + pickHour;
        } else {
            hourToSet = String.valueOf(hourOfDay);
        }

        if (pickMinute < 10) {
            minuteToSet = "0" + pickMinute;
        } else {
            minuteToSet = String.valueOf(pickMinute);
        }
        selectedDateTime = year + "-" + monthStr + "-" + dayOfMonthStr + " " + hourToSet + ":" + minuteToSet;
        if (SessionManager.getInstance(RemindersActivity.this).getBoolean("dateFormatDDMM")) {
            dateTextView.setText(dayOfMonthStr + "-" + monthStr + "-" + year + " " + hourToSet + ":" + minuteToSet);
        } else {
            dateTextView.setText(monthStr + "-" + dayOfMonthStr + "-" + year + " " + hourToSet + ":" + minuteToSet);
        }
    }

    /**
     * Posts getReminders for the given user; onRemindersLoaded replaces the list's contents.
     */
    protected void loadReminders(String username) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("username", username);
            jsonParams.put("action", "getReminders");
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(RemindersActivity.this, "getAllReminders", errors.toString(),requestQueue);
        }
        showLoading();
        String getAllRemindersUrl = getString(SecondaryStringIds.remindersUrl);
        JsonObjectRequest getAllRemindersRequest = new JsonObjectRequest(Request.Method.POST, getAllRemindersUrl, jsonParams,
                response -> onRemindersLoaded(response),
                error -> onRemindersError(error));
        getAllRemindersRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        requestQueue.add(getAllRemindersRequest);
    }

    /**
     * Expects result.success plus result.data, an array of objects holding reminderId, operation
     * and reminderMessage strings. The list is cleared only after success is confirmed, so an
     * unsuccessful reply keeps the old entries. A missing key throws mid-loop, which leaves the
     * entries parsed so far without an adapter refresh, and the error is reported.
     */
    private void onRemindersLoaded(JSONObject response) {
        try {
            JSONObject result = response.getJSONObject("result");
            if (Boolean.parseBoolean(result.getString("success"))) {
                JSONArray data = result.getJSONArray("data");
                reminders.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject remind = data.getJSONObject(i);
                    Reminder reminder = new Reminder();
                    reminder.setId(remind.getString("reminderId"));
                    reminder.setOperation(remind.getString("operation"));
                    reminder.setMessage(remind.getString("reminderMessage"));
                    // A missing or non-numeric count reads as 0, so the rest of the list still loads.
                    reminder.setNumberOfFailures(remind.optInt("numberOfFailures"));
                    reminders.add(reminder);
                }
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(RemindersActivity.this, "getAllReminders", errors.toString(),requestQueue);
        } finally {
            hideLoading();
        }
    }

    /**
     * A network failure only hides the overlay.
     */
    private void onRemindersError(VolleyError error) {
        hideLoading();
    }

    /**
     * The message sent is the formatted date, the title and the description joined by " - ". The
     * dialog is passed through to the response handler.
     */
    private void addReminder(final DialogInterface dialog, final String title, final String remindAt, final String description) {
        String addReminderUrl = getString(SecondaryStringIds.remindersUrl);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("action", "addReminder");
            jsonParams.put("username", username);
            jsonParams.put("reminder_message", MessageFormatter.formatDate(remindAt, requestQueue, this) + " - " + title + " - " + description);
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(RemindersActivity.this, "addReminder", errors.toString(),requestQueue);
        }
        showLoading();
        JsonObjectRequest addReminderRequest = new JsonObjectRequest(Request.Method.POST, addReminderUrl, jsonParams,
                response -> onReminderAdded(dialog, response),
                error -> onAddReminderError(error));
        addReminderRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        requestQueue.add(addReminderRequest);
    }

    /**
     * A response without a readable result.success counts as failure: the status view is made
     * visible, the error is reported and a failure toast appears. On success the dialog is
     * dismissed and the whole list is fetched again. The outer catch reports anything else that
     * throws here.
     */
    private void onReminderAdded(DialogInterface dialog, JSONObject response) {
        try {
            boolean success;
            try {
                JSONObject result = (JSONObject) response.get("result");
                success = Boolean.parseBoolean(result.getString("success"));
            } catch (JSONException e) {
                TextView status = findViewById(SecondaryViewIds.statusText);
                status.setVisibility(View.GONE);
                status.setVisibility(View.VISIBLE);
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                ErrorReporter.report(RemindersActivity.this, "addReminder", errors.toString(),requestQueue);
                success = false;
            }
            if (success) {
                dialog.dismiss();
                Toast.makeText(RemindersActivity.this, "Reminder Added Successfully", Toast.LENGTH_SHORT).show();
                loadReminders(username);
            } else {
                Toast.makeText(RemindersActivity.this, "Adding Reminder Failed", Toast.LENGTH_SHORT).show();
            }
            hideLoading();
        } catch (Throwable t) {
            StringWriter errors = new StringWriter();
            t.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(RemindersActivity.this, "addReminder", errors.toString(),requestQueue);
        }
    }

    /**
     * After the retry, a network failure hides the overlay and reports the error; no toast is
     * shown.
     */
    private void onAddReminderError(VolleyError error) {
        hideLoading();
        StringWriter errors = new StringWriter();
        error.printStackTrace(new PrintWriter(errors));
        ErrorReporter.report(RemindersActivity.this, "updateNotes-onErrorResponse", errors.toString(),requestQueue);
    }

    private void onClearAllClick(View view) {
        clearAllReminders();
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
        setContentView(LayoutIds.reminders);

        // The queue is created first because loadReminders enqueues on it at once. At that point
        // loadingLayout is still null, so showLoading does nothing and the first load runs without
        // the overlay.
        requestQueue = Volley.newRequestQueue(this);
        SessionManager preferences = SessionManager.getInstance(this);
        username = preferences.getString("Username");
        loadReminders(username);

        final Button clearAllButton = findViewById(SecondaryViewIds.addButton);
        ListView remindersListView = findViewById(SecondaryViewIds.remindersList);
        loadingLayout = findViewById(SecondaryViewIds.loadingFrame);
        loadingLayout.setVisibility(View.GONE);
        reminders = new ArrayList<>();
        // The adapter receives this activity as its ReminderDeleteListener, along with the shared
        // queue.
        adapter = new ReminderListAdapter(this, reminders, this,requestQueue);
        remindersListView.setAdapter(adapter);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(AppDrawables.homeIcon);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The button bound here clears every reminder, not just one.
        clearAllButton.setOnClickListener(view -> onClearAllClick(view));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(AppMenus.reminders, menu);
        return true;
    }

    /**
     * Home closes the screen. Any other item opens the add dialog and then goes on to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        showAddReminderDialog();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the reminder on the server and, on success, removes it from the list.
     */
    @Override
    public void deleteReminder(Reminder reminder) {
        clearReminder(reminder);
    }
}
