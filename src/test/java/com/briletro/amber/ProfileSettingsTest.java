/*
 * Exercises the client's and counsellor's profile and settings screens under Robolectric. The
 * tests cover saving and reloading fields, required-field and billing-rate errors, theme and
 * date-format preferences, password change, avatar upload, logout and account deletion. Each test
 * creates a user through Screens, opens a screen, waits for its load to finish, types values and
 * taps buttons. It then checks the backend, the SessionManager session or a screen opened
 * afterwards. confirm and tickTherapy accept dialogs and idle the main looper, so the work behind
 * their buttons runs before the next step.
 */
package com.briletro.amber;

import static com.briletro.amber.Screens.post;
import static com.briletro.amber.Screens.type;
import static com.briletro.amber.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.briletro.amber.ui.activity.MainActivityTherapist;
import com.briletro.amber.ui.activity.UpdateProfileTherapistActivity;
import com.briletro.amber.ui.activity.UpdateSettingsTherapistActivity;
import com.briletro.eupathylib.ui.activity.MainActivity;
import com.briletro.eupathylib.ui.activity.RemindersActivity;
import com.briletro.eupathylib.ui.activity.UpdateProfileActivity;
import com.briletro.eupathylib.ui.activity.UpdateSettingsActivity;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import util.SessionManager;

