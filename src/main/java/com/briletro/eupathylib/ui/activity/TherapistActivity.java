/*
 * Shows a list of therapists and lets the user move to other screens from a bottom navigation bar.
 * onCreate reads the username and role from the session, computes a GMT date range from today to
 * one year ahead, and posts a getTherapists request. onTherapistsLoaded turns the response into
 * TherapistItem entries and gives them to a TherapistAdapter, which also receives this screen as
 * its AppointmentListener. loadNextAppointment posts an appointment query for one therapist over
 * that date range, and showNextAppointment writes the soonest future slot into the two TextViews
 * it was given. One RequestQueue, created in onCreate and stopped in onDestroy, carries every
 * request and every ErrorReporter call.
 */
package com.briletro.eupathylib.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import app.ui.LocaleActivity;

import app.adapter.TherapistAdapter;

import app.billing.SubscriptionManager;

import app.res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import model.AccountTier;
import model.TherapistItem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import util.AppointmentListener;
import util.ErrorReporter;
import util.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONException;

public class TherapistActivity extends LocaleActivity implements AppointmentListener {

    private BottomNavigationView bottomNavigation;
    private ImageView remindersButton;
    protected FrameLayout loadingLayout;
    /**
     * Created empty in onCreate before loadTherapists runs, because onTherapistsLoaded appends to
     * it.
     */
    ArrayList<TherapistItem> therapists;
    protected RequestQueue requestQueue;
    /**
     * Read from the session's "Role" value; only GOLD reaches the chat list.
     */
    protected AccountTier role;
    private String username;
    private TherapistAdapter therapistAdapter;
    private RecyclerView therapistList;
    private LinearLayoutManager layoutManager;
    /**
     * GMT "yyyy-MM-dd" strings for today and the same day a year later, sent as the range of every
     * appointment query.
     */
    private String startDate,endDate;
    /**
     * Each branch returns true, so the tapped item stays selected. Only the branches that build an
     * intent start a screen.
     */
    private final NavigationBarView.OnItemSelectedListener navigationListener = new NavigationBarView.OnItemSelectedListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            Intent intent = null;
            if (item.getItemId() == ViewIds.navDashboard) {
                intent = new Intent(TherapistActivity.this, DashboardActivity.class);
            } else if (item.getItemId() == ViewIds.navChat) {
                // Any tier other than GOLD starts the subscription flow and stays on this screen.
                if (role != AccountTier.GOLD) {
                    new SubscriptionManager(TherapistActivity.this, username).startSubscriptionFlow();
                    return true;
                } else {
                    intent = new Intent(TherapistActivity.this, ChatListActivity.class);
                }
            } else if (item.getItemId() == ViewIds.navTherapists) {
                // This screen is already the therapists tab, so nothing is started.
                return true;
            } else if (item.getItemId() == ViewIds.navAppointments) {
                intent = new Intent(TherapistActivity.this, ShowBookedAppointmentsActivity.class);
            } else if (item.getItemId() == ViewIds.navProfile) {
                intent = new Intent(TherapistActivity.this, UpdateProfileActivity.class);
            } else {
                return true;
            }

