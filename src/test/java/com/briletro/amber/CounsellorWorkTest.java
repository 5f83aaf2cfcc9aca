/*
 * Covers the counsellor's transactions list, the monthly billing PDF, saved availability and the
 * service that starts a booked video call. Helpers seed a counsellor with a billing rate and
 * one-hour calls through Screens.post. They also pick dates in DatePickerDialog instances the way
 * a user would. Tests then drive activities and a service under Robolectric, advancing the main
 * looper where work is scheduled. Results are read from adapters, from files in Downloads, from
 * the backend or from the started intent. Dates are built in GMT wherever they are compared with
 * backend times.
 */
package com.briletro.amber;

import static com.briletro.amber.Screens.post;
import static com.briletro.amber.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briletro.amber.ui.activity.BillingReportActivity;
import com.briletro.amber.ui.activity.SetupAvailabilityActivity;
import com.briletro.amber.ui.activity.TransactionsActivity;
import com.briletro.amber.ui.utils.GetAppointments;
import com.briletro.eupathylib.ui.activity.BookTherapistAppointmentActivity;
import com.briletro.eupathylib.videoconf.VideoConferenceActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The counsellor's transactions, billing report, availability and appointment alerts. */
@RunWith(RobolectricTestRunner.class)
public class CounsellorWorkTest {

    /**
     * Creates a counsellor and sets their billing rate to 60. It then records one call from caller
     * for each start time, each call lasting exactly one hour.
     */
    private static String counsellorWithCalls(String prefix, String caller, String... starts) {
        String counsellor = Screens.newUser(prefix, "platinum");
        post("therapist_profile", "{\"action\":\"updateTherapist\",\"billing_rate\":60}");
        for (String start : starts) {
            // Adds one to the hour and keeps the rest of the string. For "2026-03-10 14:00:00"
            // this gives "2026-03-10 " + 15 + ":00:00", that is "2026-03-10 15:00:00".
            String end = start.substring(0, 11) + (Integer.parseInt(start.substring(11, 13)) + 1) + start.substring(13);
            post("calls", "{\"username\":\"" + counsellor + "\",\"caller_username\":\"" + caller + "\",\"start_time\":\"" + start + "\",\"end_time\":\"" + end + "\"}");
        }
        return counsellor;
    }

