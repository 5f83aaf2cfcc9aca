/*
 * Seeds the in-process backend with raw JSON posts (availability, bookings, reviews), then opens
 * the counsellor list, details and booking screens and waits on the main looper until they show
 * the backend's answers. Times are counted in GMT half-hour slots: gmtSlotAhead picks a slot,
 * slotOf numbers it from 1 to 48, and dayOf gives its GMT date. Each Screens.newUser or signIn
 * call rewrites the session, so the user signed in last is the one a screen acts as, and the order
 * of those calls decides who books or rates.
 */
package com.briletro.amber;

import static com.briletro.amber.Screens.post;
import static com.briletro.amber.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briletro.eupathylib.ui.activity.BookTherapistAppointmentActivity;
import com.briletro.eupathylib.ui.activity.TherapistActivity;
import com.briletro.eupathylib.ui.activity.TherapistDetailsActivity;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The client's counsellor list, a counsellor's details and reviews, and booking. */
@RunWith(RobolectricTestRunner.class)
public class TherapistsTest {

    /**
     * Adds the hours, then rounds down to the half hour: at 13:47 GMT, adding 2 hours gives 15:47,
     * which becomes 15:30:00.000.
     */
    private static Calendar gmtSlotAhead(int hours) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        time.add(Calendar.HOUR_OF_DAY, hours);
        time.set(Calendar.MINUTE, time.get(Calendar.MINUTE) < 30 ? 0 : 30);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    private static int slotOf(Calendar gmt) {
        // Two slots per hour, numbered from 1: 00:00 is slot 1, 15:30 is 15*2+1+1 = 32, and 23:30
        // is slot 48.
        return gmt.get(Calendar.HOUR_OF_DAY) * 2 + gmt.get(Calendar.MINUTE) / 30 + 1;
    }

