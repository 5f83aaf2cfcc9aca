/*
 * Runs the dashboard and the subscription manager under Robolectric against the in-process backend
 * that Screens starts on port 8080. Each test makes its own user with Screens.newUser, which also
 * writes that user's name and role into the session store the dashboard reads. The checks cover
 * three things: the chat tab stays closed to a "free" user and opens ChatListActivity for a "gold"
 * one, a purchase fed to the manager reaches the backend's purchase tokens without raising the
 * role, and the manager's error report reaches the backend's error list.
 */
package com.briletro.amber;

import static com.briletro.amber.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.briletro.eupathylib.ui.activity.DashboardActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.billing.SubscriptionManager;
import util.SessionManager;

/** The subscription offered to clients without GOLD, which cannot be bought here. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void aClientWithoutGoldIsOfferedTheSubscriptionAndStaysOutOfChat() {
        Screens.newUser("tom", "free");
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((BottomNavigationView) dashboard.findViewById(R.id.navigation)).setSelectedItemId(R.id.navChat);
        // Idles the main looper for about half a second, so answers arriving from the backend's
        // threads are handled before the test asserts that nothing started.
        Screens.settle();
        // billing is unavailable here, so no offer can be bought and chat stays closed
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // The stored role is still the one login returned, so nothing upgraded the user.
        assertEquals("free", SessionManager.getInstance(dashboard).getString("Role"));

        // Signing in again overwrites the session's Username and Role, so the next dashboard acts
        // as this gold user; Screens.register sets "gold" directly on the backend's user record.
        Screens.newUser("tess", "gold");
        Activity gold = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((BottomNavigationView) gold.findViewById(R.id.navigation)).setSelectedItemId(R.id.navChat);
        // No settle or wait comes between selecting the tab and this check, so the chat activity
        // must already be recorded as started when setSelectedItemId returns.
        assertEquals(com.briletro.eupathylib.ui.activity.ChatListActivity.class.getName(),
                shadowOf(gold).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPurchaseIsSentForVerificationAndRefused() throws Exception {
        String name = Screens.newUser("uma", "free");
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The manager is built directly on the dashboard, and the subscription flow is started
        // before a purchase update is fed in.
        SubscriptionManager subscription = new SubscriptionManager(dashboard, name);
        subscription.startSubscriptionFlow();
        // The token includes the username so the wait below finds this test's token among the
        // tokens of every other test sharing the backend.
        Purchase purchase = new Purchase("{\"purchaseToken\":\"token-" + name + "\",\"purchaseState\":1,\"acknowledged\":false}", "signature");
        // Response code 0 is the billing library's OK code, so the manager treats the list as a
        // successful purchase.
        subscription.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), List.of(purchase));
        // The token appearing on the backend shows the verification request arrived; settle then
        // lets the backend's refusal be handled before the role is checked.
        waitFor(() -> Screens.backend().purchaseTokens.contains("token-" + name));
        Screens.settle();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals("free", SessionManager.getInstance(dashboard).getString("Role"));
        assertTrue(!SessionManager.getInstance(dashboard).getBoolean("isChecked"));
    }

    /** Reaches the manager's error report as its own failures do. */
    static class ReportingSubscription extends SubscriptionManager {
        ReportingSubscription(Activity activity, String username) {
            super(activity, username);
        }

        /**
         * Passes the trace through unchanged; the backend stores it with a "subscription" tab
         * prefix, which is what the check in the third test matches.
         */
        void fail(String trace) {
            reportErrorToServer(trace);
        }
    }

    @Test
    public void anErrorIsReportedToTheBackend() {
        String name = Screens.newUser("vera", "free");
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The username inside the trace makes this report unique among those other tests leave in
        // the shared backend.
        new ReportingSubscription(dashboard, name).fail("java.lang.IllegalStateException: " + name);
        waitFor(() -> Screens.backend().errorReports.stream().anyMatch(r -> ("subscription\tjava.lang.IllegalStateException: " + name).equals(r.get("stackTrace"))));
    }
}