    /**
     * Opens the field's picker, sets the date, confirms it and idles the main looper so the
     * field's listener runs. The month is zero-based as in Calendar, so 2 means March.
     */
    private static void pickDate(TextView field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void callsOfARangeShowWithTheirAmountsAndANewRangeReplacesThem() {
        // Two calls fall in March 2026 and one in May. The March range below therefore keeps two
        // rows and the April range keeps none.
        String counsellor = counsellorWithCalls("abel", "zoe", "2026-03-10 14:00:00", "2026-03-12 15:30:00", "2026-05-01 10:00:00");
        TransactionsActivity activity = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        // The range 9 to 12 March 2026 covers the calls on the 10th and 12th but not the call on 1
        // May.
        pickDate(activity.findViewById(R.id.txtFromDate), 2026, 2, 9);
        pickDate(activity.findViewById(R.id.txtToDate), 2026, 2, 12);
        activity.findViewById(R.id.btnGo).performClick();
        RecyclerView list = activity.findViewById(R.id.rclTransactions);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        // A one-hour call at a rate of 60 shows a duration of 01:00:00 and an amount of $60.00.
        assertEquals("01:00:00", ((TextView) row.itemView.findViewById(R.id.txtDuration)).getText().toString());
        assertEquals("$60.00", ((TextView) row.itemView.findViewById(R.id.txtBillingAmount)).getText().toString());
        assertTrue(((TextView) row.itemView.findViewById(R.id.txtCaller)).getText().toString().startsWith("zoe"));

        // April 2026, month index 3, holds none of the calls. The same adapter must empty out
        // rather than keep the old rows.
        pickDate(activity.findViewById(R.id.txtFromDate), 2026, 3, 1);
        pickDate(activity.findViewById(R.id.txtToDate), 2026, 3, 30);
        activity.findViewById(R.id.btnGo).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(counsellor.startsWith("abel"));
    }

    @Test
    public void aMonthsReportDownloadsAsAPdfNamingItsCalls() throws Exception {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The first eight characters of a GMT timestamp are "yyyy-MM-". Appending the rest gives
        // the first day of the current month at 09:00 GMT.
        String monthStart = gmt.format(new Date()).substring(0, 8) + "01 09:00:00";
        counsellorWithCalls("bert", "yara", monthStart);
        BillingReportActivity activity = Robolectric.buildActivity(BillingReportActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        RecyclerView months = activity.findViewById(R.id.rclMonth);
        // No window lays out the list, so it is measured and laid out at 480 by 800 to create its
        // first child for the tap.
        months.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        months.layout(0, 0, 480, 800);
        View first = months.getChildAt(0);
        float x = first.getLeft() + 5, y = first.getTop() + 5;
        long now = SystemClock.uptimeMillis();
        // A down event then an up event, 5 pixels inside the first row, act as a tap on that row.
        months.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        months.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Calendar today = Calendar.getInstance();
        // The expected file name is the current month's full name in the default locale, then an
        // underscore, the year and .pdf.
        String name = new DateFormatSymbols().getMonths()[today.get(Calendar.MONTH)] + "_" + today.get(Calendar.YEAR) + ".pdf";
        File report = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        waitFor(() -> report.length() > 0);
        // ISO-8859-1 maps every byte to exactly one char, so the PDF can be searched as text
        // without decoding errors.
        String pdf = new String(Files.readAllBytes(report.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf, pdf.contains("yara") && pdf.contains("$60.00"));
    }

    @Test
    public void savedAvailabilityIsWhatClientsAreOffered() {
        String counsellor = Screens.newUser("cyd", "platinum");
        Activity setup = Robolectric.buildActivity(SetupAvailabilityActivity.class).setup().get();
        ListView slots = setup.findViewById(R.id.availabilityList);
        // Once the list has loaded, a fresh counsellor starts with all 48 half-hour slots checked.
        waitFor(() -> slots.getCheckedItemCount() == 48);
        for (int position = 0; position < 48; position++) {
            // Only positions 9 and 10 stay checked. The backend stores them one-based, as slots 10
            // and 11.
            slots.setItemChecked(position, position == 9 || position == 10);
        }
        setup.findViewById(R.id.availabilitySave).performClick();
        waitFor(() -> java.util.List.of(10, 11).equals(Screens.backend().users.get(counsellor).availability));

        String client = Screens.newUser("dee", "free");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookTherapistAppointmentActivity.class)
                .putExtra("username", client).putExtra("therapist_username", counsellor);
        Activity booking = Robolectric.buildActivity(BookTherapistAppointmentActivity.class, intent).setup().get();
        ListView offered = booking.findViewById(R.id.slotList);
        // The statusUnread string is the text a bookable slot shows.
        String available = booking.getString(R.string.statusUnread);
        waitFor(() -> available.contentEquals(((TextView) offered.getAdapter().getView(9, null, offered).findViewById(R.id.threadStatusText)).getText()));
        for (int position = 0; position < 48; position++) {
            String status = ((TextView) offered.getAdapter().getView(position, null, offered).findViewById(R.id.threadStatusText)).getText().toString();
            // Every one of the 48 positions is checked. A wrongly offered or missing slot fails
            // with its one-based number in the message.
            assertEquals("slot " + (position + 1), position == 9 || position == 10, status.equals(available));
        }
    }

    @Test
    public void theServiceBringsTheCounsellorIntoABookedCall() {
        String counsellor = Screens.newUser("dirk", "platinum");
        String client = Screens.newUser("ella", "free");
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Gives the one-based half-hour slot for the current GMT time. At 14:45 this is 14*2 +
        // 45/30 + 1 = 30.
        int slot = now.get(Calendar.HOUR_OF_DAY) * 2 + now.get(Calendar.MINUTE) / 30 + 1;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        String today = day.format(now.getTime());
        Screens.signIn(counsellor, "secret12");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GetAppointments.class).putExtra("username", counsellor).putExtra("date", today);
        // Starts the service with no flags and start id 1.
        Robolectric.buildService(GetAppointments.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the first check finds nothing due
        Screens.settle();

        Screens.signIn(client, "secret12");
        String booked = post("appointments", "{\"action\":\"bookAppointment\",\"therapist_username\":\"" + counsellor
                + "\",\"schedule\":\"" + today + "\",\"slot\":" + slot + "}");
        // Pulls the numeric id out of the JSON reply with a regex; a reply containing "id":42
        // gives 42.
        int id = Integer.parseInt(booked.replaceAll(".*\"id\":(\\d+).*", "$1"));
        Screens.signIn(counsellor, "secret12");
        // The booking was made between checks, so no activity has been started yet.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the next check finds the booking
        // getNextStartedActivity removes the intent from the queue. The one-element array keeps
        // the intent the lambda consumed so it can be checked afterwards.
        Intent[] call = new Intent[1];
        waitFor(() -> (call[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(VideoConferenceActivity.class.getName(), call[0].getComponent().getClassName());
        assertEquals("therapist", call[0].getStringExtra("from"));
        assertEquals(id, call[0].getIntExtra("appointmentId", 0));
        // The session must hold the client under the Caller key once the call starts.
        assertEquals(client, util.SessionManager.getInstance(RuntimeEnvironment.getApplication()).getString("Caller"));
    }
}
