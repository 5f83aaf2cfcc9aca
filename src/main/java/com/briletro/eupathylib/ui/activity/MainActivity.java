/*
 * Entry screen that either logs in silently with stored credentials or shows the login pager.
 * onCreate checks for a network, sets or normalises the stored language code and may show a notice
 * after account deletion. If both a username and a password are stored, it posts them to the login
 * URL behind a progress dialog and returns. onLoginResponse then saves photo, role and username to
 * SessionManager and opens the dashboard, and every failure path dismisses the dialog and shows
 * the login screen. showLoginScreen rebuilds the content view each time it is called.
 */
package com.briletro.eupathylib.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryStringIds;

import app.ui.LocaleActivity;

import app.ui2.MainPagerAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import util.ErrorReporter;
import util.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

/**
 * MainActivity logs in with stored credentials or displays the Login Screen.
 */
public class MainActivity extends LocaleActivity {
    protected ViewPager viewPager;
    /**
     * Created only when stored credentials exist, so every dismiss is guarded by a null check.
     */
    ProgressDialog progressDialog;
    private RequestQueue requestQueue;
    protected Context context;
    private Locale locale;

    /**
     * True when any active network is reported, regardless of whether it actually reaches the
     * server.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Intentionally empty; the dialog closes on its own when its button is pressed.
     */
    private static void ignoreDialogClick(DialogInterface dialogInterface, int i) {

    }

    private void onLoginResponse(String username, JSONObject response) {
        // Defaults used if parsing stops early; if success parses true but role or photo is
        // missing, the catch shows the login screen and the success branch below still runs with
        // the default role or an empty photo.
        boolean success = false;
        String role = getString(SecondaryStringIds.defaultRole);
        String photo = "";

        try {
            JSONObject result = (JSONObject) response.get("result");
            success = Boolean.parseBoolean(result.getString("success"));
            role = result.getString("role");
            photo = result.getString("photo");
        }
        catch (JSONException e) {
            if (progressDialog != null)
                progressDialog.dismiss();

            showLoginScreen();

            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(this, "onCreate_MainActivity", errors.toString(), requestQueue);

        }

        if (success) {
            // Store photo, role and username in the Session Manager
            SessionManager.getInstance(this).put("Photo", photo);
            SessionManager.getInstance(this).put("Role", role);
            SessionManager.getInstance(this).put("Username", username);
            // Finishes this activity unless the role is platinum; in that case the activity stays
            // alive and the check below shows the login screen.
            openDashboard(username, role);
            if (progressDialog != null)
                progressDialog.dismiss();
            // A refused role opens no dashboard, so the login screen is shown instead
            if (!isFinishing())
                showLoginScreen();
        } else {
            if (progressDialog != null)
                progressDialog.dismiss();

            showLoginScreen();
        }
    }

    private void onLoginError(VolleyError error) {
        if (progressDialog != null)
            progressDialog.dismiss();

        Toast.makeText(MainActivity.this, "Login Failed", Toast.LENGTH_SHORT).show();

        showLoginScreen();
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing the entry screen.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        requestQueue = Volley.newRequestQueue(MainActivity.this);

        // Only a warning; the login attempt still proceeds.
        if(!this.isNetworkAvailable()) {
            Toast.makeText(this, getString(SecondaryStringIds.noNetworkMessage), Toast.LENGTH_LONG).show();
        }

        SharedPreferences credentialsSharedPref = getSharedPreferences(getString(SecondaryStringIds.credentialsPrefsName), Context.MODE_PRIVATE);
        String username = credentialsSharedPref.getString("username", null);
        String password = credentialsSharedPref.getString("password", null);

        SharedPreferences sharedPref = getSharedPreferences(getString(SecondaryStringIds.languagePrefsName), Context.MODE_PRIVATE);
        String languageCode = sharedPref.getString("languageCode", null);
        // A missing code is stored as "en"; an existing one is passed through Locale, which
        // lowercases the language, so "EN" is saved back as "en".
        if(languageCode==null) {
            SharedPreferences.Editor editor = getSharedPreferences(getString(SecondaryStringIds.languagePrefsName), Context.MODE_PRIVATE).edit();
            editor.putString("languageCode","en").apply();
        }
        else{
            locale = new Locale(languageCode);
            SharedPreferences.Editor editor = getSharedPreferences(getString(SecondaryStringIds.languagePrefsName), Context.MODE_PRIVATE).edit();
            editor.putString("languageCode", locale.getLanguage()).apply();
        }

        // Set when arriving here after account deletion; the notice is shown on top of whichever
        // screen follows.
        if(this.getIntent() != null)
            if(this.getIntent().getBooleanExtra("isDeleteAccount", false)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(SecondaryStringIds.deleteAccountTitle))
                        .setMessage(getString(SecondaryStringIds.deleteAccountMessage))
                        .setPositiveButton(SecondaryStringIds.okButton, (dialogInterface, i) -> ignoreDialogClick(dialogInterface, i))
                        .setIcon(android.R.drawable.ic_dialog_alert).show();

            }

