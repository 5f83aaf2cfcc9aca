/*
 * Lets a therapist see reminders and add one for a chosen user, building on the shared reminders
 * screen it extends. On creation it loads the reminders for the therapist username held in the
 * session, then posts a request for active user profiles that are appended to a spinner list after
 * a placeholder entry. The menu's add item opens a dialog: its spinner writes targetUsername and
 * its date and time pickers write reminderDateTime, and both fields live on the activity, so they
 * outlast any one dialog. Submitting validates the inputs, posts an addReminder request through
 * the one Volley queue, and the response handler dismisses the dialog and reloads the reminders
 * only on success.
 */
package com.briletro.amber.ui.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import model.UserProfile;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.briletro.amber.R;
import com.briletro.eupathylib.ui.activity.RemindersActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;

import util.ErrorReporter;
import util.SessionManager;
import util.MessageFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui2.UserDropdownAdapter;

public class ReminderTherapistActivity extends RemindersActivity
{

    /**
     * Created once in onCreate and shared by every request and by each ErrorReporter call, so it
     * must exist before any dialog or callback runs.
     */
    private RequestQueue requestQueue;
    /**
     * Username of the user picked in the spinner; the placeholder at position 0 sets it back to an
     * empty string, which submitReminder then sends as the target.
     */
    private String targetUsername = "";
    /**
     * Set by the pickers in the form year-MM-dd HH:mm, for example 2 for March and 7 for the
     * minute give "YYYY-03-05 09:07"; submitReminder passes it on unchanged.
     */
    String reminderDateTime = "";
    /**
     * Seeds for the pickers; the year, month and day come from today's date each time the date
     * picker opens, and month is zero-based as Calendar gives it.
     */
    int pickerYear, pickerMonth, pickerDay, pickerHour, pickerMinute;
    /**
     * Backs the spinner; index 0 is always the placeholder, and fetched profiles follow it in the
     * order the server returns them.
     */
    private ArrayList<UserProfile> userList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The queue must be ready before fetchActiveUsers below adds its request and before any
        // error is reported through it.
        requestQueue = Volley.newRequestQueue(this);
        String username = SessionManager.getInstance(this).getString("Th_Username");
        // Empties the inherited list first so the load for this therapist does not append to
        // entries already there.
        reminders.clear();
        loadReminders(username);

