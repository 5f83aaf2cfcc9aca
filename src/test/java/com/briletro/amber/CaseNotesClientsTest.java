/*
 * Drives the counsellor's case-note detail and list screens and the active-client list under
 * Robolectric, with clients created and booked through Screens and the backend. Detail screens
 * start from an intent whose from extra selects add mode; a save is confirmed by the activity
 * finishing and by the notes the backend holds. The client list is read by binding each adapter
 * position directly, and its filter dialog is driven by clicking its radio buttons and actions.
 */
package com.briletro.amber;

import static com.briletro.amber.Screens.post;
import static com.briletro.amber.Screens.type;
import static com.briletro.amber.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briletro.amber.ui.activity.ActiveUsersListActivity;
import com.briletro.amber.ui.activity.CaseHistoryDetailActivity;
import com.briletro.amber.ui.activity.CaseHistoryListActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The counsellor's case notes and active-client list. */
@RunWith(RobolectricTestRunner.class)
public class CaseNotesClientsTest {

    /** A client with a profile who has booked with the counsellor; the counsellor is signed in again. */
    private static String client(String counsellor, String name, String gender, int age) {
        String client = Screens.newUser(name, "free");
        post("settings", "{\"name\":\"" + name + "\",\"email\":\"" + client + "@example.org\"}");
        post("profile", "{\"age\":\"" + age + "\",\"gender\":\"" + gender + "\",\"address\":\"1 Road\",\"married\":\"Unmarried\"}");
        // The slot is age modulo 48 plus one, so ages 31, 25, 33 and 52 take slots 32, 26, 34 and
        // 5 and no two clients here share a slot.
        post("appointments", "{\"action\":\"bookAppointment\",\"therapist_username\":\"" + counsellor + "\",\"schedule\":\"2030-01-01\",\"slot\":" + (age % 48 + 1) + "}");
        // Signing the counsellor in again comes after the client's posts, so the screens opened
        // next belong to the counsellor.
        Screens.signIn(counsellor, "secret12");
        return client;
    }

    private static Activity note(Intent extras) {
        // The extras are copied onto an explicit intent for the detail activity, which reads them
        // during setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaseHistoryDetailActivity.class).putExtras(extras);
        return Robolectric.buildActivity(CaseHistoryDetailActivity.class, intent).setup().get();
    }

    @Test
    public void aNoteIsAddedForAClientAndEdited() {
        String counsellor = Screens.newUser("walt", "platinum");
        String client = client(counsellor, "Xena", "Female", 31);
        Activity add = note(new Intent().putExtra("from", "add"));
        Spinner clients = add.findViewById(R.id.spnUsernames);
        // The spinner holds exactly the one client who booked with this counsellor.
        waitFor(() -> clients.getAdapter() != null && clients.getAdapter().getCount() == 1);
        // Position 0 is reported to the listener directly, which is how the screen learns the
        // chosen client.
        clients.getOnItemSelectedListener().onItemSelected(clients, null, 0, 0);
        type(add, R.id.EditNote, "Sleeps badly before exams");
        add.findViewById(R.id.updateSettingsButton).performClick();
        // Finishing is the screen's sign that the save went through.
        waitFor(add::isFinishing);

        Activity list = Robolectric.buildActivity(CaseHistoryListActivity.class).setup().get();
        ListView notes = list.findViewById(R.id.caseHistoryListView);
        waitFor(() -> notes.getAdapter() != null && notes.getAdapter().getCount() == 1);
        View row = notes.getAdapter().getView(0, null, notes);
        assertEquals("Sleeps badly before exams", ((TextView) row.findViewById(R.id.textCaseNotes)).getText().toString());
        assertEquals("Xena", ((TextView) row.findViewById(R.id.textPatientName)).getText().toString());
        row.findViewById(R.id.llCaseHistory).performClick();

        // The row click started an intent for the detail screen, and its extras identify the note
        // to edit.
        Activity edit = note(shadowOf(list).getNextStartedActivity().putExtra("from", (String) null)); // no mode still edits
        type(edit, R.id.EditNote, "Sleeps better since March");
        edit.findViewById(R.id.updateSettingsButton).performClick();
        waitFor(edit::isFinishing);
        // The backend keeps notes keyed by counsellor and then by client.
        assertEquals("Sleeps better since March", Screens.backend().notes.get(counsellor).get(client));
    }

    @Test
    public void aNoteWithoutAClientIsNotSaved() {
        String counsellor = Screens.newUser("yuri", "platinum");
        Activity add = note(new Intent().putExtra("from", "add"));
        Screens.settle();
        type(add, R.id.EditNote, "Nobody picked");
        add.findViewById(R.id.updateSettingsButton).performClick();
        TextView message = add.findViewById(R.id.caseHistoryMessage);
        // contentEquals compares with the TextView's CharSequence without first turning it into a
        // String.
        waitFor(() -> add.getString(R.string.case_history_error_message).contentEquals(message.getText()));
        // The title still reads Add Note, so the screen stays in add mode after the refused save.
        assertEquals("Add Note", ((TextView) add.findViewById(R.id.textViewUpdateCaseHistory)).getText().toString());
        // getOrDefault treats a counsellor with no notes entry as having none.
        assertTrue(Screens.backend().notes.getOrDefault(counsellor, java.util.Map.of()).isEmpty());
    }

    private static List<String> shown(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position gets a fresh holder bound by hand, so names come from the adapter even
            // for rows not laid out on screen.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.txtUserName)).getText().toString());
        }
        return names;
    }

    private static Dialog openFilter(Activity activity) {
        activity.findViewById(R.id.txtFilter).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void clientsAreFilteredByGenderAndAgeAndReset() {
        String counsellor = Screens.newUser("zack", "platinum");
        client(counsellor, "Ada", "Female", 25);
        client(counsellor, "Bo", "Male", 33);
        client(counsellor, "Cy", "Female", 52);
        Activity activity = Robolectric.buildActivity(ActiveUsersListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rclActiveUsers);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        Dialog filter = openFilter(activity);
        filter.findViewById(R.id.radioFemale).performClick();
        filter.findViewById(R.id.txtOK).performClick();
        // Female keeps Ada and Cy, each shown as name and age.
        assertEquals(List.of("Ada (25)", "Cy (52)"), shown(list));

        filter = openFilter(activity);
        filter.findViewById(R.id.radio40).performClick();
        filter.findViewById(R.id.txtOK).performClick();
        // This pass keeps 25 and 33 and drops 52, and Bo is back, so the reopened dialog filters
        // by the age choice alone.
        assertEquals(List.of("Ada (25)", "Bo (33)"), shown(list));

        openFilter(activity).findViewById(R.id.txtClearAll).performClick();
        // The full list of three comes back, polled rather than read at once.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
    }
}