        // If Username and Password is available, directly call service to verify user credentials.
        if(username!=null && password!=null ) {
            // Not cancelable, so the user cannot interact until the login callback dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please Wait ...");
            progressDialog.show();

            try {
                String loginUrl = getString(SecondaryStringIds.loginUrl);

                JSONObject credentials = new JSONObject();
                try {
                    credentials.put("username", username);
                    credentials.put("password", password);
                }
                catch (JSONException e) {
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    showLoginScreen();
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    ErrorReporter.report(this, "onCreate_MainActivity", errors.toString(), requestQueue);
                }

                Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST, loginUrl, credentials,
                        response -> onLoginResponse(username, response), error -> onLoginError(error));

                // 60 s timeout with one retry; the retry timeout grows to 60000 + 60000 × 1.0 =
                // 120000 ms.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000,
                        1,
                        1.0f));

                // Adding request to request queue
                requestQueue.add(jsonObjReq);
                // Returning here keeps the fallback below from showing the login screen while the
                // request is still pending.
                return;
            }
            catch (Exception e) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                showLoginScreen();
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                ErrorReporter.report(this, "onCreate_MainActivity", errors.toString(), requestQueue);
            }
        }

        // No stored credentials or the request could not be sent
        if (progressDialog != null)
            progressDialog.dismiss();

        showLoginScreen();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    protected void showLoginScreen() {
        setContentView(LayoutIds.mainLayout);

        // Locks the login screen to portrait, and ADJUST_PAN pans the window rather than resizing
        // the pager when the keyboard opens.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final android.view.Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        viewPager = findViewById(SecondaryViewIds.viewPager);
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // When the intent's fragment extra equals the "next" value, the pager moves one page ahead
        // of its current item, from page 0 to page 1 on a fresh adapter.
        String strFragment = this.getIntent()
                .getStringExtra(this.getString(SecondaryStringIds.fragmentExtraKey));
        if (strFragment != null) {
            if(strFragment
                    .equals(this.getString(SecondaryStringIds.nextFragmentValue))) {
                int currentItem = viewPager.getCurrentItem();
                viewPager.setCurrentItem(currentItem + 1);
            }
        }
    }

    public void openDashboard(String username, String role) {
        // The platinum role does not open the dashboard
        if (role.equalsIgnoreCase("platinum")) {
            Toast.makeText(MainActivity.this, getString(SecondaryStringIds.accessBlockedMessage), Toast.LENGTH_SHORT).show();
        } else {
            // Marks the session as not a therapist before the dashboard starts, and finish()
            // removes this screen so back from the dashboard does not return here.
            SessionManager.getInstance(this).putBoolean("isTherapist", false);
            final Intent dashboardIntent = new Intent(context, DashboardActivity.class);
            dashboardIntent.putExtra("username", username);
            dashboardIntent.putExtra("role", role);
            startActivity(dashboardIntent);
            finish();
        }
    }
}
