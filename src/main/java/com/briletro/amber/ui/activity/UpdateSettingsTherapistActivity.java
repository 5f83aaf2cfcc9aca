/*
 * Adapts an inherited settings screen for therapists. It fills the inherited username and
 * loginScreen from the session and attaches confirmation dialogs for logout and account deletion
 * to inherited views. Confirming logout clears cookies, three preference files and the session,
 * then opens the therapist login screen as a new task. Confirming deletion calls the inherited
 * deleteAccount.
 */
package com.briletro.amber.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.briletro.amber.R;
import com.briletro.eupathylib.ui.activity.UpdateSettingsActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

import util.ErrorReporter;
import util.SessionManager;

public class UpdateSettingsTherapistActivity extends UpdateSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the parent's onCreate, which the inherited views and queue used here depend
        // on; any exception while wiring is reported instead of crashing.
        try {
            username = SessionManager.getInstance(this).get(
                    "Th_Username");
            loginScreen = MainActivityTherapist.class;
            logoutButton.setOnClickListener(view -> showLogoutDialog(view));
            deleteAccountText.setOnClickListener(view -> showDeleteAccountDialog(view));
        } catch (Exception e) {
            StringWriter sWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(sWriter));
            String exceptionAsString = sWriter.toString();
            ErrorReporter.report(this, "onCreate", exceptionAsString, requestQueue);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Public entry that logs out at once, without the confirmation dialog.
     */
    public void logout() {
        logoutUser();
    }

    /**
     * Yes runs logoutUser; cancel runs a no-op handler, leaving the dialog to close on its own.
     */
    private void showLogoutDialog(View view) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.logout_alert))
                .setMessage(getString(R.string.want_to_log_out))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    onLogoutConfirmed(dialog, which);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    onLogoutCancelled(dialog, which);
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        logoutUser();
    }

    private static void onLogoutCancelled(DialogInterface dialog, int which) {
    }

    /**
     * Yes calls the inherited deleteAccount; cancel does nothing beyond closing the dialog.
     */
    private void showDeleteAccountDialog(View view) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.account_alert))
                .setMessage(getString(R.string.want_to_delete_account))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    onDeleteAccountConfirmed(dialog, which);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    onDeleteAccountCancelled(dialog, which);
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void onDeleteAccountConfirmed(DialogInterface dialog, int which) {
        deleteAccount();
    }

    private static void onDeleteAccountCancelled(DialogInterface dialog, int which) {
    }

    /**
     * Clears cookies, the login, language and user preference files, and then the session before
     * leaving.
     */
    private void logoutUser() {
        clearAllCookies();
        getSharedPreferences(getString(R.string.login_pref_name),
                Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences(getString(R.string.lang_pref_name),
                Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences(getString(R.string.user_pref_name),
                Context.MODE_PRIVATE).edit().clear().apply();
        (SessionManager.getInstance(this)).clear();
        // Started only after all session data is cleared, so nothing from the old session is
        // readable when it opens; it replaces the signed-in screens, so Back cannot reach them.
        Intent intent = new Intent(this, MainActivityTherapist.class);
        // The key and the value are both string resources, passed to the login screen as an extra.
        intent.putExtra(getString(R.string.display_login_message), getString(R.string
                .display_login));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Finishes this screen as well once the login screen has been started.
        finish();
    }
}
