/*
 * Drives the booked-appointments and reminder screens of both apps under Robolectric, posting
 * setup data straight to the backend with Screens.post and checking results both on screen and by
 * reading the backend back. Users come from Screens.newUser, and the counsellor test switches
 * between them with Screens.signIn. Dialogs are found through ShadowDialog.getLatestDialog and
 * confirmed with their positive buttons, and the main looper is idled wherever a dialog or
 * scheduled work must run before the next step.
 */
package com.briletro.amber;

import static com.briletro.amber.Screens.post;
import static com.briletro.amber.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briletro.amber.ui.activity.ReminderTherapistActivity;
import com.briletro.eupathylib.ui.activity.DashboardActivity;
import com.briletro.eupathylib.ui.activity.RemindersActivity;
import com.briletro.eupathylib.ui.activity.ShowBookedAppointmentsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import util.SessionManager;

/** Booked appointments with cancelling, and reminders in both apps. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsRemindersTest {

    @Test
    public void aBookingShowsOnItsSlotAndCancellingFreesIt() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney")); // its offset in summer is not its offset of 1 January 1970
        String counsellor = Screens.newUser("anna", "platinum");
        String client = Screens.newUser("ben", "free");
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The booking date is today in GMT, the first ten characters of the yyyy-MM-dd HH:mm text.
        String today = gmt.format(new Date()).substring(0, 10);
        post("appointments", "{\"action\":\"bookAppointment\",\"therapist_username\":\"" + counsellor + "\",\"schedule\":\"" + today + "\",\"slot\":47}");
        // The test pairs slot 47 with 23:00 GMT and converts that instant to local HH:mm for the
        // slotIndexByTime lookup; in Sydney this is 10:00 under the summer offset of UTC+11 and
        // 09:00 under UTC+10, and the row is the looked-up index minus one.
        String local = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(gmt.parse(today + " 23:00", new java.text.ParsePosition(0)));
        int row = DashboardActivity.slotIndexByTime.get(local) - 1;

        ShowBookedAppointmentsActivity activity = Robolectric.buildActivity(ShowBookedAppointmentsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.appointmentList);
        // A booked slot's row has a background, so polling for it waits until the bookings have
        // loaded and been applied.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getView(row, null, list).findViewById(R.id.threadRow).getBackground() != null);
        TextView status = list.getAdapter().getView(row, null, list).findViewById(R.id.threadStatusText);
        assertTrue(status.getText().toString().contains(activity.getString(R.string.statusRead)));

        // Cancels through the row's menu handler directly, without opening the popup menu.
        activity.onItemMenuClick(new RoboMenuItem(R.id.menuCancelAppointment), row);
        waitFor(() -> activity.getString(R.string.appointmentCancelled).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> list.getAdapter().getView(row, null, list).findViewById(R.id.threadRow).getBackground() == null);
        // Runs main-looper work due within two seconds, so work scheduled after the cancel has run
        // before notifications are counted.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        String bookings = post("appointments", "{\"action\":\"getUserBookings\",\"username\":\"" + client + "\",\"start_date\":\"" + today + "\",\"end_date\":\"" + today + "\"}");
        // The backend confirms the client has no booking left today; the raw response is the
        // failure message.
        assertTrue(bookings, bookings.contains("\"data\":[]"));
        TimeZone.setDefault(zone);
    }

    /** Fills the add dialog's date through its pickers, as the user would. */
    private static void pickDateTime(TextView field) {
        // The first confirm closes the date picker and brings up the time picker, which needs an
        // idle before it can be confirmed; the last idle lets the chosen value reach the field.
        field.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The expected text is two two-digit parts and a four-digit year, then HH:mm, whatever the
        // current date is.
        assertTrue(field.getText().toString().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));
    }

    private static void addReminder(Activity activity, String title, String note) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuAddReminder));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.titleInput)).setText(title);
        ((TextView) dialog.findViewById(R.id.descriptionInput)).setText(note);
        pickDateTime(dialog.findViewById(R.id.remindAtText));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void remindersAreAddedAndCleared() {
        Screens.newUser("cleo", "free");
        RemindersActivity activity = Robolectric.buildActivity(RemindersActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.remindersList);
        addReminder(activity, "Walk", "thirty minutes");
        waitFor(() -> list.getAdapter().getCount() == 1);
        TextView message = list.getAdapter().getView(0, null, list).findViewById(R.id.reminderMessage);
        // The message ends with title and note after the time, each joined by " - ".
        assertTrue(message.getText().toString().endsWith(" - Walk - thirty minutes"));

        addReminder(activity, "Read", "a chapter");
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The delete button on row 0 removes just that reminder.
        list.getAdapter().getView(0, null, list).findViewById(R.id.reminderDelete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);

        // Clicking addButton on the activity clears every reminder, as the wait for an empty list
        // shows.
        activity.findViewById(R.id.addButton).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void aReminderWithoutTitleAddsNothing() {
        String client = Screens.newUser("dina", "free");
        RemindersActivity activity = Robolectric.buildActivity(RemindersActivity.class).setup().get();
        // A title of spaces only counts as no title.
        addReminder(activity, "  ", "no title");
        // Settles rather than polls, since the check is that nothing was stored.
        Screens.settle();
        String reminders = post("reminders", "{\"action\":\"getReminders\",\"username\":\"" + client + "\"}");
        assertTrue(reminders, reminders.contains("\"data\":[]"));
    }

    @Test
    public void aCounsellorsReminderReachesTheClient() {
        String counsellor = Screens.newUser("emma", "platinum");
        String client = Screens.newUser("finn", "free");
        // The booking ties the client to the counsellor, whose reminder dialog then lists the
        // client.
        post("appointments", "{\"action\":\"bookAppointment\",\"therapist_username\":\"" + counsellor + "\",\"schedule\":\"2030-01-02\",\"slot\":3}");
        Screens.signIn(counsellor, "secret12");

        ReminderTherapistActivity activity = Robolectric.buildActivity(ReminderTherapistActivity.class).setup().get();
        Screens.settle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.addReminder));
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner users = dialog.findViewById(R.id.spnUsername);
        // Waits for the spinner's two entries to load before choosing position 1.
        waitFor(() -> users.getAdapter().getCount() == 2);
        users.setSelection(1);
        // a laid-out spinner reports its selection; this dialog's is not laid out here
        users.getOnItemSelectedListener().onItemSelected(users, null, 1, 1);
        ((TextView) dialog.findViewById(R.id.edtReminder)).setText("Breathe");
        ((TextView) dialog.findViewById(R.id.edtNote)).setText("before sleep");
        pickDateTime(dialog.findViewById(R.id.txtAddDateTime));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();

        // After signing in as the client, the backend's reminders are polled until the
        // counsellor's title and note appear.
        Screens.signIn(client, "secret12");
        waitFor(() -> post("reminders", "{\"action\":\"getReminders\",\"username\":\"" + client + "\"}").contains(" - Breathe - before sleep"));
        // The counsellor app's session still names the counsellor after the client's backend
        // sign-in.
        assertEquals(counsellor, SessionManager.getInstance(activity).getString("Th_Username"));
    }
}
