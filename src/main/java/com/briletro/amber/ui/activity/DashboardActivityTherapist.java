/*
 * Builds the counsellor's home screen: a greeting, five buttons that open other counsellor
 * screens, and the bottom navigation bar. The user name comes from the launching intent, or from
 * the stored session when the intent has none. Each launch also starts the GetAppointments service
 * with that name and today's date. The tier check for the bottom navigation reads the stored role
 * each time an item is picked, so a role saved later takes effect without reopening this screen.
 */
package com.briletro.amber.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.briletro.amber.R;
import com.briletro.eupathylib.ui.activity.DashboardActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.ui.LocaleActivity;
import com.briletro.amber.ui.utils.GetAppointments;
import model.AccountTier;
import util.SessionManager;

/**
 * The counsellor app's home: the hub the other screens' bottom navigation returns to. Its slot
 * tables are the client dashboard's (1 = "00:00" ... 48 = "23:30").
 */
public class DashboardActivityTherapist extends LocaleActivity {
    /**
     * Both maps are the same instances the client dashboard fills in its static block, so lookups
     * here and there always agree.
     */
    public static final Map<String, Integer> slotIdByTime = DashboardActivity.slotIndexByTime;
    public static final Map<Integer, String> timeByIndex = DashboardActivity.slotTimes;

    protected String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_therapist);
        // A launch from a notification or a back stack may carry no extra, hence the session
        // fallback below.
        username = getIntent().getStringExtra("username");
        if (username == null) {
            // The counsellor's name is stored under its own session key, apart from the client's
            // "Username".
            username = SessionManager.getInstance(this).getString("Th_Username");
        }
        ((TextView) findViewById(R.id.welcomeText)).setText(getString(R.string.welcome, username));
        open(R.id.openCaseNotes, CaseHistoryListActivity.class);
        open(R.id.openActiveClients, ActiveUsersListActivity.class);
        open(R.id.openBillingReport, BillingReportActivity.class);
        open(R.id.openReminders, ReminderTherapistActivity.class);
        open(R.id.openSettings, UpdateSettingsTherapistActivity.class);
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_dashboard);
        navigation.setOnItemSelectedListener(this::onNavigationItemSelected);
        // Brings the counsellor into a call when a booked slot's time comes.
        SimpleDateFormat today = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Formatting in GMT keeps the date on the same clock as the GMT slot times, so near
        // midnight it can differ from the device's local date.
        today.setTimeZone(TimeZone.getTimeZone("GMT"));
        startService(new Intent(this, GetAppointments.class).putExtra("username", username).putExtra("date", today.format(new Date())));
    }

    /**
     * Unlike the client dashboard, the screens opened here get no "username" extra.
     */
    private void open(int buttonId, Class<?> target) {
        findViewById(buttonId).setOnClickListener(v -> startActivity(new Intent(this, target)));
    }

    /** The bottom navigation, as the other counsellor screens have it: PLATINUM only past chat. */
    private boolean onNavigationItemSelected(MenuItem item) {
        Class<?> target;
        // Any role other than "platinum", including a missing one, maps to a tier other than
        // PLATINUM, so only chat and profile open for it.
        boolean platinum = AccountTier.fromString(SessionManager.getInstance(this).getString("Role_Therapist")) == AccountTier.PLATINUM;
        if (item.getItemId() == R.id.navigation_chat) {
            target = ChatTherapistActivity.class;
        } else if (item.getItemId() == R.id.navigation_profile) {
            target = UpdateProfileTherapistActivity.class;
        } else if (item.getItemId() != R.id.navigation_transactions && item.getItemId() != R.id.navigation_appointments) {
            return true;
        } else if (!platinum) {
            Toast.makeText(this, getString(R.string.profile_under_review), Toast.LENGTH_SHORT).show();
            return true;
        } else {
            // Only PLATINUM reaches this branch, and by elimination the item is one of the two
            // gated ones.
            target = item.getItemId() == R.id.navigation_transactions ? TransactionsActivity.class : SetupAvailabilityActivity.class;
        }
        startActivity(new Intent(this, target));
        return true;
    }
}