        userList = new ArrayList<>();
        // The fourth argument is the username, left empty here, so choosing this entry clears the
        // target rather than naming a user.
        userList.add(new UserProfile("Select User", "", "", "", "", "", "", "", "", false));
        // Runs asynchronously, so the spinner may show only the placeholder if the dialog is
        // opened before the response arrives.
        fetchActiveUsers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_reminder_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any item other than "add reminder" closes the screen.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.addReminder)
        {
            showAddReminderDialog();
            return true;
        }

        finish();
        return true;
    }

    /**
     * Builds the dialog each time it is opened; the spinner, the picker text and the submit button
     * are wired to fresh views, while the chosen user and date stay in the activity's fields.
     */
    private void showAddReminderDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Reminder");
        View customLayout = getLayoutInflater().inflate(R.layout.layout_add_reminder_therapist, null);
        builder.setView(customLayout);

        // Set up the spinner for selecting a username
        Spinner usernameSpinner = customLayout.findViewById(R.id.spnUsername);
        // The adapter is given the shared userList, so it shows whatever profiles have been
        // appended by the time the dialog opens.
        UserDropdownAdapter userDropdownAdapter = new UserDropdownAdapter(this, userList);
        usernameSpinner.setAdapter(userDropdownAdapter);
        usernameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Selection maps by position straight into userList, which relies on the adapter
                // showing entries in list order.
                targetUsername = userList.get(position).getUsername();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Set up the date time picker
        TextView txtAddDateTime = customLayout.findViewById(R.id.txtAddDateTime);
        // The clicked text view is passed along so the time callback can write the formatted
        // choice back into it.
        txtAddDateTime.setOnClickListener(v -> showDatePicker(txtAddDateTime, v));

        // A positive button must be set here so that getButton can return it after show(); its own
        // handler does nothing.
        builder.setPositiveButton("Add Reminder", (dialogInterface, i) -> onAddReminderClicked(dialogInterface, i));
        builder.setNegativeButton("Cancel", (dialogInterface, i) -> onCancelClicked(dialogInterface, i));

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        // Replaces the default listener so the dialog stays open when validation fails
        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(v -> onSubmitClicked(customLayout, txtAddDateTime, alertDialog, v));
    }

    /**
     * Left empty because clicks on the positive button are routed to onSubmitClicked instead.
     */
    private static void onAddReminderClicked(DialogInterface dialogInterface, int i)
    {
    }

    private static void onCancelClicked(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
    }

    /**
     * Reads the current title and note from the dialog layout and submits only after validation
     * passes; the dialog is dismissed later by the response handler, not here.
     */
    private void onSubmitClicked(View customLayout, TextView txtAddDateTime, AlertDialog alertDialog, View v)
    {
        EditText edtReminder = customLayout.findViewById(R.id.edtReminder);
        EditText edtNote = customLayout.findViewById(R.id.edtNote);

        // Validation runs on trimmed text, so fields holding only spaces count as empty.
        if (validateReminderInput(edtReminder, edtNote, txtAddDateTime))
        {
            String reminderTitle = edtReminder.getText().toString().trim();
            String reminderNote = edtNote.getText().toString().trim();

            // Passes the dialog so the success handler can close it; on failure it stays open with
            // the entered text.
            submitReminder(alertDialog, reminderTitle, reminderDateTime, reminderNote);
        }
        else
        {
            // Shown in addition to the field error or toast that validateReminderInput already
            // raised, so a missing date gives two toasts.
            Toast.makeText(this, getString(R.string.please_enter_all_the_necessary_parameters), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts a getActiveUserProfiles request and hands the reply to parseActiveUsers; the loading
     * indicator is shown here and hidden on either outcome.
     */
    private void fetchActiveUsers()
    {
        JSONObject params = new JSONObject();
        try
        {
            params.put("action", "getActiveUserProfiles");
        }
        catch (JSONException e)
        {
            // Create a StringWriter to capture the stack trace as a string
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);

            // Print the exception's stack trace to the StringWriter
            e.printStackTrace(printWriter);

            // Retrieve the stack trace as a string from the StringWriter
            String stackTraceAsString = stringWriter.toString();

            // Report the error
            ErrorReporter.report(this, "getActiveUsers", stackTraceAsString, requestQueue);
        }
        // If building params failed, the request is still sent with whatever params already hold.
        showLoading();

        // Active users are requested from the appointment list URL resource.
        String url = getString(R.string.list_of_user_appointment_url);
        com.android.volley.Request<JSONObject> request = new JsonObjectRequest(
                com.android.volley.Request.Method.POST,
                url,
                params,
                response -> parseActiveUsers(response),
                this::handleActiveUsersError);

        // Allows up to 60 seconds per attempt and one retry, so a slow server can hold the loading
        // indicator for two attempts plus backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);
    }

    /**
     * Only hides the indicator; nothing is reported, and userList keeps just the placeholder and
     * any earlier entries.
     */
    private void handleActiveUsersError(VolleyError error)
    {
        hideLoading();
    }

    /**
     * Appends one UserProfile per element of result.data when result.success parses as true; any
     * other success text adds nothing.
     */
    private void parseActiveUsers(JSONObject response)
    {
        try
        {
            // Extract the 'result' JSON object from the response
            JSONObject result = response.getJSONObject("result");

            // Parse the success status from the 'result' object
            boolean success = Boolean.parseBoolean(result.getString("success"));

            // Boolean.parseBoolean gives true only for the text "true" in any case; a JSON boolean
            // true reads back as that text through getString.
            if (success)
            {
                // Extract the 'data' JSONArray
                JSONArray data = result.getJSONArray("data");

                // Iterate over the JSONArray and access its elements
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject item = data.getJSONObject(i);
                    // Every element must carry all ten keys; a missing one throws, ends the loop,
                    // and keeps the profiles added before it.
                    userList.add(new UserProfile(item.getString("name"),
                            item.getString("address"),
                            item.getString("age"),
                            item.getString("username"),
                            item.getString("allergies"),
                            item.getString("education"),
                            item.getString("occupation"),
                            item.getString("gender"),
                            item.getString("illnesses"),
                            item.getBoolean("married")));
                }
            }
        }
        catch (JSONException e)
        {
            // The stack trace is turned into text so it can be reported under the same tag as a
            // failure to build the request.
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTraceAsString = stringWriter.toString();
            ErrorReporter.report(this, "getActiveUsers", stackTraceAsString, requestQueue);
        }
        finally
        {
            // Runs on success, on a false success flag and on a parse failure alike, so the
            // indicator never stays up after a reply.
            hideLoading();
        }
    }

    /**
     * Checks title, note and date in that order and stops at the first failure; title and note
     * failures focus the field and set an inline error.
     */
    private boolean validateReminderInput(EditText edtReminder, EditText edtNote, TextView dateTime)
    {
        String reminderTitle = edtReminder.getText().toString().trim();
        String reminderNote = edtNote.getText().toString().trim();
        // The date is judged by the text view, not by reminderDateTime, because only a completed
        // time pick replaces its text.
        String dateTimeString = dateTime.getText().toString();

        if (reminderTitle.isEmpty())
        {
            edtReminder.requestFocus();
            edtReminder.setError(getString(R.string.enter_reminder_title));
            return false;
        }
        else if (reminderNote.isEmpty())
        {
            edtNote.requestFocus();
            edtNote.setError(getString(R.string.enter_reminder_note));
            return false;
        }
        else if (dateTimeString.equalsIgnoreCase("Add Date & Time"))
        {
            // The exact text "Add Date & Time", in any case, is treated as no date chosen.
            Toast.makeText(this, getString(R.string.please_select_date_and_time), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Builds the addReminder body and posts it; the dialog is carried through to the response
     * handler rather than closed here.
     */
    private void submitReminder(DialogInterface dialogInterface, String title, String date, String note)
    {
        String url = getString(R.string.list_of_reminders_url);
        JSONObject params = new JSONObject();
        try
        {
            params.put("action", "addReminder");
            // The message joins the formatted date, title and note with " - ", so the server
            // receives them as one string, not as separate fields.
            params.put("reminder_message", MessageFormatter.formatDate(date, requestQueue, this) + " - " + title + " - " + note);
            // With no user chosen, target_username is still sent, as an empty string.
            if (targetUsername.equalsIgnoreCase(""))
            {
                params.put("target_username", "");
            }
            else
            {
                params.put("target_username", targetUsername);
            }
        }
        catch (JSONException e)
        {
            // Create a StringWriter to capture the stack trace as a string
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);

            // Print the exception's stack trace to the StringWriter
            e.printStackTrace(printWriter);

            // Retrieve the stack trace as a string from the StringWriter
            String stackTraceAsString = stringWriter.toString();

            // Report the error
            ErrorReporter.report(this, "addReminder", stackTraceAsString, requestQueue);
        }
        // Shown before queueing; the response handler hides it, and the error handler hides it
        // before reporting.
        showLoading();

        // Both callbacks run after the dialog may have been closed by its cancel button or by
        // touching outside it.
        com.android.volley.Request<JSONObject> request = new JsonObjectRequest(
                com.android.volley.Request.Method.POST,
                url,
                params,
                response -> handleAddReminderResponse(dialogInterface, response),
                this::handleAddReminderError);

        // Same policy as the user fetch: 60 seconds per attempt and one retry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);
    }

    /**
     * Hides the indicator and reports the Volley error's stack trace; the dialog stays open so the
     * user can try again.
     */
    private void handleAddReminderError(VolleyError error)
    {
        hideLoading();
        // Create a StringWriter to capture the stack trace as a string
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // Print the exception's stack trace to the StringWriter
        error.printStackTrace(printWriter);
        // Retrieve the stack trace as a string from the StringWriter
        String stackTraceAsString = stringWriter.toString();
        // Report the error
        ErrorReporter.report(ReminderTherapistActivity.this, "updateNotes-onErrorResponse", stackTraceAsString, requestQueue);
    }

    /**
     * Reads result.success, then either closes the dialog and reloads or shows a failure toast;
     * the outer catch turns any other failure into a crash toast and a report.
     */
    private void handleAddReminderResponse(DialogInterface dialogInterface, JSONObject response)
    {
        try
        {
            // Starts false so that an unreadable result is treated as a failed add.
            boolean success = false;
            try
            {
                JSONObject result = (JSONObject) response.get("result");
                success = Boolean.parseBoolean(result.getString("success"));
            }
            catch (JSONException e)
            {
                // Create a StringWriter to capture the stack trace as a string
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                // Print the exception's stack trace to the StringWriter
                e.printStackTrace(printWriter);
                // Retrieve the stack trace as a string from the StringWriter
                String stackTraceAsString = stringWriter.toString();
                // Report the error
                ErrorReporter.report(this, "addReminder", stackTraceAsString, requestQueue);

                // Looked up in the activity's layout, not the dialog's; after these two calls the
                // view ends up visible.
                TextView profileMsg = findViewById(R.id.updateProfileMessage);
                profileMsg.setVisibility(View.GONE);
                profileMsg.setVisibility(View.VISIBLE);
            }

            // Only a true flag closes the dialog, so on failure the user keeps the entered values.
            if (success)
            {
                dialogInterface.dismiss();
                Toast.makeText(this, getString(R.string.reminder_added_successfully), Toast.LENGTH_SHORT).show();
                // Repeats the load that onCreate performs so the new reminder can appear.
                loadReminders(username);
            }
            else
            {
                Toast.makeText(this, getString(R.string.adding_reminder_failed), Toast.LENGTH_SHORT).show();
            }
            hideLoading();

        }
        catch (Throwable throwable)
        {
            // Long duration, unlike the other toasts, for an unexpected failure while handling the
            // reply.
            Toast.makeText(this, getString(R.string.app_crash_error), Toast.LENGTH_LONG).show();
            // Create a StringWriter to capture the stack trace as a string
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            // Print the exception's stack trace to the StringWriter
            throwable.printStackTrace(printWriter);
            // Retrieve the stack trace as a string from the StringWriter
            String stackTraceAsString = stringWriter.toString();
            // Report the error
            ErrorReporter.report(this, "addReminder", stackTraceAsString, requestQueue);
        }
    }

    /**
     * Chains a date picker into a time picker; only finishing both sets the display text and the
     * final reminderDateTime.
     */
    private void showDatePicker(TextView timeView, View view)
    {
        final Calendar c = Calendar.getInstance();
        // Opens on today's date each time rather than on any earlier choice.
        pickerYear = c.get(Calendar.YEAR);
        pickerMonth = c.get(Calendar.MONTH);
        pickerDay = c.get(Calendar.DAY_OF_MONTH);
        // The month passed to this callback is zero-based, hence the +1 below; for month 2 and day
        // 5 the strings become "03" and "05".
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (datePicker, year, month, dayOfMonth) -> {
            String monthStr = (month + 1) < 10 ? "0" + (month + 1) : String.valueOf(month + 1);
            String dayStr = dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
            // An interim value built from whatever pickerHour and pickerMinute hold now, unpadded;
            // the time callback overwrites it with the padded form.
            reminderDateTime = year + "-" + monthStr + "-" + dayStr + " " + pickerHour + ":" + pickerMinute;

            final Calendar c1 = Calendar.getInstance();
            // The time picker opens on the current hour and minute, read when the date is
            // confirmed.
            pickerHour = c1.get(Calendar.HOUR_OF_DAY);
            pickerMinute = c1.get(Calendar.MINUTE);

            // The false argument requests a 12-hour clock display, while hourOfDay still arrives
            // in 0 to 23.
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, (timePicker, hourOfDay, minute) -> {
                pickerHour = hourOfDay;
                pickerMinute = minute;
                String hourStr = (hourOfDay < 10) ? "0" + hourOfDay : String.valueOf(hourOfDay);
                String minuteStr = (minute < 10) ? "0" + minute : String.valueOf(minute);
                // Padding keeps a fixed width: 9 and 7 give "09:07", so the stored value is always
                // year-MM-dd HH:mm.
                reminderDateTime = year + "-" + monthStr + "-" + dayStr + " " + hourStr + ":" + minuteStr;

                String timeFormat = "";
                // Only the display follows the session flag: day 5, month "03" and 09:07 show as
                // "05-03-YYYY 09:07" when it is set, otherwise as "03-05-YYYY 09:07".
                if (SessionManager.getInstance(this).getBoolean("dateFormatDDMM"))
                    timeFormat = dayStr + "-" + monthStr + "-" + year + " " + hourStr + ":" + minuteStr;
                else
                    timeFormat = monthStr + "-" + dayStr + "-" + year + " " + hourStr + ":" + minuteStr;

                timeView.setText(timeFormat);
            }, pickerHour, pickerMinute, false);
            timePickerDialog.show();
        }, pickerYear, pickerMonth, pickerDay);
        // Days before today are disabled; the time picker has no such bound, so an earlier hour on
        // today's date can still be chosen.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }
}