            // The intent cannot be null here, because every branch that leaves it null has already
            // returned.
            startActivity(intent);
            return true;
        }
    };

    private void onBackClicked(View view) {
        finish();
    }

    private void openReminders(View view) {
        Intent intent = new Intent(this, RemindersActivity.class);
        startActivity(intent);
    }

    /**
     * Reads result.success as the string "true", then scans result.data. It keeps entries with a
     * false status and a slot of 48 or less, and only those still in the future. It then shows the
     * one with the smallest gap from now.
     */
    private void showNextAppointment(TextView tvNextSessionDays, TextView tvNextSessionTime, JSONObject jsonObject) {
        // Shown when no slot qualifies. In that case nextApDays stays empty, which hides the days
        // view.
        String nextApSlot = "No Recent Appointments";
        String nextApDays = "";
        ArrayList<Long> slotGaps = new ArrayList<>();
        ArrayList<Date> slotDates = new ArrayList<>();
        try {
            JSONObject result = jsonObject.getJSONObject("result");
            boolean success = Boolean.parseBoolean(result.getString("success"));
            if (success) {
                JSONArray dataArray = result.getJSONArray("data");
                if(dataArray.length() > 0){
                    // Set only inside the loop. It is read later only when slotGaps is non-empty,
                    // and by then it has been set.
                    String csDate = "";
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject obj = dataArray.getJSONObject(i);
                        // The slot cap of 48 bounds the lookup into DashboardActivity.slotTimes.
                        if(!obj.getBoolean("status") && obj.getInt("slot") <=48){
                            String listTime = obj.getString("schedule")+" "+DashboardActivity.slotTimes.get(obj.getInt("slot")); //time

                            //get current date
                            String csTime = DateFormat.format("HH:mm", new Date())+"";
                            // Current time is taken to the minute, so a slot starting this minute
                            // gives a gap of 0 and is not kept.
                            Date date = new Date();
                            csDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
                            SimpleDateFormat simpleDateFormatCst = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            try {
                                long millis;
                                Date dateCurrDate = simpleDateFormatCst.parse(csDate+" "+csTime);
                                // The schedule plus slot time is treated as GMT and shifted to
                                // device time before the comparison.
                                Date dateSlotTime = simpleDateFormatCst.parse(convertToLocalTime(listTime));
                                millis = dateSlotTime.getTime() - dateCurrDate.getTime();
                                // Only slots strictly after now are kept. The two lists grow
                                // together, so an index in one matches the other.
                                if(millis > 0){
                                    slotGaps.add(millis);
                                    slotDates.add(dateSlotTime); // Adding the slotTime in the required format
                                }
                            } catch (ParseException e) {
                                final StringWriter sw = new StringWriter();
                                e.printStackTrace(new PrintWriter(sw));
                                ErrorReporter.report(this,"ShowSlots",sw.toString(),requestQueue);
                            }
                        }
                    }
                    if(slotGaps.size() > 0) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // indexOf returns the first match, so if two slots tie on the smallest
                        // gap, the earlier one in the data wins.
                        String strNextApDate = simpleDateFormat.format(slotDates.get(slotGaps.indexOf(Collections.min(slotGaps))));
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date firstDate = dateFormat.parse(strNextApDate);
                        Date secondDate = dateFormat.parse(csDate);
                        // Both dates are midnight of their day, so the count is in whole calendar
                        // days. At 23:00, a slot tomorrow at 00:30 shows "In 1 days", and a slot
                        // later today shows "In 0 days".
                        long diff = firstDate.getTime() - secondDate.getTime();
                        // The label is day of month, short month name, the 12-hour time, then AM
                        // or PM from the hour, so hour 14 shows "02:05 PM".
                        nextApSlot = slotDates.get(slotGaps.indexOf(Collections.min(slotGaps))).getDate() + " " +
                                getMonthName(strNextApDate) + "," + new SimpleDateFormat("hh:mm", Locale.getDefault()).format(slotDates.get(slotGaps.indexOf(Collections.min(slotGaps)))) + " " +
                                getAmPm(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(slotDates.get(slotGaps.indexOf(Collections.min(slotGaps)))).split(":")[0]);
                        nextApDays = "In " + TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + " days";
                    }
                }
            }
            // INVISIBLE keeps the view's space in the layout, unlike GONE.
            if(nextApDays.isEmpty()){
                tvNextSessionDays.setVisibility(View.INVISIBLE);
            }
            else{
                tvNextSessionDays.setText(nextApDays);
            }
            tvNextSessionTime.setText(nextApSlot);
        } catch (Throwable e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"ShowSlots",sw.toString(),requestQueue);
        }
    }

    /**
     * A failed appointment request is only reported, and both TextViews are left as they were.
     */
    private void showAppointmentsError(VolleyError error){
        final StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        ErrorReporter.report(this,"ShowSlots",sw.toString(),requestQueue);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm" as GMT and formats it in the device zone. For example, GMT "20:00"
     * becomes "01:30" on the next day in a zone five and a half hours ahead.
     */
    private String convertToLocalTime(String time){
        SimpleDateFormat simpleDateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        simpleDateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = null;
        try {
            date = simpleDateFormatGmt.parse(time);
        } catch (Exception e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"getLocalTime",sw.toString(),requestQueue);
        }
        SimpleDateFormat simpleDateFormatAs = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return simpleDateFormatAs.format(date);
    }

    /**
     * Returns the short month name of a "yyyy-MM-dd" string in the device locale, and passes a
     * ParseException up to the caller.
     */
    private String getMonthName(String monthNumInp) throws ParseException {
        Date pDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(monthNumInp);
        Calendar cal = Calendar.getInstance();
        cal.setTime(pDate);
        SimpleDateFormat monthDate = new SimpleDateFormat("MMM");
        return monthDate.format(cal.getTime());
    }

    /**
     * Takes an hour from "00" to "23". "12" and above give PM, so "14" gives PM and "00" gives AM.
     * Text that is not a number throws NumberFormatException.
     */
    public static String getAmPm(String txt) {
        if(Integer.parseInt(txt) >= 12){
            return "PM";
        }
        return "AM";
    }

    /**
     * Posts the getTherapists request. The loading overlay shown here is hidden by whichever
     * callback runs.
     */
    private void loadTherapists(){
        String url = getString(StringIds.therapistsUrl);
        // post request
        // making fresh volley request and getting json
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "getTherapists");
            jsonObject.put("username",username);
            jsonObject.put("image","false");
        } catch (JSONException e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"getTherapist",sw.toString(),requestQueue);
        }
        showLoading();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                this::onTherapistsLoaded, this::onTherapistsError);
        // The first timeout is 60 seconds, and retries use Volley's default count and backoff.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Builds the list and attaches the adapter only when success is "true". Otherwise the list
     * stays empty and has no adapter.
     */
    private void onTherapistsLoaded(JSONObject jsonObject){
        try {
            JSONObject result = jsonObject.getJSONObject("result");
            boolean success = Boolean.parseBoolean(result.getString("success"));
            if(success) {
                JSONArray dataArray = result.getJSONArray("data");
                // Entries are appended, so calling this a second time would duplicate therapists.
                // Here it runs once per request sent from onCreate.
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject obj = dataArray.getJSONObject(i);
                    therapists.add(new TherapistItem(obj.getString("name"), "Counselor", "30 Mins", "In 11 days", "12 Dec, 12:50 PM",
                            obj.getString("username"), obj.getString("active"), obj.getString("verified"), obj.getInt("experience"), obj.getString("qualification"), true));
                }
                // The adapter is created only after the list is filled, and it shares this
                // screen's queue and username.
                therapistAdapter = new TherapistAdapter(this, therapists,username, requestQueue,this);
                layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                therapistAdapter.setHasStableIds(true);
                therapistList.setLayoutManager(layoutManager);
                therapistList.setAdapter(therapistAdapter);
            }
        } catch (Throwable e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"getTherapist",sw.toString(),requestQueue);
        } finally {
            // The overlay is hidden on success, on a false success flag and on a parse failure.
            hideLoading();
        }
    }

    /**
     * A network failure is reported and the overlay is hidden. No adapter is set, so the list
     * shows nothing.
     */
    private void onTherapistsError(VolleyError error){
        final StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        ErrorReporter.report(this,"getTherapist",sw.toString(),requestQueue);
        hideLoading();
    }

    /**
     * Null-checked so it is harmless if called before onCreate has found the layout.
     */
    public void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen by calling finish from a new thread, and the superclass back
        // handling is not called.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        new Thread(r).start();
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
        setContentView(LayoutIds.activityTherapist);
        // The date range is taken in GMT, the same zone that convertToLocalTime assumes for
        // schedule times.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date date = calendar.getTime();
        SimpleDateFormat simpleDateFormatGmt = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        startDate = simpleDateFormatGmt.format(date);
        // Moves the calendar one year ahead, keeping the same month and day, to give the end of
        // the query range.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
        date = calendar.getTime();
        endDate = simpleDateFormatGmt.format(date);
        username = SessionManager.getInstance(this).getValue("Username");
        role = AccountTier.fromString(SessionManager.getInstance(this).getValue("Role"));
        ImageView backButton = findViewById(ViewIds.backImage);
        remindersButton = findViewById(ViewIds.remindersImage);
        therapistList = findViewById(ViewIds.therapistList);
        requestQueue = Volley.newRequestQueue(this);
        loadingLayout = findViewById(ViewIds.loadingLayout);
        // Hidden first, then shown again by loadTherapists while the request runs.
        loadingLayout.setVisibility(View.GONE);
        therapists = new ArrayList<>();
        loadTherapists();
        backButton.setOnClickListener(this::onBackClicked);
        remindersButton.setOnClickListener(this::openReminders);

        bottomNavigation = findViewById(ViewIds.bottomNavigation);
        // The tab is selected before the listener is attached, so this selection starts no screen.
        bottomNavigation.setSelectedItemId(ViewIds.navTherapists);
        bottomNavigation.setOnItemSelectedListener(navigationListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reselects the therapists tab when the user returns. The listener is already attached, so
        // this reaches its navTherapists branch, which returns without starting anything.
        bottomNavigation.setSelectedItemId(ViewIds.navTherapists);
        bottomNavigation.setOnItemSelectedListener(navigationListener);
    }

    @Override
    public void loadNextAppointment(TextView tvNextSessionDays, TextView tvNextSessionTime, String username, String therapistUsername) {
        String url = getString(StringIds.appointmentsUrl);
        // post request
        // making fresh volley request and getting json
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "getTherapistAppointments");
            jsonObject.put("username", username);
            jsonObject.put("therapist_username", therapistUsername);
            jsonObject.put("start_date", startDate);
            jsonObject.put("end_date", endDate);
        } catch (JSONException e) {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(this,"ShowSlots",sw.toString(),requestQueue);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                response -> showNextAppointment(tvNextSessionDays, tvNextSessionTime, response), this::showAppointmentsError);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Called by both therapist callbacks, and null-checked like showLoading.
     */
    public void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }
}
