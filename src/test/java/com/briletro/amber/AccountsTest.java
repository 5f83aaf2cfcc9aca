/*
 * Drives the client and counsellor login screens under Robolectric against the backend that
 * Screens provides, covering registration, sign-in, role refusal, remember me, password reset and
 * form checks. Each test makes fresh user names, registers users through the form or directly with
 * Screens.register, then types into fields and clicks by id. Results are read from the activity
 * Robolectric records as started, from toasts, from view visibility and from SessionManager, whose
 * values outlive one activity and so carry remember me into the next start. Outcomes arrive after
 * the click returns, so the tests poll with Screens.waitFor.
 */
package com.briletro.amber;

import static com.briletro.amber.Screens.click;
import static com.briletro.amber.Screens.login;
import static com.briletro.amber.Screens.page;
import static com.briletro.amber.Screens.type;
import static com.briletro.amber.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.briletro.amber.ui.activity.DashboardActivityTherapist;
import com.briletro.amber.ui.activity.MainActivityTherapist;
import com.briletro.eupathylib.ui.activity.DashboardActivity;
import com.briletro.eupathylib.ui.activity.MainActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import util.SessionManager;

/** Sign in, remember me, registration and password reset, through the login screen's pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Touches the backend before every test, ahead of any activity start.
     */
    @Before
    public void startBackend() {
        Screens.backend();
    }

    private static Activity start(Class<? extends MainActivity> app) {
        return Robolectric.buildActivity(app).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the poll keeps the one it found in
     * a one-element array, which the lambda can write where a local could not; it polls until some
     * activity start is recorded.
     */
    private static Intent waitForStart(Activity activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void registerThenSignIn() {
        String name = Screens.newName("ann");
        Activity activity = start(MainActivity.class);
        type(activity, R.id.register_email, name + "@example.org");
        type(activity, R.id.register_username, name);
        type(activity, R.id.register_password, "secret12");
        click(activity, R.id.register_button);
        // Signing in before the backend holds the new user would race the registration, so the
        // test first waits for the username key.
        waitFor(() -> Screens.backend().users.containsKey(name));

        login(activity, name, "secret12", false);
        Intent dashboard = waitForStart(activity);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(name, dashboard.getStringExtra("username"));
        assertEquals(name, SessionManager.getInstance(activity).get("Username"));
        // A user registered through the form gets the free role.
        assertEquals("free", SessionManager.getInstance(activity).get("Role"));
    }

    @Test
    public void wrongPasswordShowsTheError() {
        String name = Screens.newName("bob");
        Screens.register(name, "secret12", "free");
        Activity activity = start(MainActivity.class);
        login(activity, name, "wrongpass", false);
        waitFor(() -> activity.findViewById(R.id.loginError).getVisibility() == View.VISIBLE);
        // No start is recorded: a failed sign-in stays on the login screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Registers a counsellor and signs it in on the client's login screen, which refuses it. */
    private static Activity refusedByTheClient(String counsellor, boolean remember) {
        Screens.register(counsellor, "secret12", "platinum");
        Activity client = start(MainActivity.class);
        login(client, counsellor, "secret12", remember);
        // The client app refuses the platinum role with the platinumRoleMessage toast; callers
        // then check that no dashboard was started.
        waitFor(() -> client.getString(R.string.platinumRoleMessage).equals(ShadowToast.getTextOfLatestToast()));
        return client;
    }

    @Test
    public void eachAppRefusesTheOthersRole() {
        String counsellor = Screens.newName("carl");
        Activity client = refusedByTheClient(counsellor, false);
        assertNull(shadowOf(client).getNextStartedActivity());

        String gold = Screens.newName("gina");
        Screens.register(gold, "secret12", "gold");
        Activity counsellorApp = start(MainActivityTherapist.class);
        login(counsellorApp, gold, "secret12", false);
        // A gold user gets the generic login_failed toast from the counsellor app rather than a
        // role message.
        waitFor(() -> counsellorApp.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(counsellorApp).getNextStartedActivity());

        // The same counsellor activity then accepts the platinum user, so a refusal leaves the
        // screen usable.
        login(counsellorApp, counsellor, "secret12", false);
        Intent dashboard = waitForStart(counsellorApp);
        assertEquals(DashboardActivityTherapist.class.getName(), dashboard.getComponent().getClassName());
        // The counsellor app keeps its user under Th_Username, not Username.
        assertEquals(counsellor, SessionManager.getInstance(counsellorApp).get("Th_Username"));
    }

    @Test
    public void rememberMeSignsInOnTheNextStart() {
        String name = Screens.newName("dora");
        Screens.register(name, "secret12", "free");
        Activity first = start(MainActivity.class);
        login(first, name, "secret12", true);
        waitForStart(first);

        // With the session remembered, a second start goes straight to the dashboard without
        // building the login pager.
        Activity next = start(MainActivity.class);
        Intent dashboard = waitForStart(next);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertNull(next.findViewById(R.id.horizontalViewPager));
    }

    @Test
    public void aRememberedRefusedRoleIsShownTheLoginAndTheChosenLanguageStays() {
        Activity first = refusedByTheClient(Screens.newName("cyd"), true);
        android.content.SharedPreferences language = first.getSharedPreferences(first.getString(R.string.preferencesFileName), 0);
        // commit() writes synchronously, so the language is stored before the next start reads
        // preferences.
        language.edit().putString("languageCode", "fr").commit();

        // Clears the refusal toast of the first start so the next wait only passes on a new toast.
        ShadowToast.reset();
        Activity next = start(MainActivity.class);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        waitFor(() -> next.findViewById(R.id.horizontalViewPager) != null);
        assertNull(shadowOf(next).getNextStartedActivity());
        assertEquals("fr", language.getString("languageCode", null));
    }

    @Test
    public void resetPasswordWithTheIssuedCode() {
        String name = Screens.newName("eve");
        Screens.register(name, "secret12", "free");
        Activity activity = start(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.horizontalViewPager);
        // Page 2 takes email and username; submitting them moves the pager to page 3, where a
        // reset code and the new password are entered.
        page(activity, 2);
        type(activity, R.id.registerEmail, name + "@example.org");
        type(activity, R.id.registerUsername, name);
        submit(activity, R.id.registerEmailLayout);
        waitFor(() -> pager.getCurrentItem() == 3);

        type(activity, R.id.resetCode, "12345");
        type(activity, R.id.resetNewPassword, "newsecret");
        type(activity, R.id.resetConfirmPassword, "newsecret");
        submit(activity, R.id.resetCodeLayout);
        // The error view is looked up beside the code form, since another page may hold a view
        // with the same id.
        View refused = ((View) activity.findViewById(R.id.resetCodeLayout).getParent()).findViewById(R.id.errorMessage);
        waitFor(() -> refused.getVisibility() == View.VISIBLE);

        // Retries with the code the backend actually issued; success returns the pager to page 1,
        // the login page, where the new password then works.
        String code = Screens.backend().codeFor(name);
        type(activity, R.id.resetCode, code);
        type(activity, R.id.resetNewPassword, "newsecret");
        type(activity, R.id.resetConfirmPassword, "newsecret");
        submit(activity, R.id.resetCodeLayout);
        waitFor(() -> pager.getCurrentItem() == 1);

        login(activity, name, "newsecret", false);
        assertEquals(DashboardActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
    }

    /** The submit button of the form holding the field (both pages name their button submitButton). */
    private static void submit(Activity activity, int fieldLayout) {
        ((View) activity.findViewById(fieldLayout).getParent()).findViewById(R.id.submitButton).performClick();
    }

    @Test
    public void emptyPasswordShowsItsErrorAndSendsNothing() {
        String name = Screens.newName("fay");
        Screens.register(name, "secret12", "free");
        Activity activity = start(MainActivity.class);
        login(activity, name, "", false);
        // Settles pending work instead of polling, because what is checked is that nothing
        // happens.
        Screens.settle();
        TextInputLayout layout = activity.findViewById(R.id.loginPasswordLayout);
        assertEquals(activity.getString(R.string.passwordTooShort), layout.getError());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // loginError stays hidden: the empty password fails on the form, not as a failed sign-in.
        assertEquals(View.GONE, activity.findViewById(R.id.loginError).getVisibility());
    }
}
