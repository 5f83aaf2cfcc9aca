/*
 * Therapist version of the library main screen, overriding how the login screen is shown and how a
 * successful login is handled. showLoginScreen clears the session, locks portrait, and sets up the
 * login pager. openDashboard refuses the "gold" role. For any other role it stores the username
 * and role under the session keys that the therapist screens read, then opens the therapist
 * dashboard.
 */
package com.briletro.amber.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.widget.Toast;

import com.briletro.amber.R;
import com.briletro.eupathylib.ui.activity.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import util.SessionManager;

import app.ui2.MainPagerAdapter;

public class MainActivityTherapist extends MainActivity {

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void showLoginScreen() {
        setContentView(R.layout.activity_main);
        // The session is wiped each time the login screen is shown, so values from an earlier
        // login do not carry over.
        SessionManager.getInstance(this).clear();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Panning keeps the focused login field visible above the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        viewPager = findViewById(R.id.horizontalViewPager);

        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));

        // Check incoming intent parameters
        String view = getIntent().getStringExtra(getString(R.string.display_login_message));
        // When the extra keyed by one string resource equals another resource value, the pager
        // moves one page forward, for example from page 0 to page 1.
        if (view != null && view.equals(getString(R.string.display_login))) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    @Override
    public void openDashboard(String username, String role) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The comparison ignores case, so "Gold" and "GOLD" are also refused with the login-failed
        // toast.
        if (role.equalsIgnoreCase("gold")) {
            Toast.makeText(this, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
        } else {
            //Open dashboard
            Intent intent = new Intent(context, DashboardActivityTherapist.class);
            SessionManager.getInstance(this).putString("Username", username);
            // CaseHistoryListActivity and ChatTherapistActivity read "Th_Username" and
            // "Role_Therapist" back from the session.
            SessionManager.getInstance(this).putString("Th_Username", username);
            SessionManager.getInstance(this).putString("Role_Therapist", role);
            // The counsellor's side of a call records it.
            SessionManager.getInstance(this).putBoolean("isTherapist", true);
            intent.putExtra("username", username);
            intent.putExtra("role", role);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from the dashboard does
            // not return to login.
            finish();
        }
    }
}
