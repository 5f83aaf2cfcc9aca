package com.briletro.amber.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.briletro.amber.R;
import com.briletro.eupathylib.ui.activity.DashboardActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Map;

import app.ui.LocaleActivity;
import util.SessionManager;

/**
 * The counsellor app's home: the hub the other screens' bottom navigation returns to. Its slot
 * tables are the client dashboard's (1 = "00:00" ... 48 = "23:30").
 */
public class DashboardActivityTherapist extends LocaleActivity {
    public static final Map<String, Integer> slotIdByTime = DashboardActivity.slotIndexByTime;
    public static final Map<Integer, String> timeByIndex = DashboardActivity.slotTimes;

    protected String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        username = getIntent().getStringExtra("username");
        if (username == null) {
            username = SessionManager.getInstance(this).getString("Th_Username");
        }
        ((TextView) findViewById(R.id.welcomeText)).setText(getString(R.string.welcome, username));
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.getMenu().clear();
        navigation.inflateMenu(R.menu.navigation_therapist);
        navigation.setOnItemSelectedListener(this::onNavigationItemSelected);
    }

    private boolean onNavigationItemSelected(MenuItem item) {
        Class<?> target = null;
        if (target == null) {
            return true;
        }
        startActivity(new Intent(this, target));
        return true;
    }
}