/** The client's profile and settings, and the counsellor's settings and profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    /**
     * Input ids in the same order as the values typed in profileIsSavedAndComesBack, so one index
     * pairs each id with its value.
     */
    private static final int[] PROFILE_FIELDS = {R.id.ageInput, R.id.phoneInput, R.id.addressInput, R.id.educationInput,
            R.id.occupationInput, R.id.allergiesInput, R.id.illnessesInput};

    @Test
    public void profileIsSavedAndComesBack() {
        Screens.newUser("kate", "free");
        Activity profile = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        // The progress layout disappears once the profile has loaded. The test waits for that
        // before reading or typing.
        waitFor(() -> profile.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        // A new user's gender and marital spinners start at the first item.
        assertEquals(0, ((Spinner) profile.findViewById(R.id.genderSpinner)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) profile.findViewById(R.id.marriedSpinner)).getSelectedItemPosition());
        String[] values = {"34", "5550100", "1 Elm Street", "MSc", "Teacher", "pollen", "asthma"};
        for (int i = 0; i < values.length; i++) {
            type(profile, PROFILE_FIELDS[i], values[i]);
        }
        ((Spinner) profile.findViewById(R.id.genderSpinner)).setSelection(2);
        ((Spinner) profile.findViewById(R.id.marriedSpinner)).setSelection(1);
        profile.findViewById(R.id.saveButton).performClick();
        TextView status = profile.findViewById(R.id.statusMessage);
        // Saving is asynchronous, and the status text becomes profileUpdated once the backend
        // answers.
        waitFor(() -> profile.getString(R.string.profileUpdated).contentEquals(status.getText()));
        assertEquals(profile.getColor(0x7f06008e), status.getCurrentTextColor());

        Activity again = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        // The illnesses value arriving in the reloaded screen marks its load as finished.
        waitFor(() -> "asthma".contentEquals(((TextView) again.findViewById(R.id.illnessesInput)).getText()));
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], ((TextView) again.findViewById(PROFILE_FIELDS[i])).getText().toString());
        }
        assertEquals(2, ((Spinner) again.findViewById(R.id.genderSpinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.marriedSpinner)).getSelectedItemPosition());
    }

    @Test
    public void anEmptyRequiredFieldShowsItsError() {
        Screens.newUser("lena", "free");
        Activity profile = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        waitFor(() -> profile.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        // Only age is filled, so the phone field is empty. Its layout carries the phoneRequired
        // error as soon as save is clicked, with no wait.
        type(profile, R.id.ageInput, "40");
        profile.findViewById(R.id.saveButton).performClick();
        assertEquals(profile.getString(R.string.phoneRequired), ((TextInputLayout) profile.findViewById(R.id.phoneLayout)).getError());
    }

    /** Opens the settings with the account's details loaded, and fills the two password fields. */
    private static Activity settings(Class<? extends UpdateSettingsActivity> screen, String oldPassword, String newPassword) {
        // The screen loads the account asynchronously. A non-empty email and a checked light-theme
        // button show the load has finished before any typing.
        Activity settings = Robolectric.buildActivity(screen).setup().get();
        waitFor(() -> ((TextView) settings.findViewById(R.id.emailInput)).getText().length() > 0
                && ((RadioButton) settings.findViewById(R.id.lightThemeButton)).isChecked());
        type(settings, R.id.nameInput, "Mia Stone");
        type(settings, R.id.oldPasswordInput, oldPassword);
        type(settings, R.id.newPasswordInput, newPassword);
        return settings;
    }

    /**
     * Clicks the positive button of the newest dialog, then idles the main looper so anything that
     * button posts runs before the caller continues.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void darkThemeAndDayFirstDatesTakeEffectOnTheNextScreen() {
        Screens.newUser("mia", "free");
        Activity settings = settings(UpdateSettingsActivity.class, "secret12", "secret12");
        settings.findViewById(R.id.darkThemeButton).performClick();
        settings.findViewById(R.id.dayMonthButton).performClick();
        ((RadioButton) settings.findViewById(R.id.dayMonthButton)).setText("JJ/MM/AAAA"); // as a translation labels it
        settings.findViewById(R.id.saveButton).performClick();
        confirm();
        // The saved format is dd/MM/yyyy even though the button's label was changed. The stored
        // value therefore comes from which button is chosen, not from its text.
        waitFor(() -> post("preferences", "{\"action\":\"getDetails\"}").contains("\"date_format\":\"dd/MM/yyyy\""));
        waitFor(() -> SessionManager.getInstance(settings).getBoolean("darkTheme")); // set once the settings save answers
        waitFor(settings::isDestroyed); // the settings screen reloads in the new theme
        // the settings screen keeps the saved date format for the others when it loads
        Activity reopened = Robolectric.buildActivity(UpdateSettingsActivity.class).setup().get();
        waitFor(() -> SessionManager.getInstance(reopened).getBoolean("dateFormatDDMM"));

        // Night mode is reset first, so the assertion below can only pass if opening the next
        // screen applies the saved dark theme again.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        RemindersActivity next = Robolectric.buildActivity(RemindersActivity.class).setup().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Calls the menu handler directly to open the add-reminder dialog.
        next.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menuAddReminder));
        TextView remindAt = ShadowDialog.getLatestDialog().findViewById(R.id.remindAtText);
        remindAt.performClick();
        // Confirms twice, accepting the newest dialog each time, before the field's text is read.
        confirm();
        confirm();
        // The field must start with today's date in the default time zone, written day first with
        // dashes.
        assertTrue(remindAt.getText().toString().startsWith(new SimpleDateFormat("dd-MM-yyyy").format(new Date())));
    }

    @Test
    public void theOldPasswordIsCheckedBeforeTheNewOneIsSet() {
        String name = Screens.newUser("nora", "free");
        // A wrong old password is sent together with a new one, so this update must fail.
        Activity wrong = settings(UpdateSettingsActivity.class, "notmypassword", "newsecret1");
        wrong.findViewById(R.id.saveButton).performClick();
        TextView status = wrong.findViewById(R.id.updateProfileMessage);
        waitFor(() -> wrong.getString(R.string.updateFailedMessage).contentEquals(status.getText()));
        // The original password still logs in, so the failed update left it unchanged.
        assertTrue(post("login", "{\"username\":\"" + name + "\",\"password\":\"secret12\"}").contains("\"success\":true"));

        Activity right = settings(UpdateSettingsActivity.class, "secret12", "newsecret1");
        right.findViewById(R.id.saveButton).performClick();
        TextView done = right.findViewById(R.id.updateProfileMessage);
        waitFor(() -> right.getString(R.string.updateSuccessMessage).contentEquals(done.getText()));
        // After the successful update, the new password logs in.
        assertTrue(post("login", "{\"username\":\"" + name + "\",\"password\":\"newsecret1\"}").contains("\"success\":true"));
    }

    @Test
    public void anAvatarIsSavedAndShownAgain() throws Exception {
        String name = Screens.newUser("olive", "free");
        Activity settings = settings(UpdateSettingsActivity.class, "secret12", "secret12");
        File image = File.createTempFile("avatar", ".png");
        // Copies an image from the app's drawable resources, so the upload carries real image
        // data.
        Files.write(image.toPath(), Files.readAllBytes(new File("src/main/res/drawable/image2.png").toPath()));
        Screens.pick(image);
        settings.findViewById(R.id.avatarImage).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivity();
        // Returns the picked image's content uri to the activity as a successful picker result.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/avatar.png")));
        settings.findViewById(R.id.saveButton).performClick();
        // Saving is asynchronous; the backend's stored photo becoming non-empty marks it as done.
        waitFor(() -> !Screens.backend().users.get(name).photo.isEmpty());

        Activity again = settings(UpdateSettingsActivity.class, "secret12", "secret12");
        // The reopened settings screen shows the stored avatar, so its image view has a drawable.
        assertNotNull(((android.widget.ImageView) again.findViewById(R.id.avatarImage)).getDrawable());
    }

    @Test
    public void logoutClearsTheSessionAndShowsTheLogin() {
        Screens.newUser("paul", "free");
        Activity settings = settings(UpdateSettingsActivity.class, "secret12", "secret12");
        settings.findViewById(R.id.logoutButton).performClick();
        confirm();
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(settings.getString(R.string.display_login), login.getStringExtra(settings.getString(R.string.display_login_message)));
        // The stored username is cleared from the session.
        assertNull(SessionManager.getInstance(settings).getString("Username"));
        // The settings screen finishes itself after it starts the login screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void deletingTheAccountRemovesTheUser() {
        String name = Screens.newUser("quinn", "free");
        Activity settings = settings(UpdateSettingsActivity.class, "secret12", "secret12");
        ((TextView) settings.findViewById(R.id.deleteAccountText)).performClick();
        confirm();
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null); // once the deletion answers
        assertFalse(Screens.backend().users.containsKey(name));
        // peekNextStartedActivity left the intent queued, so this call still returns it.
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertTrue(login.getBooleanExtra("isDeleteAccount", false));
        // Logging in with the deleted account's password no longer succeeds.
        assertFalse(post("login", "{\"username\":\"" + name + "\",\"password\":\"secret12\"}").contains("\"success\":true"));
        // The login screen built from the deletion intent shows a dialog titled
        // deleteAccountTitle.
        Robolectric.buildActivity(MainActivity.class, login).setup();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.deleteAccountTitle), shadowOf((AlertDialog) shown).getTitle().toString());
    }

    @Test
    public void theCounsellorsLogoutEndsOnTheCounsellorsLogin() {
        Screens.newUser("rose", "platinum");
        Activity settings = settings(UpdateSettingsTherapistActivity.class, "secret12", "secret12");
        settings.findViewById(R.id.logoutButton).performClick();
        confirm();
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivityTherapist.class.getName(), login.getComponent().getClassName());
        // The counsellor's session stores the username under the Th_Username key, which logout
        // clears.
        assertNull(SessionManager.getInstance(settings).getString("Th_Username"));
        assertTrue(settings.isFinishing()); // Back cannot return to the signed-in screens
        // The clear-task flag is checked by masking the intent's flags.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aThemeChangeKeepsTheCounsellorSignedIn() {
        // Registers without signing in, so the counsellor logs in through the counsellor login
        // screen below.
        String name = Screens.newName("tara");
        Screens.register(name, "secret12", "platinum");
        ActivityController<MainActivityTherapist> controller = Robolectric.buildActivity(MainActivityTherapist.class).setup();
        Activity login = controller.get();
        Screens.login(login, name, "secret12", false);
        waitFor(() -> shadowOf(login).getNextStartedActivity() != null);
        assertTrue(login.isFinishing()); // the login screen ends once the dashboard opens, and the system destroys it
        // Drives the finished login screen through pause, stop and destroy before settings open.
        controller.pause().stop().destroy();

        Activity settings = settings(UpdateSettingsTherapistActivity.class, "secret12", "secret12");
        settings.findViewById(R.id.darkThemeButton).performClick();
        settings.findViewById(R.id.saveButton).performClick();
        confirm();
        // The dark-theme flag appears in the session once the save answers.
        waitFor(() -> SessionManager.getInstance(settings).getBoolean("darkTheme"));
        // Opening another screen applies the new theme. The counsellor's username must still be in
        // the session afterwards.
        Robolectric.buildActivity(RemindersActivity.class).setup();
        assertEquals(name, SessionManager.getInstance(settings).get("Th_Username"));
    }

    @Test
    public void theCounsellorsDeletionEndsOnTheCounsellorsLogin() {
        String name = Screens.newUser("uma", "platinum");
        Activity settings = settings(UpdateSettingsTherapistActivity.class, "secret12", "secret12");
        settings.findViewById(R.id.deleteAccountText).performClick();
        confirm();
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null); // once the deletion answers
        assertFalse(Screens.backend().users.containsKey(name));
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivityTherapist.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isDeleteAccount", false));
    }

    /**
     * Opens the therapy list from the fields text and clicks the choice at the given index, using
     * it as both position and id. It then presses the given dialog button and idles the main
     * looper.
     */
    private static void tickTherapy(Activity profile, int therapy, int button) {
        profile.findViewById(R.id.tvFields).performClick();
        androidx.appcompat.app.AlertDialog therapies = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = therapies.getListView();
        choices.performItemClick(choices.getAdapter().getView(therapy, null, choices), therapy, therapy);
        therapies.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theCounsellorsBankingFieldsAreSavedAndComeBack() {
        String name = Screens.newUser("sage", "platinum");
        Activity profile = Robolectric.buildActivity(UpdateProfileTherapistActivity.class).setup().get();
        waitFor(() -> profile.findViewById(R.id.progressBarHolder).getVisibility() == View.GONE); // loaded
        // The bank name field is visible on the counsellor's profile.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.TextInputLayout_editBankName).getVisibility());
        // Each pair holds an input id as a string and the value to type into it. The ids are
        // parsed back with Integer.parseInt where they are used.
        String[][] fields = {{"" + R.id.EditName, "Sage Hill"}, {"" + R.id.EditLocation, "Leeds"}, {"" + R.id.EditExperience, "7"},
                {"" + R.id.EditQualification, "MSc Counselling"}, {"" + R.id.EditAboutMe, "Listening first"},
                {"" + R.id.EditPhoneCountryCode, "44"}, {"" + R.id.EditPhoneNumber, "7700900"}, {"" + R.id.EditBillingRate, "60.5"},
                {"" + R.id.EditAccountHolder, "S Hill"}, {"" + R.id.EditAccountNumber, "12345678"},
                {"" + R.id.EditRoutingNumber, "200415"}, {"" + R.id.EditSwiftCode, "BARCGB22"}, {"" + R.id.EditBankName, "Barclays"}};
        for (String[] field : fields) {
            type(profile, Integer.parseInt(field[0]), field[1]);
        }
        tickTherapy(profile, 4, AlertDialog.BUTTON_NEGATIVE); // a cancelled tick is not sent
        tickTherapy(profile, 2, AlertDialog.BUTTON_POSITIVE);
        // A lone dot is rejected as a billing rate, and the error shows on click. The valid rate
        // is retyped before the real save.
        type(profile, R.id.EditBillingRate, ".");
        profile.findViewById(R.id.updateSettingsButton).performClick();
        assertEquals(profile.getString(R.string.invalid_billing_rate), ((TextInputLayout) profile.findViewById(R.id.TextInputLayout_editBillingRate)).getError());
        type(profile, R.id.EditBillingRate, "60.5");
        profile.findViewById(R.id.updateSettingsButton).performClick();
        // String.valueOf turns a missing bank_name into "null" instead of throwing, so the poll
        // keeps waiting.
        waitFor(() -> "Barclays".equals(String.valueOf(Screens.backend().users.get(name).profile.get("bank_name"))));

        Activity again = Robolectric.buildActivity(UpdateProfileTherapistActivity.class).setup().get();
        // Waits until the reloaded bank name appears before checking every field.
        waitFor(() -> "Barclays".contentEquals(((TextView) again.findViewById(R.id.EditBankName)).getText()));
        for (String[] field : fields) {
            String expected = field[1].equals("60.5") ? "60.5" : field[1];
            assertEquals(expected, ((TextView) again.findViewById(Integer.parseInt(field[0]))).getText().toString());
        }
        // Only the choice accepted with the positive button is shown; the cancelled tick is not.
        assertEquals("Stress reduction", ((TextView) again.findViewById(R.id.tvFields)).getText().toString());
    }
}
