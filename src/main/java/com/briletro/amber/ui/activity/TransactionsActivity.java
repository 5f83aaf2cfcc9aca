/*
 * Lets a therapist pick a from date and a to date, then fetches the calls recorded in that range
 * from a server and lists them. Each date picker stores its day as yyyy-MM-dd in fromDate or
 * toDate and shows it in the order that the session's dateFormatDDMM flag selects. Pressing Go
 * checks that both dates are set and stamps the current clock time into selectedTime.
 * requestTransactions then converts both bounds from device time to GMT and POSTs them through the
 * activity's Volley queue. The response handler turns each call's GMT start back into local time,
 * builds the rows and hides the progress overlay that was shown before sending.
 */
package com.briletro.amber.ui.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.LocaleActivity;

import app.ui2.TransactionAdapter;

import model.CallTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.briletro.amber.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import model.AccountTier;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import util.ErrorReporter;
import util.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsActivity extends LocaleActivity {
    /**
     * Gets a new adapter and layout manager on each response that holds rows.
     */
    private RecyclerView recyclerView;
    /**
     * Created in onCreate and stopped in onDestroy; also handed to ErrorReporter with every
     * report.
     */
    private RequestQueue requestQueue;
    private TextView fromDateView;
    private TextView toDateView;
    /**
     * Empty until a date is picked, and validateDateInputs treats empty as not chosen; once set,
     * always year-month-day with zero-padded month and day.
     */
    private String fromDate = "";
    private String toDate = "";
    private Button goButton;
    private FrameLayout progressHolder;
    /**
     * Reset to today each time a picker opens; the month is zero-based, as Calendar gives it.
     */
    private int selectedDay;
    private int selectedMonth;
    private int selectedYear;
    /**
     * Read from the session in onCreate; only PLATINUM unlocks the chat and appointments tabs.
     */
    protected AccountTier userTier;
    /**
     * HH:mm:ss of the moment Go was pressed, appended to both dates so the range runs from and to
     * the same clock time.
     */
    public String selectedTime;
    /**
     * Replaced by an empty list at the start of each request, so rows from an earlier range never
     * accumulate.
     */
    private ArrayList<CallTransaction> transactions;
    private BottomNavigationView navigationView;

    /**
     * Parses a server time in yyyy-MM-dd HH:mm:ss as GMT and formats it in the device zone; with a
     * device zone two hours ahead, 10:00:00 becomes 12:00:00. Parse failures are sent to
     * ErrorReporter.
     */
    private String toLocalTime(String gmtTime) {
        SimpleDateFormat parseFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", (Locale.getDefault()));
        parseFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date gmtDate = null;
        try {
            gmtDate = parseFormat.parse(gmtTime);
        } catch (Exception e) {
            StringWriter sWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(sWriter));
            String exceptionAsString = sWriter.toString();
            ErrorReporter.report(this, "getLocalTime", exceptionAsString, requestQueue);
        }
        // No zone is set here, so the default zone applies; this difference from the GMT parser is
        // what shifts the time.
        SimpleDateFormat localFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        return localFormat.format(gmtDate);
    }

    /**
     * Builds a JSON body with username, action getDetails, start_time and end_time, shows the
     * overlay and queues the POST. A JSONException while filling the body is reported, and the
     * request is still sent with the fields put so far.
     */
    private void requestTransactions() {
        transactions = new ArrayList<>();
        StringWriter sWriter;
        try {
            String recordingUrl = getString(R.string.recording_calls_url_therapist);
            JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("username", SessionManager.getInstance(this).get(
                        "Th_Username"));
                requestBody.put("action", "getDetails");
                // With selectedTime 09:30:00, the start bound is fromDate followed by 09:30:00 in
                // device time, and toGmtDate converts it to GMT.
                requestBody.put("start_time", toGmtDate(fromDate + " " + selectedTime));
                requestBody.put("end_time", toGmtDate(toDate + " " + selectedTime));
                Log.e("Request", requestBody.toString(2));
            } catch (JSONException e) {
                sWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(sWriter));
                ErrorReporter.report(this, "getTransactions", sWriter.toString(), requestQueue);
            }
            // Shown before queuing; both the success and error callbacks hide it again.
            showProgress();
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, recordingUrl,
                    requestBody,
                    response -> onTransactionsResponse(response),
                    error -> onTransactionsError(error));
            // 60 s timeout, one retry
            request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
            // A backoff multiplier of 1 gives the retry the same 60 s timeout, so an unanswered
            // request can keep the overlay up for about two minutes.
            requestQueue.add(request);
        } catch (Exception e) {
            sWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(sWriter));
            ErrorReporter.report(this, "getTransactions", sWriter.toString(), requestQueue);
        }
    }

    /**
     * Expects a result object holding success and a transactions array.
     */
    private void onTransactionsResponse(JSONObject response) {
        try {
            Log.e("Response", response.toString(2));
            JSONObject callResponse = (JSONObject) response.get("result");
            // success is read as a string and parsed, so both a JSON boolean true and the string
            // true (any case) count; every other value counts as false.
            boolean success = Boolean.parseBoolean(callResponse.getString("success"));
            // When success is false, the list and screen stay as they were and only the overlay is
            // hidden.
            if (success) {
                JSONArray transactionList = callResponse.getJSONArray("transactions");
                if (transactionList.length() > 0) {
                    for (int i = 0; i < transactionList.length(); ++i) {
                        JSONObject object = transactionList.getJSONObject(i);
                        // A row needs duration, amount, name and startCall. A missing key throws,
                        // which ends the loop and goes to the report path before any adapter is
                        // set.
                        CallTransaction transaction = new CallTransaction(object.getString("duration"), object.getString("amount"), object.getString("name"), toLocalTime(object.getString("startCall")));
                        transactions.add(transaction);
                    }
                    // A fresh adapter over the whole list, rather than a notification to the old
                    // one.
                    TransactionAdapter adapter = new TransactionAdapter(transactions, this);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                } else {
                    // The earlier range's rows are replaced by the empty list.
                    recyclerView.setAdapter(new TransactionAdapter(transactions, this));
                    // Follows the adapter swap, so the message appears over an empty list.
                    Toast.makeText(this, getString(R.string.no_records_available), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            StringWriter sWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(sWriter));
            ErrorReporter.report(this, "getTransactions", sWriter.toString(), requestQueue);
        } catch (Throwable e) {
            StringWriter sWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(sWriter));
            ErrorReporter.report(this, "getTransactions", sWriter.toString(), requestQueue);
        } finally {
            // Runs on every path out of the handler, so the overlay never stays up after a
            // response.
            hideProgress();
        }
    }

    /**
     * Covers network failures, timeouts after the retry and error status codes; the current list
     * stays as it is.
     */
    private void onTransactionsError(VolleyError error) {
        Toast.makeText(this, getString(R.string
                .get_support_chats_error_message), Toast.LENGTH_LONG).show();
        hideProgress();
    }

    /**
     * Every branch returns true, so the tapped item is drawn as selected. Dashboard and profile
     * always open; chat and appointments open only for PLATINUM and otherwise show a toast; the
     * transactions item does nothing because this is that screen.
     */
    private boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        if (item.getItemId() == R.id.navigation_dashboard) {
            intent = new Intent(this, DashboardActivityTherapist.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.navigation_chat) {
            if (userTier != AccountTier.PLATINUM) {
                Toast.makeText(this, getString(R.string.profile_under_review), Toast.LENGTH_SHORT).show();
                return true;
            }
            intent = new Intent(this, ChatTherapistActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.navigation_transactions) {
            return true;
        } else if (item.getItemId() == R.id.navigation_appointments) {
            if (userTier != AccountTier.PLATINUM) {
                Toast.makeText(this, getString(R.string.profile_under_review), Toast.LENGTH_SHORT).show();
                return true;
            }
            intent = new Intent(this, SetupAvailabilityActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.navigation_profile) {
            intent = new Intent(this, UpdateProfileTherapistActivity.class);
            startActivity(intent);
            return true;
        }
        return true;
    }

    /**
     * Checks the from date before the to date, so only the first missing one gets focus and an
     * error. Only emptiness is checked, not the order of the two dates.
     */
    private boolean validateDateInputs() {
        TextView focusView;
        String error;
        if (fromDate.isEmpty()) {
            error = getString(R.string.please_select_from_date);
            fromDateView.requestFocus();
            focusView = fromDateView;
        } else if (toDate.isEmpty()) {
            error = getString(R.string.please_select_to_date);
            toDateView.requestFocus();
            focusView = toDateView;
        } else {
            return true;
        }
        focusView.setError(error);
        return false;
    }

    /**
     * Parses in the device's default zone, then switches the same formatter to GMT before
     * formatting. With a device five hours behind GMT, 20:00:00 becomes 01:00:00 on the next day.
     */
    protected String toGmtDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date localTime = null;
        try {
            localTime = dateFormat.parse(date);
        } catch (Exception e) {
            StringWriter sWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(sWriter));
            String exceptionAsString = sWriter.toString();
            ErrorReporter.report(this, "getGmtDate", exceptionAsString, requestQueue);
        }
        // Must come after the parse; set before it, the input would be read as GMT and come back
        // unchanged.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(localTime);
    }

    public void hideProgress() {
        // Null check lets the callbacks run even if the layout lacks the overlay.
        if (progressHolder != null) {
            progressHolder.setVisibility(View.GONE);
        }
    }

    public void showProgress() {
        if (progressHolder != null) {
            progressHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The screen's queue and its threads end with it
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views, queue and listeners are all set up here, before any click can start a request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);
        recyclerView = findViewById(R.id.rclTransactions);
        userTier = AccountTier.fromString(SessionManager.getInstance(this).get(
                "Role_Therapist"));
        requestQueue = Volley.newRequestQueue(this);

        ActionBar actionBar = getSupportActionBar();
        // Assumes the activity's theme supplies an action bar.
        actionBar.setHomeAsUpIndicator(R.drawable.back_arrow_full);
        actionBar.setDisplayHomeAsUpEnabled(true);

        progressHolder = findViewById(R.id.progressBarHolder);
        // Starts hidden until the first request.
        progressHolder.setVisibility(View.GONE);
        fromDateView = findViewById(R.id.txtFromDate);
        toDateView = findViewById(R.id.txtToDate);
        goButton = findViewById(R.id.btnGo);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateDateInputs()) {
                    // Captured in device time at the moment of the click, which is the time
                    // toGmtDate converts.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                    selectedTime = formatter.format(new Date());
                    requestTransactions();
                }
            }
        });
        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on today every time, not on the date picked before.
                final Calendar c = Calendar.getInstance();
                selectedYear = c.get(Calendar.YEAR);
                selectedMonth = c.get(Calendar.MONTH);
                selectedDay = c.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        TransactionsActivity.this,
                        (view, year, monthOfYear, dayOfMonth) -> {
                            String month;
                            // monthOfYear is zero-based: a value of 2 becomes 3 and then 03. Days
                            // below 10 are padded the same way, so the stored text matches the
                            // yyyy-MM-dd part of toGmtDate's pattern.
                            int newMonth = monthOfYear + 1;
                            if (newMonth < 10) {
                                month = "0" + newMonth;
                            } else {
                                month = String.valueOf(newMonth);
                            }
                            String day;
                            if (dayOfMonth < 10) {
                                day = "0" + dayOfMonth;
                            } else {
                                day = String.valueOf(dayOfMonth);
                            }
                            // The stored form is always year-first, whatever order is displayed.
                            fromDate = year + "-" + month + "-" + day;
                            // When the flag is true the view shows day-month-year; otherwise
                            // month-day-year.
                            if (SessionManager.getInstance(TransactionsActivity.this).getBoolean("dateFormatDDMM")) {
                                fromDateView.setText(day + "-" + month + "-" + year);
                            } else {
                                fromDateView.setText(month + "-" + day + "-" + year);
                            }
                        }, selectedYear, selectedMonth, selectedDay);
                datePickerDialog.show();
            }
        });
        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the from picker, but it writes toDate and toDateView.
                final Calendar c = Calendar.getInstance();
                selectedYear = c.get(Calendar.YEAR);
                selectedMonth = c.get(Calendar.MONTH);
                selectedDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        TransactionsActivity.this,
                        (view, year, monthOfYear, dayOfMonth) -> {
                            int newMonth = monthOfYear + 1;
                            String month;
                            if (newMonth < 10) {
                                month = "0" + newMonth;
                            } else {
                                month = String.valueOf(newMonth);
                            }
                            String day;
                            if (dayOfMonth < 10) {
                                day = "0" + dayOfMonth;
                            } else {
                                day = String.valueOf(dayOfMonth);
                            }
                            toDate = year + "-" + month + "-" + day;
                            if (SessionManager.getInstance(TransactionsActivity.this).getBoolean("dateFormatDDMM")) {
                                toDateView.setText(day + "-" + month + "-" + year);
                            } else {
                                toDateView.setText(month + "-" + day + "-" + year);
                            }
                        }, selectedYear, selectedMonth, selectedDay);
                datePickerDialog.show();
            }
        });
        navigationView = findViewById(R.id.navigation);
        // Selected before the listener is attached, so this preselection starts no navigation.
        navigationView.setSelectedItemId(R.id.navigation_transactions);
        navigationView.setOnNavigationItemSelectedListener(navListener);
    }

    /**
     * Field initializers run before onCreate, so the listener is ready when it is attached there.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener navListener = this::onNavigationItemSelected;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen rather than opening a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Brings the transactions item back as selected when returning from another screen. The
        // listener is already attached, so this lands in the transactions branch, which does
        // nothing.
        navigationView.setSelectedItemId(R.id.navigation_transactions);
        navigationView.setOnNavigationItemSelectedListener(navListener);
    }
}
