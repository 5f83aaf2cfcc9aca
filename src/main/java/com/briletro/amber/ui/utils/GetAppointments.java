/*
 * Polls the server every 10 seconds for one therapist's appointments on one date and opens the
 * video conference screen when an active appointment falls in the current half-hour slot. onStart
 * takes the username and date from the starting intent, and onCreate starts a Handler loop on a
 * Volley queue. Each tick posts a request, and the response handler rebuilds bookedSlots and
 * compares slot ids. Slot ids come from the static slotIdByTime and timeByIndex maps of
 * DashboardActivityTherapist. The conferenceStarted flag limits the launch to one per service
 * instance.
 */
package com.briletro.amber.ui.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.briletro.amber.R;
import com.briletro.amber.ui.activity.DashboardActivityTherapist;
import com.briletro.eupathylib.videoconf.VideoConferenceActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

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

public class GetAppointments extends Service {
    public String username;
    public String date;
    public final Context context = this;
    public String currentTime;
    /**
     * Slot ids of the active appointments from the latest successful response, already converted
     * to device-local slots.
     */
    public ArrayList<Integer> bookedSlots;

    public Activity activity;
    /**
     * Set once the conference activity is started; this class never resets it, so later matching
     * polls launch nothing.
     */
    public boolean conferenceStarted = false;
    private RequestQueue requestQueue;
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        requestQueue = Volley.newRequestQueue(GetAppointments.this);


        // Created in onCreate, which runs on the main thread, so the polling runnable, the request
        // callbacks' Toasts and startActivity all run there.
        handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                 fetchAppointmentsSafely();
                 // Checked again every 10 s, so an appointment that becomes due later is found
                 handler.postDelayed(this, 10000);
            }
        };

        // The first poll happens 10 s after creation, not immediately, which gives onStart time to
        // supply username and date.
        handler.postDelayed(runnable, 10000);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // A null intent leaves the previously stored username and date unchanged.
        if(intent!=null) {
            username = intent.getStringExtra("username");
            date = intent.getStringExtra("date");
        }
    }

    @Override
    public void onDestroy()
    {
        // Removing the pending runnable ends the self-reposting loop; without it polling would
        // continue after the service is gone.
        handler.removeCallbacksAndMessages(null);
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Start and end date are the same value, so the server is asked for a single day only.
     */
    private void fetchAppointments() {
        String serviceUrl = getString(R.string.list_of_user_appointment_url);

        JSONObject data = new JSONObject();
        try {
            data.put("action", "getTherapistAppointments");
            data.put("therapist_username", this.username);
            data.put("start_date", this.date);
            data.put("end_date", this.date);
        } catch (JSONException e) {
            Toast.makeText(context, getString(R.string.app_crash_error), Toast.LENGTH_LONG).show();
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(context, "getUserAppointments", errors.toString(), requestQueue);
        }

        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST, serviceUrl, data,
                response -> handleAppointmentsResponse(response), error -> handleAppointmentsError(error));

        // 60 s timeout with one retry; with multiplier 1.0 Volley grows the retry timeout to 60000
        // + 60000 × 1.0 = 120000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f));

        // Adding request to request queue
        requestQueue.add(jsonObjReq);
    }

    private void handleAppointmentsResponse(JSONObject response) {
        try {
            JSONObject result = (JSONObject) response.get("result");
            // success arrives as a string or boolean; parseBoolean yields true only for "true" in
            // any letter case, anything else counts as failure.
            boolean success = Boolean.parseBoolean(result.getString("success"));
            // Current time as HH:mm in the device's time zone, matching the local slots produced
            // by getSlotIdFromIndex.
            currentTime = ""+
                    DateFormat.format("HH:mm",
                            new Date());

            // Rebuilt on every response, also when success is false, so slots from earlier polls
            // never linger.
            bookedSlots = new ArrayList<>();

            if (success) {
                JSONArray appointments = (JSONArray) result.get("data");
                JSONObject appointment;

                for (int i = 0; i < appointments.length(); i++) {
                    appointment = appointments.getJSONObject(i);
                    if (appointment.getBoolean("status")) {
                        bookedSlots.add(getSlotIdFromIndex(appointment.getInt("slot")));
                        // Launches only when the current half-hour slot equals the appointment's
                        // local slot and no conference has been started yet.
                        if(getSlotIdFromTime(currentTime)==getSlotIdFromIndex(appointment.getInt("slot"))&&!conferenceStarted){
                            Intent conferenceIntent = new Intent(context, VideoConferenceActivity.class);
                            conferenceIntent.putExtra("from", "therapist");
                            conferenceIntent.putExtra("appointmentId", appointment.getInt("id"));
                            // The call's record names the client who booked it.
                            SessionManager.getInstance(context).putString("Caller", appointment.getString("username"));
                            // NEW_TASK is required because the activity is started from a Service
                            // context rather than from an activity.
                            conferenceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(conferenceIntent);
                            conferenceStarted = true;
                        }
                    }
                }

            }
        }
        catch (Throwable e) {
            Toast.makeText(context, getString(R.string.app_crash_error), Toast.LENGTH_LONG).show();
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(context, "getUserAppointments", errors.toString(), requestQueue);
        }
    }
    /**
     * Network errors only show a Toast; the loop keeps polling on its next tick.
     */
    private void handleAppointmentsError(VolleyError error) {
        Toast.makeText(context, getString(R.string.update_profile_error_message), Toast.LENGTH_LONG).show();
    }
    /**
     * Catching here keeps an exception while building the request from escaping run() before
     * postDelayed, which would end the polling loop.
     */
    private void fetchAppointmentsSafely() {
        try {
            this.fetchAppointments();
        } catch (Exception e) {
            Toast.makeText(context, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rounds the minutes down to the half hour before lookup: "14:47" becomes "14:30", "09:05"
     * becomes "09:00". A time missing from slotIdByTime unboxes null and throws
     * NullPointerException.
     */
    public int getSlotIdFromTime(String time) {
        String[] timeParts = time.split(":");
        String timeToServe = timeParts[0] + ":" + ((Integer.parseInt(timeParts[1]) >= 30) ? "30":"00");
        return DashboardActivityTherapist.slotIdByTime.get(timeToServe);
    }
    /**
     * Converts a server slot index to a local slot id: the index's time is read as GMT, then
     * reformatted in the device zone; on a GMT+2 device "09:00" becomes "11:00", which is then
     * looked up in slotIdByTime.
     */
    public int getSlotIdFromIndex(int index) {
        String timeToConvert = DashboardActivityTherapist.timeByIndex.get(index);
        SimpleDateFormat gmtFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date slotTime = null;
        try {
            slotTime = gmtFormat.parse(timeToConvert);
        } catch(Exception e) {
            Toast.makeText(context, getString(R.string.app_crash_error), Toast.LENGTH_LONG).show();
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(context, "getLocalSlot", errors.toString(), this.requestQueue);
        }

        // No zone is set, so formatting uses the device default zone, which performs the
        // GMT-to-local shift.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        String keyToSearch = sdf.format(slotTime);

        return DashboardActivityTherapist.slotIdByTime.get(keyToSearch);
    }


}
