/*
 * Builds the client's home screen: a greeting, five buttons that pass the user name to other
 * screens, and the bottom navigation bar. Its static block fills the two lookup tables between
 * slot numbers and "HH:mm" times that the booking, availability and counsellor screens share. The
 * two static helpers first build an appointment notification, creating its channel where the
 * platform needs one, then post it after a delay on the main thread. Chat opens only for GOLD
 * clients; other roles are sent to the subscription flow instead.
 */
package com.briletro.eupathylib.ui.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.billing.SubscriptionManager;
import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryStringIds;
import app.ui.LocaleActivity;
import model.AccountTier;
import util.SessionManager;

/**
 * The client app's home: the hub the other screens' bottom navigation returns to. It also holds
 * the day's 48 half-hour slots (1 = "00:00" ... 48 = "23:30") and the notification helpers.
 */
public class DashboardActivity extends LocaleActivity {
    /**
     * Filled once, when the class loads, and never changed afterwards; the reverse map holds the
     * same 48 pairs.
     */
    public static final Map<Integer, String> slotTimes = new HashMap<>();
    public static final Map<String, Integer> slotIndexByTime = new HashMap<>();

    static {
        for (int slot = 1; slot <= 48; slot++) {
            // Slot n starts (n - 1) / 2 hours and (n - 1) % 2 halves in: slot 3 gives "01:00",
            // slot 4 "01:30" and slot 48 "23:30".
            String time = String.format(Locale.US, "%02d:%02d", (slot - 1) / 2, (slot - 1) % 2 * 30);
            slotTimes.put(slot, time);
            slotIndexByTime.put(time, slot);
        }
    }

    /**
     * Also used as the channel's visible name.
     */
    private static final String CHANNEL_ID = "appointments";

    public static Notification buildNotification(String title, String text, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26 on; creating one with an id that already exists
            // again does not add a second one.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Auto-cancel removes the notification once the user taps it.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build();
    }

    public static void showNotification(Notification notification, long delayMs, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The delay runs on a main-thread handler; the id comes from the clock cut to an int, so
        // posts made at different moments normally get different ids and do not replace each
        // other.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> manager.notify((int) System.currentTimeMillis(), notification), delayMs);
    }

    protected String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dashboard);
        // Falls back to the stored session name when the launching intent carries none.
        username = getIntent().getStringExtra("username");
        if (username == null) {
            username = SessionManager.getInstance(this).getString("Username");
        }
        ((TextView) findViewById(SecondaryViewIds.welcomeText)).setText(getString(SecondaryStringIds.welcome, username));
        open(SecondaryViewIds.openHealthAssessment, HealthAssessmentActivity.class);
        open(SecondaryViewIds.openWellnessArticles, WellnessArticlesActivity.class);
        open(SecondaryViewIds.openMindfulness, MindfulnessListActivity.class);
        open(SecondaryViewIds.openReminders, RemindersActivity.class);
        open(SecondaryViewIds.openSettings, UpdateSettingsActivity.class);
        BottomNavigationView navigation = findViewById(SecondaryViewIds.bottomNavigation);
        navigation.setSelectedItemId(SecondaryViewIds.navDashboard);
        navigation.setOnItemSelectedListener(this::onNavigationItemSelected);
    }

    private void open(int buttonId, Class<?> target) {
        // Every opened screen gets the current user name as the "username" extra.
        findViewById(buttonId).setOnClickListener(v -> startActivity(new Intent(this, target).putExtra("username", username)));
    }

    /** The bottom navigation, as the other screens have it: chat is for GOLD clients. */
    protected boolean onNavigationItemSelected(MenuItem item) {
        Class<?> target;
        if (item.getItemId() == SecondaryViewIds.navChat) {
            // Any role other than "gold", including a missing one, goes to the subscription flow
            // and opens nothing.
            if (AccountTier.fromString(SessionManager.getInstance(this).getString("Role")) != AccountTier.GOLD) {
                new SubscriptionManager(this, username).startSubscriptionFlow();
                return true;
            }
            target = ChatListActivity.class;
        } else if (item.getItemId() == SecondaryViewIds.navTherapists) {
            target = TherapistActivity.class;
        } else if (item.getItemId() == SecondaryViewIds.navAppointments) {
            target = ShowBookedAppointmentsActivity.class;
        } else if (item.getItemId() == SecondaryViewIds.navProfile) {
            target = UpdateProfileActivity.class;
        } else {
            // Unknown items do nothing; returning true still keeps them shown as selected.
            return true;
        }
        startActivity(new Intent(this, target).putExtra("username", username));
        return true;
    }
}
