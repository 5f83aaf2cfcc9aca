/*
 * Shows the signed-in user's bookings for one chosen day as a list of 48 half-hour rows, with
 * horizontal month and day pickers above it and a bottom navigation bar. Picking a month or a day
 * rebuilds the shared days list, recomputes the single-day startDate/endDate range and calls
 * loadAppointments, which posts getUserBookings through Volley. onAppointmentsResponse then
 * converts each booking's server slot to a local row with getLocalSlot and swaps in a new
 * ThreadListAdapter. Row menu actions arrive in onItemMenuClick: cancelling posts
 * cancelAppointment, then shows a notification and reloads, while joining a call opens a confirm
 * dialog only during that row's current half hour. The requests share one queue, which onDestroy
 * stops.
 */
package com.briletro.eupathylib.ui.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.briletro.eupathylib.videoconf.VideoConferenceActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import app.adapter.HighlightListAdapter;
import app.adapter.StringListAdapter;
import app.adapter.ThreadListAdapter;
import app.ui.LocaleActivity;
import app.billing.SubscriptionManager;
import model.AccountTier;
import model.ReadStatus;
import model.CalendarHelper;
import model.DayItem;
import model.ThreadItem;
import app.res.AppDrawables;
import app.res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import util.ErrorReporter;
import util.MenuItemListener;
import util.MessageFormatter;
import util.RecyclerTouchListener;
import util.SessionManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives each row's popup menu clicks from ThreadListAdapter through onItemMenuClick.
 */
public class ShowBookedAppointmentsActivity extends LocaleActivity implements MenuItemListener {