    private static String dayOf(Calendar gmt) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Formats in GMT so the date matches the calendar's GMT fields; in the default zone a slot
        // near midnight could fall on another day.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(gmt.getTime());
    }

    private static void book(String client, String therapist, String day, int slot) {
        // Makes the client the session's user first; the booking body also names the client
        // explicitly.
        Screens.signIn(client, "secret12");
        post("appointments", "{\"action\":\"bookAppointment\",\"username\":\"" + client + "\",\"therapist_username\":\"" + therapist
                + "\",\"schedule\":\"" + day + "\",\"slot\":" + slot + "}");
    }

    /** The counsellor's row, bound as the list binds it (it may lie below the screen). */
    private static View row(RecyclerView list, String name) {
        // The adapter is checked on every pass because the list may have none until the backend
        // answers, in which case null is returned and waitFor simply tries again.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            if (name.equals(((TextView) holder.itemView.findViewById(R.id.nameText)).getText().toString())) {
                return holder.itemView;
            }
        }
        return null;
    }

    @Test
    public void listShowsACounsellorWithTheNextFreeSlot() {
        String counsellor = Screens.newUser("tina", "platinum");
        Calendar first = gmtSlotAhead(2);
        int slot = slotOf(first);
        // Opens only this one slot, and the next line books it on the first day, so the next free
        // time is the same slot one day later.
        post("appointments", "{\"action\":\"setAvailability\",\"therapist_username\":\"" + counsellor + "\",\"slots\":[" + slot + "]}");
        String other = Screens.newUser("olga", "free");
        book(other, counsellor, dayOf(first), slot);
        // Carla signs in last, so the list is opened as her and not as the client who booked.
        Screens.newUser("carla", "free");

        Activity activity = Robolectric.buildActivity(TherapistActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.therapistList);
        waitFor(() -> row(list, counsellor) != null);
        View row = row(list, counsellor);
        // The row's next-slot text is filled in later than the row itself, so the check waits
        // until it is non-empty.
        waitFor(() -> !((TextView) row.findViewById(R.id.rateText)).getText().toString().isEmpty());

        Calendar next = (Calendar) first.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        Date local = next.getTime();
        String hour = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(local);
        // The expected text uses the local zone: day of month, short month, a comma, 24-hour time,
        // then AM or PM from the hour; for example, 15:30 on 4 March gives "4 Mar,15:30 PM".
        String expected = local.getDate() + " " + new SimpleDateFormat("MMM").format(local) + "," + hour + " "
                + (Integer.parseInt(hour.substring(0, 2)) >= 12 ? "PM" : "AM");
        assertEquals(expected, ((TextView) row.findViewById(R.id.rateText)).getText().toString());
        Calendar today = Calendar.getInstance();
        // Counts whole days between local midnights: if the first slot is today, the next one is
        // "In 1 days"; if adding two hours crossed local midnight, it is "In 2 days".
        long days = TimeUnit.MILLISECONDS.toDays(dayStart(next.getTime()) - dayStart(today.getTime()));
        assertEquals("In " + days + " days", ((TextView) row.findViewById(R.id.priceText)).getText().toString());

        row.findViewById(R.id.detailsButton).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TherapistDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives its online flag as the string "true", not as a boolean
        // extra.
        assertEquals("true", details.getStringExtra("online"));
    }

    private static long dayStart(Date date) {
        // Uses the default zone so the day count follows the local dates shown on screen.
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    @Test
    public void ratingUpdatesTheReviewsAverage() {
        String counsellor = Screens.newUser("rita", "platinum");
        Screens.newUser("rob", "free");
        // Rob is the latest sign-in when the review is posted; a single rating of 2 gives a
        // starting average of 2.0.
        post("reviews", "{\"action\":\"updateReview\",\"therapist_username\":\"" + counsellor + "\",\"review\":\"fine\",\"rating\":2}");
        // Ruth signs in last, so the rating sent through the screen adds a second review instead
        // of replacing Rob's.
        Screens.newUser("ruth", "free");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TherapistDetailsActivity.class)
                .putExtra("therapist_username", counsellor).putExtra("online", "true");
        Activity activity = Robolectric.buildActivity(TherapistDetailsActivity.class, intent).setup().get();
        TextView average = activity.findViewById(R.id.averageRatingText);
        waitFor(() -> "2.0".contentEquals(average.getText()));

        activity.findViewById(R.id.rateButton).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        ((TextView) dialog.findViewById(R.id.ratingComments)).setText("very helpful");
        dialog.findViewById(R.id.ratingSubmit).performClick();
        // Two ratings, 2 and 5, average to (2+5)/2 = 3.5.
        waitFor(() -> "3.5".contentEquals(average.getText()));
        assertEquals(activity.getString(R.string.ratingSubmitted), ShadowToast.getTextOfLatestToast());
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.reviewsList)).getAdapter().getItemCount() == 2);
    }

    private static Activity openBooking(String client, String counsellor) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookTherapistAppointmentActivity.class)
                .putExtra("username", client).putExtra("therapist_username", counsellor);
        return Robolectric.buildActivity(BookTherapistAppointmentActivity.class, intent).setup().get();
    }

    private static String status(ListView list, int slot) {
        // Slots are numbered from 1 while adapter positions start at 0, so slot 20 is position 19;
        // a null convert view makes the adapter build a fresh row.
        View row = list.getAdapter().getView(slot - 1, null, list);
        return ((TextView) row.findViewById(R.id.threadStatusText)).getText().toString();
    }

    @Test
    public void bookingTakesTheSlot() {
        String counsellor = Screens.newUser("bea", "platinum");
        // Only slots 20 and 21 are opened, so slot 19 is expected to show the unavailable text.
        post("appointments", "{\"action\":\"setAvailability\",\"therapist_username\":\"" + counsellor + "\",\"slots\":[20,21]}");
        String client = Screens.newUser("cora", "free");
        BookTherapistAppointmentActivity activity = (BookTherapistAppointmentActivity) openBooking(client, counsellor);
        ListView list = activity.findViewById(R.id.slotList);
        // statusUnread is the text the slot list shows for an open slot.
        String available = activity.getString(R.string.statusUnread);
        waitFor(() -> available.equals(status(list, 20)));
        assertEquals(activity.getString(R.string.statusUnavailable), status(list, 19));

        // Position 19 is slot 20; the menu item is passed in directly instead of opening a popup.
        activity.onItemMenuClick(new RoboMenuItem(R.id.entryMenuItem), 19);
        // Trimmed because the taken-slot text is compared without surrounding whitespace.
        waitFor(() -> activity.getString(R.string.statusRead).equals(status(list, 20).trim()));
        assertEquals(activity.getString(R.string.appointmentBooked), ShadowToast.getTextOfLatestToast());
        assertEquals(available, status(list, 21));

        // The screen's own schedule date is used as both the start and the end, so only that day's
        // bookings come back.
        String bookings = post("appointments", "{\"action\":\"getUserBookings\",\"username\":\"" + client + "\",\"start_date\":\""
                + activity.getSchedule() + "\",\"end_date\":\"" + activity.getSchedule() + "\"}");
        assertTrue(bookings, bookings.contains("\"slot\":20") && bookings.contains(counsellor));
    }

    @Test
    public void aSlotTakenMeanwhileIsRefused() {
        String counsellor = Screens.newUser("dana", "platinum");
        String client = Screens.newUser("dora", "free");
        BookTherapistAppointmentActivity activity = (BookTherapistAppointmentActivity) openBooking(client, counsellor);
        ListView list = activity.findViewById(R.id.slotList);
        waitFor(() -> activity.getString(R.string.statusUnread).equals(status(list, 30)));

        // Eric takes slot 30 through the backend after the screen has loaded, so the screen still
        // shows it as open.
        book(Screens.newUser("eric", "free"), counsellor, activity.getSchedule(), 30);
        // Signs the client back in, because creating and booking as Eric made Eric the session's
        // user.
        Screens.signIn(client, "secret12");
        // Position 29 is slot 30; the booking is refused, and the list then shows the slot as
        // taken.
        activity.onItemMenuClick(new RoboMenuItem(R.id.entryMenuItem), 29);
        waitFor(() -> activity.getString(R.string.appointmentBookFailed).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> activity.getString(R.string.statusRead).equals(status(list, 30).trim()));
    }
}
