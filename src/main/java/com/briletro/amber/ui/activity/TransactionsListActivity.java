/*
 * Shows the transactions list layout under a bottom navigation bar whose transactions item stays
 * selected. onCreate sets userTier from the session's Role_Therapist value, and the navigation
 * handler uses it to let only PLATINUM users open chat and appointments, while dashboard and
 * profile always open.
 */
package com.briletro.amber.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import app.ui.LocaleActivity;

import com.briletro.amber.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import model.AccountTier;

import util.SessionManager;

public class TransactionsListActivity extends LocaleActivity {
    protected AccountTier userTier;
    private BottomNavigationView navigationView;

    /**
     * Returning true from every branch draws the tapped item as selected. Non-PLATINUM users get a
     * toast instead of chat or appointments, and the transactions item does nothing.
     */
    private boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        if (item.getItemId() == R.id.navigation_dashboard) {
            intent = new Intent(this, DashboardActivityTherapist.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.navigation_chat) {
            if (userTier != AccountTier.PLATINUM) {
                Toast.makeText(this, getString(R.string.profile_under_review), Toast.LENGTH_SHORT).show();
                return true;
            }
            intent = new Intent(this, ChatTherapistActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.navigation_transactions) {
            return true;
        } else if (item.getItemId() == R.id.navigation_appointments) {
            if (userTier != AccountTier.PLATINUM) {
                Toast.makeText(this, getString(R.string.profile_under_review), Toast.LENGTH_SHORT).show();
                return true;
            }
            intent = new Intent(this, SetupAvailabilityActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.navigation_profile) {
            intent = new Intent(this, UpdateProfileTherapistActivity.class);
            startActivity(intent);
            return true;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions_list);
        userTier = AccountTier.fromString(SessionManager.getInstance(this).get(
                "Role_Therapist"));
        navigationView = findViewById(R.id.navigation);
        // Done before the listener is attached, so preselecting does not navigate.
        navigationView.setSelectedItemId(R.id.navigation_transactions);
        navigationView.setOnItemSelectedListener(navListener);
    }

    /**
     * Initialized before onCreate runs, so it is ready when attached there.
     */
    private final NavigationBarView.OnItemSelectedListener navListener = this::onNavigationItemSelected;

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reselects this screen's item on return; because the listener is attached, it runs the
        // transactions branch, which does nothing.
        navigationView.setSelectedItemId(R.id.navigation_transactions);
        navigationView.setOnItemSelectedListener(navListener);
    }
}