    /**
     * Day cells for the shown month, shared by reference with dayAdapter. It is cleared and
     * refilled in place and the adapter is then notified, so the list object itself is kept.
     */
    private final List<DayItem> days = new ArrayList<>();
    /**
     * Wall-clock time as "HH:mm", refreshed each time a date range is built and appended to the
     * date text handed to formatDate.
     */
    public String currentTime;
    /**
     * Account tier read from the session; only GOLD opens the chat list from the bottom bar.
     */
    protected AccountTier role;
    /**
     * Clock time "HH:mm" taken when Join call is picked, used to find the current half-hour slot.
     */
    private String selectedTime = "";
    /**
     * Appointment id of the row whose Join call was picked. It is written before the dialog opens
     * and read later by startVideoConference, so the two share it across the dialog.
     */
    private String joinAppointmentId = "";
    /**
     * Volley queue created in onCreate. It must exist before initDaysForMonth and the first load,
     * which pass it to formatDate and to the requests.
     */
    protected RequestQueue requestQueue;
    /**
     * Selected day as "yyyy-MM-dd" before formatting. endDateTime is built the same way from the
     * same day, so the two hold the same text.
     */
    protected String startDateTime;
    protected String endDateTime;
    /**
     * First ten characters of formatDate's output for the selected day and current time, sent as
     * start_date and parsed by getLocalSlot as a GMT day. endDate holds the same value, so each
     * request covers exactly one day.
     */
    protected String startDate;
    protected String endDate;
    /**
     * Overlay shown while a request runs; showLoading and hideLoading skip it while it is null.
     */
    protected FrameLayout loadingLayout;
    private RecyclerView dayRecycler;
    private StringListAdapter monthAdapter;
    private RecyclerView monthRecycler;
    /**
     * Day of month at startup, 1-based; it seeds the highlighted day and the first scroll position
     * of the day strip.
     */
    int today;
    private ListView appointmentList;
    private HighlightListAdapter dayAdapter;
    /**
     * Bookings parsed from the last reply, each carrying its local row index. A new list replaces
     * the old one on every load rather than being appended to.
     */
    private ArrayList<ReadStatus> appointments;
    private ThreadListAdapter appointmentAdapter;
    /**
     * The 48 half-hour rows, numbered 1 to 48, passed to every ThreadListAdapter alongside the
     * bookings.
     */
    private List<ThreadItem> timeSlots;
    private BottomNavigationView bottomNavigation;
    /**
     * Bottom bar handler: opens the chosen screen, or, for chat without the GOLD tier, starts the
     * subscription flow instead. Every branch returns true, so the tapped item is shown as
     * selected.
     */
    private final NavigationBarView.OnItemSelectedListener navigationListener =
            new NavigationBarView.OnItemSelectedListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            Intent intent = null;
            if (item.getItemId() == ViewIds.navDashboard) {
                intent = new Intent(ShowBookedAppointmentsActivity.this,
                        DashboardActivity.class);
            } else if (item.getItemId() == ViewIds.navChat) {
                // Chat is gated by tier; other tiers go to the subscription flow and no screen is
                // started.
                if (role == AccountTier.GOLD) {
                    intent = new Intent(ShowBookedAppointmentsActivity.this,
                            ChatListActivity.class);
                } else {
                    new SubscriptionManager(ShowBookedAppointmentsActivity.this, username).startSubscriptionFlow();
                    return true;
                }
            } else if (item.getItemId() == ViewIds.navTherapists) {
                intent = new Intent(ShowBookedAppointmentsActivity.this,
                        TherapistActivity.class);
            } else if (item.getItemId() == ViewIds.navAppointments) {
                // Already on this screen, so nothing is started.
                return true;
            } else if (item.getItemId() == ViewIds.navProfile) {
                intent = new Intent(ShowBookedAppointmentsActivity.this,
                        UpdateProfileActivity.class);
            } else {
                return true;
            }
            // Only the branches that assign an intent reach this line, so intent is never null
            // here.
            startActivity(intent);
            return true;
        }
    };
    /**
     * Signed-in user's name from the session, sent with every request.
     */
    private String username;

    /**
     * Posts a cancel for one appointment. slot is the row position and time is the row's text;
     * both are forwarded to onCancelResponse for the notification and the reload.
     */
    private void cancelAppointment(String appointmentId, int slot, String time) {
        String url = getString(StringIds.apiUrl);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "cancelAppointment");
            jsonObject.put("username", username);
            jsonObject.put("appointment_id", appointmentId);
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(this, "cancelAppointment", errors.toString(),
                    requestQueue);
        }
        showLoading();
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST,
                url,
                jsonObject,
                response -> onCancelResponse(slot, time, response),
                error -> onCancelError(error));
        // 60 s timeout and one retry; with a multiplier of 1, Volley grows the timeout for the
        // retry to 120 s.
        RetryPolicy policy = new DefaultRetryPolicy(60 * 1000, 1, 1f);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
    }

    /**
     * Maps a "HH:mm" clock time to its half-hour slot by rounding the minutes down to "00" or
     * "30": "14:47" gives key "14:30" and "09:05" gives "09:00". The hour text is used as given,
     * so it must match the form of the keys in slotIndexByTime.
     */
    private int getSlotIndex(String slot) {
        String[] tempTime = slot.split(":");
        String key = tempTime[0] + ":" + (Integer.parseInt(tempTime[1]) < 30 ? "00" : "30");
        return DashboardActivity.slotIndexByTime.get(key);
    }

    /**
     * Converts a server slot number into the device's local slot index. It reads that slot's time
     * as GMT "HH:mm" on the listed day (so that day's offset applies), formats it again in the
     * default time zone, and looks the result up. For example, "13:00" GMT in a UTC+2 zone becomes
     * "15:00".
     */
    private int getLocalSlot(int selectedSlot) {
        // The slot's start time as the server counts it.
        String tempTime = DashboardActivity.slotTimes.get(selectedSlot);
        SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.getDefault());
        // The parser reads the combined date and time as GMT.
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String localTime;
        Date date = null;
        try {
            // startDate supplies the day, so the zone offset in force on that day is applied,
            // daylight saving included.
            date = gmtFormat.parse(startDate + " " + tempTime);
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(this, "getLocalSlot", errors.toString(),
                    requestQueue);
        }
        // No zone is set on this formatter, so it formats in the device's default zone.
        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("HH:mm");
        localTime = dateFormatLocal.format(date);
        return DashboardActivity.slotIndexByTime.get(localTime);
    }

    /**
     * Handles the cancel reply. On success it toasts, posts a notification naming the freed slot
     * and reloads the day; otherwise it only toasts. Any exception is reported, and the finally
     * block hides the overlay on every path.
     */
    private void onCancelResponse(int slot, String time, JSONObject response) {
        try {
            // The status sits in result.success and is read as text, so only "true", in any letter
            // case, counts as success.
            JSONObject jsonResult = (JSONObject) response.get("result");
            boolean result = Boolean.parseBoolean(jsonResult.getString(
                    "success"));
            if (result) {
                Toast.makeText(ShowBookedAppointmentsActivity.this,
                        getString(StringIds.appointmentCancelled),
                        Toast.LENGTH_SHORT).show();
                // The notification title spans slotTimes entries slot+1 to slot+2; position 10,
                // for example, uses entries 11 and 12. For the last position, 47, the end comes
                // from entry 1 rather than entry 49.
                if (slot == 47) {
                    Notification notification = DashboardActivity.buildNotification(
                            DashboardActivity.slotTimes.get(slot + 1) + " - " + DashboardActivity.slotTimes.get(1),
                            "You have cancelled appointment with " + time,
                            ShowBookedAppointmentsActivity.this);
                    DashboardActivity.showNotification(notification,
                            1000L,
                            ShowBookedAppointmentsActivity.this);
                } else {
                    Notification notification = DashboardActivity.buildNotification(
                            DashboardActivity.slotTimes.get(slot + 1) + " - " + DashboardActivity.slotTimes.get(slot + 2),
                            "You have cancelled appointment with " + time,
                            ShowBookedAppointmentsActivity.this);
                    DashboardActivity.showNotification(notification,
                            1000L,
                            ShowBookedAppointmentsActivity.this);
                }
                // Reloading with the cancelled position scrolls the new list back near that row.
                loadAppointments(slot);
            } else {
                Toast.makeText(ShowBookedAppointmentsActivity.this,
                        getString(StringIds.appointmentCancelFailed),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(this, "cancelAppointment", errors.toString(),
                    requestQueue);
        } catch (Throwable e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(this, "cancelAppointment", errors.toString(),
                    requestQueue);
        } finally {
            hideLoading();
        }
    }

    /**
     * Network or HTTP failure: the error is reported and the overlay hidden, and no toast is
     * shown.
     */
    private void onCancelError(VolleyError error) {
        StringWriter errors = new StringWriter();
        error.printStackTrace(new PrintWriter(errors));
        ErrorReporter.report(this, "cancelAppointment", errors.toString(),
                requestQueue);
        hideLoading();
    }

    /**
     * Ignores its arguments and opens the call screen for the row's appointment.
     */
    private void startVideoConference(DialogInterface di, int which) {
        Intent intent = new Intent(ShowBookedAppointmentsActivity.this,
                VideoConferenceActivity.class);
        // An empty id sends 0; otherwise the id text is parsed as an int.
        intent.putExtra("appointmentId", joinAppointmentId.isEmpty() ? 0 : Integer.parseInt(joinAppointmentId));
        startActivity(intent);
    }

    /**
     * No-op handler for the Cancel button; the dialog closes on its own when a button is pressed.
     */
    private static void onDialogCancelled(DialogInterface dialog, int which) {
    }

    /**
     * Builds the list for the current day from the bookings reply, then scrolls toward
     * selectedSlot.
     */
    private void onAppointmentsResponse(int selectedSlot, JSONObject response) {
        try {
            JSONObject jsonResult = (JSONObject) response.get("result");
            boolean result = Boolean.parseBoolean(jsonResult.getString(
                    "success"));
            // A fresh empty list each time, so a reply whose status is not success still shows the
            // 48 rows, now with no bookings.
            appointments = new ArrayList<>();
            if (result) {
                JSONArray data = (JSONArray) jsonResult.get("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject appointmentData = data.getJSONObject(i);
                    // getLocalSlot turns the server slot into this device's row. It reads
                    // startDate, so the date range must still be the one this reply was requested
                    // for.
                    ReadStatus appointment = new ReadStatus(
                            appointmentData.getString("schedule"),
                            appointmentData.getInt("id"),
                            getLocalSlot(appointmentData.getInt("slot")),
                            appointmentData.getString("username")
                    );
                    appointments.add(appointment);
                }
                // A new adapter for each reply, given the fixed rows, the user and the bookings;
                // its menu clicks come back to onItemMenuClick.
                appointmentAdapter = new ThreadListAdapter(ShowBookedAppointmentsActivity.this,
                        LayoutIds.appointmentItem,
                        timeSlots,
                        username,
                        appointments,
                        ShowBookedAppointmentsActivity.this::onItemMenuClick);
                appointmentList.setAdapter(appointmentAdapter);
            } else {
                appointmentAdapter = new ThreadListAdapter(ShowBookedAppointmentsActivity.this,
                        LayoutIds.appointmentItem,
                        timeSlots,
                        username,
                        appointments,
                        ShowBookedAppointmentsActivity.this::onItemMenuClick);
                appointmentList.setAdapter(appointmentAdapter);
            }
            // Selects row selectedSlot - 4, so slot 20 brings row 16 to the top and leaves the
            // target row four rows further down.
            appointmentList.setSelection(selectedSlot - 4);
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(this, "getUserAppointments", errors.toString(),
                    requestQueue);
        } catch (Throwable e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(this, "getUserAppointments", errors.toString(),
                    requestQueue);
        } finally {
            hideLoading();
        }
    }

    private void onAppointmentsError(VolleyError error) {
        StringWriter errors = new StringWriter();
        error.printStackTrace(new PrintWriter(errors));
        ErrorReporter.report(this, "getUserAppointments", errors.toString(),
                requestQueue);
        hideLoading();
    }

    /**
     * Requests the user's bookings between startDate and endDate, which callers set first;
     * selectedSlot only steers the scroll once the reply arrives. Volley delivers the reply on the
     * main thread, to onAppointmentsResponse or to onAppointmentsError.
     */
    public void loadAppointments(int selectedSlot) {
        String url = getString(StringIds.apiUrl);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "getUserBookings");
            jsonObject.put("username", username);
            jsonObject.put("start_date", this.startDate);
            jsonObject.put("end_date", this.endDate);
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(this, "getUserAppointments", errors.toString(),
                    requestQueue);
        }
        // The overlay is shown before queueing and hidden in both reply paths.
        showLoading();
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST,
                url,
                jsonObject,
                response -> onAppointmentsResponse(selectedSlot, response),
                error -> onAppointmentsError(error));
        RetryPolicy policy = new DefaultRetryPolicy(60 * 1000, 1, 1f);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
    }

    public void hideLoading() {
        if(this.loadingLayout != null)
            this.loadingLayout.setVisibility(View.GONE);
    }

    public void showLoading() {
        if(this.loadingLayout != null)
            this.loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fills days for the given month and sets the date range to today's day number within that
     * month. It calls dayAdapter, so the adapter must already exist.
     */
    private void initDaysForMonth(int month) {
        Calendar calendar = Calendar.getInstance();
        // Only the month changes; the day stays today's, and that day becomes startDay below.
        calendar.set(Calendar.MONTH, month);
        int numDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int today = calendar.get(Calendar.DAY_OF_MONTH);

        days.clear();
        CalendarHelper calendarHelper = new CalendarHelper(0, month);
        for (int i = 0; i < numDays; i++) {
            DayItem day = new DayItem(calendarHelper.getYear(), String.valueOf(
                    calendarHelper.getDayOfMonth()), String.valueOf(calendarHelper.getDayOfWeek()),
                    String.valueOf(calendarHelper.getMonth()), i);
            calendarHelper.addDays(1);
            days.add(day);
        }
        // Month text is the first cell's getIndex() plus one, zero-padded, so index 2 gives "03".
        // startMonth and endMonth are computed identically.
        String startMonth =
                (Integer.parseInt(days.get(0).getIndex()) + 1 < 10 ? "0" : "") + (Integer.parseInt(days.get(0).getIndex())
                        + 1);
        String endMonth =
                (Integer.parseInt(days.get(0).getIndex()) + 1 < 10 ? "0" : "") + (Integer.parseInt(days.get(0).getIndex())
                        + 1);
        // Day 7 gives "07", while day 14 stays "14".
        String startDay = (today < 10 ? "0" : "") + today;
        String endDay = (today < 10 ? "0" : "") + today;
        currentTime = "" + DateFormat.format("HH:mm", new Date());
        startDateTime = days.get(0).getYear() + "-" + startMonth + "-" + startDay;
        endDateTime = days.get(0).getYear() + "-" + endMonth + "-" + endDay;
        // The current time is attached so formatDate works on a full date and time; only the date
        // part of its result is kept.
        this.startDate = MessageFormatter.formatDate(startDateTime + " " + currentTime,
                requestQueue,
                this).substring(
                0,
                10);
        this.endDate = MessageFormatter.formatDate(endDateTime + " " + currentTime,
                requestQueue,
                this).substring(
                0,
                10);
        // Tells the adapter the shared list was refilled.
        dayAdapter.notifyDataSetChanged();
    }

    /**
     * Works like initDaysForMonth, except that the range starts on the month's first listed day
     * rather than today; used when a month is tapped.
     */
    private void selectDaysForMonth(int month) {
        Calendar calendar = Calendar.getInstance();
        // From the first, so a day such as the 31st does not roll into the next month
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        int numDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        days.clear();
        CalendarHelper calendarHelper = new CalendarHelper(0, month);
        for (int i = 0; i < numDays; i++) {
            DayItem day = new DayItem(calendarHelper.getYear(), String.valueOf(
                    calendarHelper.getDayOfMonth()), String.valueOf(calendarHelper.getDayOfWeek()),
                    String.valueOf(calendarHelper.getMonth()), i);
            calendarHelper.addDays(1);
            days.add(day);
        }
        String startMonth =
                (Integer.parseInt(days.get(0).getIndex()) + 1 < 10 ? "0" : "") + (Integer.parseInt(days.get(0).getIndex())
                        + 1);
        String endMonth =
                (Integer.parseInt(days.get(0).getIndex()) + 1 < 10 ? "0" : "") + (Integer.parseInt(days.get(0).getIndex())
                        + 1);
        // First listed day, zero-padded, so "1" becomes "01".
        String startDay =
                (Integer.parseInt(days.get(0).getDay()) < 10 ? "0" : "") + Integer.parseInt(days.get(0).getDay());
        String endDay =
                (Integer.parseInt(days.get(0).getDay()) < 10 ? "0" : "") + Integer.parseInt(days.get(0).getDay());
        currentTime = "" + DateFormat.format("HH:mm", new Date());
        startDateTime = days.get(0).getYear() + "-" + startMonth + "-" + startDay;
        endDateTime = days.get(0).getYear() + "-" + endMonth + "-" + endDay;
        this.startDate = MessageFormatter.formatDate(startDateTime + " " + currentTime,
                requestQueue,
                this).substring(
                0,
                10);
        this.endDate = MessageFormatter.formatDate(endDateTime + " " + currentTime,
                requestQueue,
                this).substring(
                0,
                10);
        dayAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // The screen's queue and its threads end with it
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Wires the screen in order: session values, views and adapters, the request queue, the 48
     * rows, the day list and date range, then the first load and the bottom bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityShowBookedAppointments);

        // Username and tier come from the stored session; the username goes into every request.
        username = SessionManager.getInstance(this).get("Username");
        role = AccountTier.fromString(SessionManager.getInstance(this).get(
                "Role"));

        dayRecycler = findViewById(ViewIds.dayRecycler);
        monthRecycler = findViewById(ViewIds.monthRecycler);
        List<String> monthList = Arrays.asList(getString(StringIds.january),
                getString(StringIds.february),
                getString(StringIds.march),
                getString(StringIds.april),
                getString(StringIds.may),
                getString(StringIds.june),
                getString(StringIds.july),
                getString(StringIds.august),
                getString(StringIds.september),
                getString(StringIds.october),
                getString(StringIds.november),
                getString(StringIds.december));
        // Labels for the 48 half-hour rows, in slot order.
        String[] slots = new String[]{getString(StringIds.slot1),
                getString(StringIds.slot2),
                getString(StringIds.slot3),
                getString(StringIds.slot4),
                getString(StringIds.slot5),
                getString(StringIds.slot6),
                getString(StringIds.slot7),
                getString(StringIds.slot8),
                getString(StringIds.slot9),
                getString(StringIds.slot10),
                getString(StringIds.slot11),
                getString(StringIds.slot12),
                getString(StringIds.slot13),
                getString(StringIds.slot14),
                getString(StringIds.slot15),
                getString(StringIds.slot16),
                getString(StringIds.slot17),
                getString(StringIds.slot18),
                getString(StringIds.slot19),
                getString(StringIds.slot20),
                getString(StringIds.slot21),
                getString(StringIds.slot22),
                getString(StringIds.slot23),
                getString(StringIds.slot24),
                getString(StringIds.slot25),
                getString(StringIds.slot26),
                getString(StringIds.slot27),
                getString(StringIds.slot28),
                getString(StringIds.slot29),
                getString(StringIds.slot30),
                getString(StringIds.slot31),
                getString(StringIds.slot32),
                getString(StringIds.slot33),
                getString(StringIds.slot34),
                getString(StringIds.slot35),
                getString(StringIds.slot36),
                getString(StringIds.slot37),
                getString(StringIds.slot38),
                getString(StringIds.slot39),
                getString(StringIds.slot40),
                getString(StringIds.slot41),
                getString(StringIds.slot42),
                getString(StringIds.slot43),
                getString(StringIds.slot44),
                getString(StringIds.slot45),
                getString(StringIds.slot46),
                getString(StringIds.slot47),
                getString(StringIds.slot48)
        };
        Calendar cal = Calendar.getInstance();   //get the current date
        int currentMonth = cal.get(Calendar.MONTH); //get the current month
        monthAdapter = new StringListAdapter(monthList, currentMonth);
        today = cal.get(Calendar.DAY_OF_MONTH); //get the current day of the month
        // Highlights today's 1-based day number. dayAdapter must exist before initDaysForMonth
        // notifies it.
        dayAdapter = new HighlightListAdapter(days, today);
        // Created before any call that passes requestQueue on.
        requestQueue = Volley.newRequestQueue(this);
        appointmentList = findViewById(ViewIds.appointmentList);
        dayRecycler.setHasFixedSize(true);
        monthRecycler.setHasFixedSize(true);
        timeSlots = new ArrayList<>();

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(AppDrawables.homeIndicator);
        actionBar.setDisplayHomeAsUpEnabled(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(),
                RecyclerView.HORIZONTAL,
                false);
        dayRecycler.setLayoutManager(layoutManager);
        dayRecycler.setItemAnimator(new DefaultItemAnimator());
        dayRecycler.setAdapter(dayAdapter);
        // Scrolls to two cells before today, so day 5 scrolls to position 3 and the highlighted
        // day does not sit at the edge.
        dayRecycler.scrollToPosition(today - 2);

        // A tap and a long press on a day do the same thing: highlight it, build its single-day
        // range and reload its bookings.
        dayRecycler.addOnItemTouchListener(new RecyclerTouchListener(
                getApplicationContext(),
                dayRecycler,
                new RecyclerTouchListener.ClickListener() {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onClick(View view, int position) {
                        DayItem day = days.get(position);
                        // The highlight takes the 1-based day, hence position + 1.
                        dayAdapter = new HighlightListAdapter(days, position + 1);
                        dayRecycler.setAdapter(dayAdapter);
                        dayAdapter.notifyDataSetChanged();
                        dayRecycler.scrollToPosition(position);

                        String startMonth =
                                (Integer.parseInt(day.getIndex()) + 1 < 10 ? "0" : "") + (Integer.parseInt(day.getIndex())
                                        + 1);
                        String endMonth =
                                (Integer.parseInt(day.getIndex()) + 1 < 10 ? "0" : "") + (Integer.parseInt(day.getIndex())
                                        + 1);
                        // The day text is padded to two digits only when below 10, so "7" becomes
                        // "07".
                        String startDay =
                                (Integer.parseInt(day.getDay()) < 10 ? "0" : "") + day.getDay();
                        String endDay = (Integer.parseInt(day.getDay()) < 10 ? "0" : "") + day.getDay();
                        currentTime = "" + DateFormat.format("HH:mm", new Date());
                        startDateTime = day.getYear() + "-" + startMonth + "-" + startDay;
                        endDateTime = day.getYear() + "-" + endMonth + "-" + endDay;
                        startDate = MessageFormatter.formatDate(startDateTime + " " + currentTime,
                                requestQueue,
                                ShowBookedAppointmentsActivity.this).substring(0, 10);
                        endDate = MessageFormatter.formatDate(endDateTime + " " + currentTime,
                                requestQueue,
                                ShowBookedAppointmentsActivity.this).substring(0, 10);
                        // Passes 0 as the scroll target, since no row has been chosen for the new
                        // day.
                        loadAppointments(0);
                    }

                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onLongClick(View view, int position) {
                        DayItem day = days.get(position);
                        dayAdapter = new HighlightListAdapter(days, position + 1);
                        dayRecycler.setAdapter(dayAdapter);
                        dayAdapter.notifyDataSetChanged();
                        dayRecycler.scrollToPosition(position);

                        String startMonth =
                                (Integer.parseInt(day.getIndex()) + 1 < 10 ? "0" : "") + (Integer.parseInt(day.getIndex())
                                        + 1);
                        String endMonth =
                                (Integer.parseInt(day.getIndex()) + 1 < 10 ? "0" : "") + (Integer.parseInt(day.getIndex())
                                        + 1);
                        String startDay =
                                (Integer.parseInt(day.getDay()) < 10 ? "0" : "") + day.getDay();
                        String endDay = (Integer.parseInt(day.getDay()) < 10 ? "0" : "") + day.getDay();
                        currentTime = "" + DateFormat.format("HH:mm", new Date());
                        startDateTime = day.getYear() + "-" + startMonth + "-" + startDay;
                        endDateTime = day.getYear() + "-" + endMonth + "-" + endDay;
                        startDate = MessageFormatter.formatDate(startDateTime + " " + currentTime,
                                requestQueue,
                                ShowBookedAppointmentsActivity.this).substring(0, 10);
                        endDate = MessageFormatter.formatDate(endDateTime + " " + currentTime,
                                requestQueue,
                                ShowBookedAppointmentsActivity.this).substring(0, 10);
                        loadAppointments(0);
                    }
                }));

        LinearLayoutManager monthLayoutManager = new LinearLayoutManager(getApplicationContext(),
                RecyclerView.HORIZONTAL,
                false);
        monthRecycler.setLayoutManager(monthLayoutManager);
        monthRecycler.setItemAnimator(new DefaultItemAnimator());
        monthRecycler.setAdapter(monthAdapter);
        monthRecycler.scrollToPosition(currentMonth);

        // Tapping or long-pressing a month rebuilds its days, highlights day 1 and loads that
        // day's bookings.
        monthRecycler.addOnItemTouchListener(new RecyclerTouchListener(
                getApplicationContext(),
                monthRecycler,
                new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        monthAdapter = new StringListAdapter(monthList, position);
                        monthRecycler.setAdapter(monthAdapter);
                        monthAdapter.notifyDataSetChanged();
                        monthRecycler.scrollToPosition(position);
                        days.clear();
                        // selectDaysForMonth sets startDate and endDate to the month's first
                        // listed day before the load.
                        selectDaysForMonth(position);
                        dayAdapter = new HighlightListAdapter(days, 1);
                        dayRecycler.setAdapter(dayAdapter);
                        loadAppointments(0);
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                        monthAdapter = new StringListAdapter(monthList, position);
                        monthRecycler.setAdapter(monthAdapter);
                        monthAdapter.notifyDataSetChanged();
                        monthRecycler.scrollToPosition(position);
                        selectDaysForMonth(position);
                        dayAdapter = new HighlightListAdapter(days, 1);
                        dayRecycler.setAdapter(dayAdapter);
                        loadAppointments(0);
                    }
                }));

        // The bound of 48 matches the slots array length. ThreadItem numbers run 1–48 while list
        // positions run 0–47.
        for (int i = 0; i < 48; i++) {
            timeSlots.add(new ThreadItem(
                    slots[i],
                    getString(StringIds.defaultSlotText),
                    i + 1));
        }

        // Builds the current month's days; the date range it sets is replaced just below.
        initDaysForMonth(currentMonth);

        Date currentLocalTime = new Date();

        // Today's date in the device zone plus the current time, formatted the same way as for a
        // tapped day.
        currentTime = "" + DateFormat.format("HH:mm", new Date());
        startDateTime = new SimpleDateFormat("yyyy-MM-dd").format(currentLocalTime);
        endDateTime = new SimpleDateFormat("yyyy-MM-dd").format(currentLocalTime);
        startDate = MessageFormatter.formatDate(startDateTime + " " + currentTime,
                requestQueue,
                this).substring(0,
                10);
        endDate = MessageFormatter.formatDate(endDateTime + " " + currentTime,
                requestQueue,
                this).substring(0,
                10);
        // First load, for today.
        loadAppointments(0);

        bottomNavigation = findViewById(ViewIds.bottomNavigation);
        // The item is marked before the listener is set, so this selection starts nothing.
        bottomNavigation.setSelectedItemId(ViewIds.navAppointments);
        bottomNavigation.setOnItemSelectedListener(navigationListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen and returns to the previous one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-marks the appointments tab when the user comes back. If this reaches the listener,
        // that item returns true without starting a screen.
        bottomNavigation.setSelectedItemId(ViewIds.navAppointments);
        bottomNavigation.setOnItemSelectedListener(navigationListener);
    }

    @Override
    public void onItemMenuClick(MenuItem item, int position) {
        int messageId;
        if (item.getItemId() == ViewIds.menuCancelAppointment) {
            // getThreadValue holds the row's appointment id. An empty id means the row has no
            // booking, which leads to the toast below.
            if (!appointmentAdapter.getThreadValue(position).equalsIgnoreCase("")) {
                cancelAppointment(appointmentAdapter.getThreadValue(position),
                        position,
                        appointmentAdapter.getThreadTime(position));
                return;
            } else {
                messageId = StringIds.noAppointmentInSlot;
            }
        } else if (item.getItemId() == ViewIds.menuTherapists) {
            Intent intent = new Intent(this, TherapistActivity.class);
            startActivity(intent);
            return;
        } else if (item.getItemId() == ViewIds.menuJoinCall) {
            // The call can only be joined from the row whose number, position + 1, equals the
            // current half hour's slot. If "10:30" maps to 22, a press at "10:40" qualifies only
            // at position 21.
            selectedTime = "" + DateFormat.format("HH:mm", new Date());
            // Stored before the dialog opens, so the Yes callback can read it.
            joinAppointmentId = appointmentAdapter.getThreadValue(position);
            if (getSlotIndex(selectedTime) == position + 1) {
                new AlertDialog.Builder(this).setTitle(getString(
                                StringIds.joinCallTitle)).setMessage(getString(StringIds.joinCallMessage))
                        .setPositiveButton(android.R.string.yes, (di, which) -> {
                            startVideoConference(di, which);
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            onDialogCancelled(dialog, which);
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return;
            } else {
                messageId = StringIds.callNotAvailable;
            }
        } else {
            // Other menu items are ignored.
            return;
        }
        Toast.makeText(ShowBookedAppointmentsActivity.this,
                getString(messageId),
                Toast.LENGTH_SHORT).show();
    }

}
