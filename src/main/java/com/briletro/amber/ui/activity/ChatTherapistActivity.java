/*
 * Adapts the shared chat list screen for therapists by swapping in a therapist bottom navigation
 * menu with chat preselected. Taps route to the dashboard, transactions, availability setup or
 * profile screens. Transactions and availability open only when the inherited userRole is
 * PLATINUM; other tiers get a profile-under-review toast. The inherited add-chat button opens the
 * active users list, and the options menu opens reminders. onRestart rebuilds the navigation bar
 * the same way onCreate does.
 */
package com.briletro.amber.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.briletro.amber.R;
import com.briletro.eupathylib.ui.activity.ChatListActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import model.AccountTier;

import util.SessionManager;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.Volley;

public class ChatTherapistActivity extends ChatListActivity {

    private BottomNavigationView bottomNav;
    /**
     * One listener instance is reused by onCreate and onRestart.
     */
    private final NavigationBarView.OnItemSelectedListener navigationListener = this::onNavigationItemSelected;

    /**
     * Every branch returns true, which in NavigationBarView marks the tapped item as selected even
     * when no screen is opened.
     */
    private boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;

        if (item.getItemId() == R.id.navigation_dashboard) {
            intent = new Intent(this, DashboardActivityTherapist.class);
        } else if (item.getItemId() == R.id.navigation_chat) {
            // Already on the chat screen, so nothing is started.
            return true;
        } else if (item.getItemId() == R.id.navigation_transactions) {
            // userRole is inherited from ChatListActivity and is not set in this class.
            if (userRole == AccountTier.PLATINUM) {
                intent = new Intent(this, TransactionsActivity.class);
            } else {
                Toast.makeText(this, getString(R.string.profile_under_review), Toast.LENGTH_SHORT).show();
                return true;
            }
        } else if (item.getItemId() == R.id.navigation_appointments) {
            if (userRole == AccountTier.PLATINUM) {
                intent = new Intent(this, SetupAvailabilityActivity.class);
            } else {
                Toast.makeText(this, getString(R.string.profile_under_review), Toast.LENGTH_SHORT).show();
                return true;
            }
        } else if (item.getItemId() == R.id.navigation_profile) {
            intent = new Intent(this, UpdateProfileTherapistActivity.class);
        } else {
            return true;
        }

        startActivity(intent);
        return true;
    }

    private void onAddChatClicked(View view) {
        startActivity(new Intent(this, ActiveUsersListActivity.class));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        SessionManager sessionManager = SessionManager.getInstance(this);

        String therapistUserName = sessionManager.getString("Th_Username");

        // addChatButton is inherited; tapping it opens ActiveUsersListActivity.
        addChatButton.setOnClickListener(this::onAddChatClicked);

        bottomNav = findViewById(R.id.navigation);
        // inflateMenu adds to whatever menu is present, so clearing first keeps the inherited
        // items from mixing with the therapist items.
        bottomNav.getMenu().clear();
        bottomNav.inflateMenu(R.menu.navigation_therapist);
        // Selecting chat before the listener is attached means this selection does not pass
        // through navigationListener.
        bottomNav.setSelectedItemId(R.id.navigation_chat);
        bottomNav.setOnItemSelectedListener(navigationListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification_therapist, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.notification_therapist) {
            Intent therapistNotificationsIntent = new Intent(this, ReminderTherapistActivity.class);
            startActivity(therapistNotificationsIntent);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Here the listener is already attached, so setSelectedItemId below reaches
        // onNavigationItemSelected with the chat id, which returns true without navigating.
        bottomNav = findViewById(R.id.navigation);
        bottomNav.getMenu().clear();
        bottomNav.inflateMenu(R.menu.navigation_therapist);
        bottomNav.setSelectedItemId(R.id.navigation_chat);
        bottomNav.setOnItemSelectedListener(navigationListener);
    }

}
