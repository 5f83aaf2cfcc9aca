/*
 * Lets a signed-in user view and change name, email, password, avatar, theme and date format, and
 * log out or delete the account, using JSON POST requests on one Volley queue. onCreate starts two
 * loads, loadSettings and loadPreferences. Their callbacks fill the form and record
 * savedDarkTheme. Save validates the form and posts the profile fields, and only after that
 * succeeds does it post the preferences, so the two save requests always run in that order. Logout
 * and a successful delete both go through clearSessionAndRestart, which wipes local state and
 * starts loginScreen.
 */
package com.briletro.eupathylib.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputLayout;

import app.res.SecondaryViewIds;
import res.SecondaryLayoutIds;
import app.res.SecondaryResIds;
import app.res.SecondaryStringIds;

import app.ui.LocaleActivity;
import app.ui.ObjectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

import util.ErrorReporter;
import util.SessionManager;
import util.SettingsListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSettingsActivity extends LocaleActivity implements SettingsListener {

    /**
     * Created once in onCreate and used for every load, save and delete request. It is also handed
     * to ErrorReporter with each report.
     */
    protected RequestQueue requestQueue;

    protected Pattern emailPattern;

    /**
     * One busy overlay shared by every request. Each starter shows it and each callback hides it,
     * so when the two loads run together, the first one to finish hides it.
     */
    protected FrameLayout progressLayout;

    protected TextView deleteAccountText;

    protected ImageButton logoutButton;

    public SettingsListener settingsListener;

    private RadioGroup dateFormatGroup;

    private RadioGroup themeGroup;

    private RadioButton selectedDateFormatButton;

    private RadioButton selectedThemeButton;

    private ImageView avatarView;

    /**
     * Avatar to upload. It stays null until a load or the image picker sets it, and while it is
     * null saveSettings sends an empty photo string.
     */
    private Bitmap avatarBitmap = null;

    /**
     * Theme to send, as the string "true" or "false". It is recomputed from the checked theme
     * button in saveClicked, saveSettings and savePreferences.
     */
    private String darkThemeValue = "false";
    /**
     * Theme last read from the server. The empty start value equals neither "true" nor "false", so
     * pressing Save before onPreferencesLoaded succeeds always shows the theme-change dialog.
     */
    private String savedDarkTheme = "";
    /**
     * Date pattern put into both save payloads. Only "dd/MM/yyyy" or "MM/dd/yyyy" is ever assigned
     * to it.
     */
    private String dateFormat = "dd/MM/yyyy";

    /**
     * Read from SessionManager under the key "Username" in onCreate, and sent with each load and
     * save to name the account.
     */
    protected String username;

    /** The login screen that a deleted account returns to. */
    protected Class<? extends MainActivity> loginScreen = MainActivity.class;

    /**
     * Finds the views, attaches listeners and starts both server loads. Volley delivers responses
     * later on the main thread, so the form fills in only after onCreate has returned. Any
     * exception thrown while setting up is reported instead of crashing the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(SecondaryLayoutIds.activityUpdateSettings);
            // onPreferencesSaveResponse calls through this field, so it must be set before any save
            // can complete.
            settingsListener = this;
            username = SessionManager.getInstance(this).getString("Username");
            avatarView = findViewById(SecondaryViewIds.avatarImage);
            logoutButton = findViewById(SecondaryViewIds.logoutButton);
            dateFormatGroup = findViewById(SecondaryViewIds.dateFormatGroup);
            themeGroup = findViewById(SecondaryViewIds.themeGroup);
            deleteAccountText = findViewById(SecondaryViewIds.deleteAccountText);
            logoutButton.setOnClickListener(this::showLogoutDialog);
            emailPattern = Pattern.compile("^.+[@]{1}.+[\\.]{1}[^\\.]+$");
            requestQueue = Volley.newRequestQueue(this);
            progressLayout = findViewById(SecondaryViewIds.progressLayout);
            progressLayout.setVisibility(View.GONE);
            deleteAccountText.setOnClickListener(this::showDeleteAccountDialog);
            // The Up arrow shown here is handled by onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            loadSettings();
            loadPreferences();
            findViewById(SecondaryViewIds.saveButton).setOnClickListener(this::saveClicked);
            avatarView.setOnClickListener(this::changePhotoClicked);
        } catch (Exception ex) {
            // The stack trace is written into a string so ErrorReporter can send it as text. Every
            // catch block below follows the same pattern.
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "onCreate", stackTrace, requestQueue);
        }
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
     * returns null when the bytes are not an image. The caller, onSettingsLoaded, catches
     * Throwable.
     */
    private Bitmap decodeBitmap(String base64Image) {
        byte[] imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * Both overlay methods check for null, so they do nothing before onCreate has found the
     * overlay.
     */
    public void showProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    private void showLogoutDialog(View view) {

        // Only the Yes button acts. Cancel or dismissing the dialog leaves the session as it is.
        new AlertDialog.Builder(this)
                .setTitle(getString(SecondaryStringIds.logoutTitle))
                .setMessage(this.getString(SecondaryStringIds.logoutMessage))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onLogoutConfirmed(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onLogoutCancelled(dialog, which))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    private void showDeleteAccountDialog(View view) {

        // Yes starts deleteAccount at once, with no further check.
        new AlertDialog.Builder(this)
                .setTitle(getString(SecondaryStringIds.deleteAccountTitle))
                .setMessage(this.getString(SecondaryStringIds.deleteAccountMessage))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onDeleteAccountConfirmed(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onDeleteAccountCancelled(dialog, which))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    private void onDeleteAccountConfirmed(DialogInterface dialog, int which) {
        deleteAccount();
    }

    private static void onDeleteAccountCancelled(DialogInterface dialog, int which) {
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        // Passing false makes loginScreen receive the logout value rather than the delete flag.
        clearSessionAndRestart(false);
    }

    private static void onLogoutCancelled(DialogInterface dialog, int which) {
    }

    private void changePhotoClicked(View v) {
        openImagePicker();
    }

    /**
     * Compares the checked theme with savedDarkTheme. For example, with saved "false" and the dark
     * button checked, the value is "true", which differs, so the dialog appears and its Yes saves
     * with reload true. With no change it saves at once without a reload. The dialog has no
     * negative button, so dismissing it saves nothing. A theme button is expected to be checked,
     * as onPreferencesLoaded does.
     */
    private void saveClicked(View v){
        selectedThemeButton = findViewById(themeGroup.getCheckedRadioButtonId());

        // The theme is taken from the checked button, whatever its label says.
        darkThemeValue = selectedThemeButton.getId() == SecondaryViewIds.lightThemeButton ? "false" : "true";

        if(!savedDarkTheme.equalsIgnoreCase(darkThemeValue)){
            new AlertDialog.Builder(this)
                    .setTitle(getString(SecondaryStringIds.themeChangeTitle))
                    .setMessage(this.getString(SecondaryStringIds.themeChangeMessage))
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> onSaveConfirmed(dialog, which))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }else{
            saveSettings(false);
        }
    }

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        saveSettings(true);
    }

    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 777);
    }


    /**
     * Posts action "getDetails" with the username to the settings URL. onSettingsLoaded then fills
     * in the name, email and avatar.
     */
    protected void loadSettings() {

        String url = getString(SecondaryStringIds.settingsUrl);
        JSONObject payload = new JSONObject();

        try {
            payload.put("action", "getDetails");
            payload.put("username", username);
        } catch (JSONException ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "populateSettings", stackTrace, requestQueue);
        }


        showProgress();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, payload, this::onSettingsLoaded, this::onSettingsLoadError);
        // Sets a 60000 ms timeout with one retry. DEFAULT_BACKOFF_MULT of 1 doubles the timeout,
        // so the retry may wait 120000 ms. Every request in this class uses the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);
    }

    /**
     * Reads name, email and photo before checking success, so a reply missing any of them goes to
     * the catch even when success is false. success comes from a string parsed by
     * Boolean.parseBoolean, so only "true", in any case, counts. The overlay is hidden in finally
     * whatever happens.
     */
    private void onSettingsLoaded(JSONObject response) {

        try {

            JSONObject result = (JSONObject) response.get("result");
            boolean success = Boolean.parseBoolean(result.getString("success"));
            String name = result.getString("name");
            String email = result.getString("email");
            String photo = result.getString("photo");

            if (success) {
                TextView nameView = findViewById(SecondaryViewIds.nameInput);
                TextView emailView = findViewById(SecondaryViewIds.emailInput);
                if (nameView != null && emailView != null) {
                    nameView.setText(name);
                    emailView.setText(email);
                }

                // The server marks a missing photo with the text "null", matched in any case. In
                // that case the view gets a grey background instead of an image.
                if (!photo.equalsIgnoreCase("null")) {
                    avatarView.setImageBitmap(decodeBitmap(photo));
                    avatarBitmap = decodeBitmap(photo);
                } else {
                    avatarView.setBackgroundColor(Color.parseColor("#808080"));
                    avatarBitmap = decodeBitmap(photo);
                }
            }
        } catch (Throwable ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "populateSettings", stackTrace, requestQueue);
        } finally {
            hideProgress();
        }
    }

    /**
     * Hides the overlay before reporting, so a failed load does not leave the screen blocked.
     */
    private void onSettingsLoadError(VolleyError error) {
        hideProgress();

        StringWriter stringWriter = new StringWriter();
        error.printStackTrace(new PrintWriter(stringWriter));
        String stackTrace = stringWriter.toString();
        ErrorReporter.report(this, "populateSettings", stackTrace, requestQueue);
    }

    /**
     * Same request shape as loadSettings, but sent to the preferences URL. onPreferencesLoaded
     * checks the theme and date buttons and records savedDarkTheme.
     */
    private void loadPreferences() {

        String url = getString(SecondaryStringIds.preferencesUrl);

        JSONObject payload = new JSONObject();

        try {
            payload.put("action", "getDetails");
            payload.put("username", username);
        } catch (JSONException ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "populateDateTheme", stackTrace, requestQueue);
        }

        showProgress();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, payload, this::onPreferencesLoaded, this::onPreferencesError);
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);
    }

    /**
     * The local dateFormat hides the field of the same name. The loaded format therefore only sets
     * the radio button and the dateFormatDDMM flag, and the field is set again at save time.
     */
    private void onPreferencesLoaded(JSONObject response) {
        try {

            JSONObject result = (JSONObject) response.get("result");
            boolean success = Boolean.parseBoolean(result.getString("success"));
            String dateFormat = result.getString("date_format");
            String darkTheme = result.getString("dark_theme");

            if (success) {

                RadioGroup themeRadioGroup = findViewById(SecondaryViewIds.themeGroup);
                RadioGroup dateRadioGroup = findViewById(SecondaryViewIds.dateFormatGroup);

                if (themeRadioGroup != null && dateRadioGroup != null) {
                    // The theme counts as dark only for "true", in any case. Any other value
                    // checks the light button and stores "false" as savedDarkTheme.
                    if (darkTheme.equalsIgnoreCase("true")) {
                        savedDarkTheme = "true";
                        themeRadioGroup.check(SecondaryViewIds.darkThemeButton);
                    } else {
                        savedDarkTheme = "false";
                        themeRadioGroup.check(SecondaryViewIds.lightThemeButton);
                    }

                    // Matching ignores case, so "dd/MM/yyyy", the value the save code sends, is
                    // recognised. Any other value is treated as month-first and clears the
                    // dateFormatDDMM flag.
                    if (dateFormat.equalsIgnoreCase("DD/MM/YYYY")) {
                        SessionManager.getInstance(UpdateSettingsActivity.this).putBoolean("dateFormatDDMM", true);
                        dateRadioGroup.check(SecondaryViewIds.dayMonthButton);
                    } else {
                        SessionManager.getInstance(UpdateSettingsActivity.this).putBoolean("dateFormatDDMM", false);
                        dateRadioGroup.check(SecondaryViewIds.monthDayButton);
                    }
                }
            }
        } catch (JSONException ex) {
            // JSON errors and other failures are reported under different tags, so reports show
            // which kind of failure happened.
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "populateDateTheme", stackTrace, requestQueue);
        } catch (Throwable ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "populatePreferences", stackTrace, requestQueue);
        } finally {
            hideProgress();
        }
    }

    private void onPreferencesError(VolleyError error) {
        hideProgress();

        StringWriter stringWriter = new StringWriter();
        error.printStackTrace(new PrintWriter(stringWriter));
        String stackTrace = stringWriter.toString();
        ErrorReporter.report(this, "populatePreferences", stackTrace, requestQueue);
    }

    /**
     * Reads the four text fields and checks them in a fixed order: blank name, blank email, email
     * pattern, email space, name leading space, old password, new password. It stops at the first
     * failure, shows one error on that field and sends no request. Only when all checks pass does
     * it read the date and theme buttons and post the profile. onSettingsSaveResponse then carries
     * reload on to savePreferences.
     */
    public void saveSettings(boolean reload) {
        String url = getString(SecondaryStringIds.settingsUrl);

        JSONObject payload = new JSONObject();

        try {
            TextView nameView = findViewById(SecondaryViewIds.nameInput);
            TextView emailView = findViewById(SecondaryViewIds.emailInput);
            TextView oldPassView = findViewById(SecondaryViewIds.oldPasswordInput);
            TextView newPassView = findViewById(SecondaryViewIds.newPasswordInput);

            String name = nameView.getText().toString();
            String email = emailView.getText().toString();
            String oldPassword = oldPassView.getText().toString();
            String newPassword = newPassView.getText().toString();

            String photoString = null;

            // Holds the Base64 of the JPEG avatar. It stays null without an avatar, and
            // firstNonNull then turns it into an empty string in the payload.
            if(avatarBitmap != null){
                photoString = encodeAvatarToBase64();
            }

            //Name validation
            TextInputLayout nameLayout = findViewById(SecondaryViewIds.nameLayout);
            // A name made only of spaces trims to empty and is rejected here.
            if (TextUtils.isEmpty(name.trim())) {
                nameLayout.setError(getString(SecondaryStringIds.nameRequiredError));
                return;
            } else {
                nameLayout.setError(null);
            }
            //Email validation
            TextInputLayout emailLayout = findViewById(SecondaryViewIds.emailLayout);
            if (TextUtils.isEmpty(email.trim())) {
                emailLayout.setError(getString(SecondaryStringIds.emailRequiredError));
                return;
            } else if (!emailPattern.matcher(email).matches()) {
                emailLayout.setError(getString(SecondaryStringIds.invalidEmailError));
                return;
            } else {
                emailLayout.setError(null);
            }
            if (email.contains(" ")) {
                emailLayout.setError(getString(SecondaryStringIds.invalidEmailError));
                return;
            }


            // The name cannot be empty here because the trimmed check passed. For example " Ann"
            // passes the blank check, but its first character is a space, so it is rejected.
            String firstLetter = name.substring(0, 1);
            if (firstLetter.equalsIgnoreCase(" ")) {
                nameLayout.setError(getString(SecondaryStringIds.nameLeadingSpaceError));
                return;
            } else {
                nameLayout.setError(null);
            }

            //Old password validation
            TextInputLayout oldPassLayout = findViewById(SecondaryViewIds.oldPasswordLayout);
            // Length is counted after trimming, so "  abcdef " counts as six characters and fails
            // the minimum of 7.
            if (oldPassword.isEmpty() || oldPassword.trim().length() < 7) {
                oldPassLayout.setError(getString(SecondaryStringIds.passwordLengthError));
                return;
            } else {
                oldPassLayout.setError(null);
            }
            //New password validation
            TextInputLayout newPassLayout = findViewById(SecondaryViewIds.newPasswordLayout);
            // The new password follows the same rule, so every save needs both password fields,
            // even when only the name or the theme changes.
            if (newPassword.isEmpty() || newPassword.trim().length() < 7) {
                newPassLayout.setError(getString(SecondaryStringIds.passwordLengthError));
                return;
            } else {
                newPassLayout.setError(null);
            }

            selectedDateFormatButton = findViewById(dateFormatGroup.getCheckedRadioButtonId());
            // Only the day-first button gives day-first; the other gives "MM/dd/yyyy".
            // Theme is re-read here because this path also runs without the dialog.
            dateFormat = selectedDateFormatButton.getId() == SecondaryViewIds.dayMonthButton ? "dd/MM/yyyy" : "MM/dd/yyyy";
            selectedThemeButton = findViewById(themeGroup.getCheckedRadioButtonId());
            darkThemeValue = selectedThemeButton.getId() == SecondaryViewIds.lightThemeButton ? "false" : "true";

            // The settings endpoint also receives the theme and date format, and savePreferences
            // sends both again to the preferences endpoint.
            payload.put("username", username);
            payload.put("name", name);
            payload.put("email", email);
            payload.put("oldPassword", oldPassword);
            payload.put("newPassword", newPassword);
            payload.put("dark_theme", darkThemeValue);
            payload.put("date_format", dateFormat);
            payload.put("photo", ObjectUtils.firstNonNull(photoString, ""));

        } catch (JSONException ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "onUpdateSettings", stackTrace, requestQueue);
        }

        showProgress();

        // The lambda captures reload so the response handler can pass it on to savePreferences.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, payload, response -> onSettingsSaveResponse(reload, response), this::onSettingsSaveError);
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);
    }

    /**
     * Saving takes two steps: this settings response, on success, starts savePreferences for the
     * preferences endpoint. savePreferences shows the overlay, and then hideProgress below turns it
     * off while that second request is still pending.
     */
    private void onSettingsSaveResponse(boolean reload, JSONObject response) {
        try {
            // success stays false when the result cannot be read, so control goes to the failure
            // branch after the error is reported.
            boolean success = false;
            try {
                JSONObject result = (JSONObject) response.get("result");
                success = Boolean.parseBoolean(result.getString("success"));
            } catch (JSONException ex) {
                TextView tv = findViewById(SecondaryViewIds.statusText);
                tv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
                StringWriter stringWriter = new StringWriter();
                ex.printStackTrace(new PrintWriter(stringWriter));
                String stackTrace = stringWriter.toString();
                ErrorReporter.report(this, "onUpdateSettings", stackTrace, requestQueue);
            }

            if (success) {
                View statusLayout = findViewById(SecondaryViewIds.statusLayout);
                statusLayout.setVisibility(View.VISIBLE);

                TextView tv = findViewById(SecondaryViewIds.statusText);
                tv.setText(SecondaryStringIds.updateSuccessMessage);
                tv.setTextColor(getResources().getColor(SecondaryResIds.successColor));
                tv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
                TextView oldPassView = findViewById(SecondaryViewIds.oldPasswordInput);
                TextView newPassView = findViewById(SecondaryViewIds.newPasswordInput);

                // The password fields are cleared only after the server has accepted the change.
                oldPassView.setText(null);
                newPassView.setText(null);

                savePreferences(reload);

            } else {
                TextView tv = findViewById(SecondaryViewIds.statusText);
                tv.setText(SecondaryStringIds.updateFailedMessage);
                tv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
            hideProgress();
        } catch (Throwable ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "onUpdateSettings", stackTrace, requestQueue);
        }
    }

    /**
     * Shows a connection error in the status area. This error is not sent to ErrorReporter, and
     * the overlay is hidden in finally.
     */
    private void onSettingsSaveError(VolleyError error) {
        try {
            View statusLayout = findViewById(SecondaryViewIds.statusLayout);
            statusLayout.setVisibility(View.VISIBLE);
            TextView tv = findViewById(SecondaryViewIds.statusText);
            tv.setText(SecondaryStringIds.connectionErrorMessage);
            tv.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);

        } catch (Throwable ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "onUpdateSettings-onErrorResponse", stackTrace, requestQueue);
        } finally {
            hideProgress();
        }
    }

    /**
     * Stores the darkTheme flag in SessionManager before the request goes out, so the local flag
     * follows the checked button even if the server later rejects the save. Then posts the
     * username, date format and theme to the preferences URL.
     */
    private void savePreferences(boolean reload){

        String url = getString(SecondaryStringIds.preferencesUrl);
        JSONObject payload = new JSONObject();
        try {

            selectedDateFormatButton = findViewById(dateFormatGroup.getCheckedRadioButtonId());
            dateFormat = selectedDateFormatButton.getId() == SecondaryViewIds.dayMonthButton ? "dd/MM/yyyy" : "MM/dd/yyyy";
            selectedThemeButton = findViewById(themeGroup.getCheckedRadioButtonId());
            if(selectedThemeButton.getId() == SecondaryViewIds.lightThemeButton){
                darkThemeValue = "false";
                SessionManager.getInstance(UpdateSettingsActivity.this).putBoolean("darkTheme", false);
            }else{
                darkThemeValue = "true";
                SessionManager.getInstance(UpdateSettingsActivity.this).putBoolean("darkTheme", true);
            }

            payload.put("username", username);
            payload.put("date_format", dateFormat);
            payload.put("dark_theme", darkThemeValue);

        } catch (JSONException ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "populateProfile", stackTrace, requestQueue);
        }

        showProgress();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, payload, response -> onPreferencesSaveResponse(reload, response), this::onPreferencesSaveError);
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);
    }

    /**
     * On success shows a saved toast. With reload it also shows a reloading toast and either
     * recreates the activity, which reruns onCreate and both loads, or notifies settingsListener.
     * On failure it shows the same update-failed message as the profile save.
     */
    private void onPreferencesSaveResponse(boolean reload, JSONObject response) {
        try {
            boolean success = false;
            try {
                JSONObject result = (JSONObject) response.get("result");
                success = Boolean.parseBoolean(result.getString("success"));
            } catch (JSONException ex) {
                TextView tv = findViewById(SecondaryViewIds.statusText);
                tv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
                StringWriter stringWriter = new StringWriter();
                ex.printStackTrace(new PrintWriter(stringWriter));
                String stackTrace = stringWriter.toString();
                ErrorReporter.report(this, "populateProfile", stackTrace, requestQueue);
            }

            if (success) {
                Toast.makeText(this, getString(SecondaryStringIds.settingsSavedMessage), Toast.LENGTH_SHORT).show();
                if(reload){
                    Toast.makeText(this, getString(SecondaryStringIds.reloadingMessage), Toast.LENGTH_LONG).show();

                    // For the counsellor app's screens (package com.briletro.amber) the change is
                    // passed to settingsListener instead of recreating the activity.
                    // onSettingsChanged is empty in this class, so that path does nothing unless
                    // the listener is replaced or the method overridden.
                    if(getClass().getName().startsWith("com.briletro.amber.")){
                        settingsListener.onSettingsChanged();
                    }else{
                        recreate();
                    }
                }
            } else {
                TextView tv = findViewById(SecondaryViewIds.statusText);
                tv.setText(SecondaryStringIds.updateFailedMessage);
                tv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
            hideProgress();
        } catch (Throwable ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "onUpdateSettings", stackTrace, requestQueue);
        }
    }

    private void onPreferencesSaveError(VolleyError error) {
        try {
            View statusLayout = findViewById(SecondaryViewIds.statusLayout);
            statusLayout.setVisibility(View.VISIBLE);
            TextView tv = findViewById(SecondaryViewIds.statusText);
            tv.setText(SecondaryStringIds.connectionErrorMessage);
            tv.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);

        } catch (Throwable ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "onUpdateSettings-onErrorResponse", stackTrace, requestQueue);
        } finally {
            hideProgress();
        }
    }

    /**
     * Posts only the action field to the delete URL. onDeleteAccountResponse clears the session
     * when the server reports success.
     */
    protected void deleteAccount() {

        String url = getString(SecondaryStringIds.deleteAccountUrl);
        JSONObject payload = new JSONObject();

        try {
            payload.put("action", "deleteAccount");
        } catch (JSONException ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "populateProfile", stackTrace, requestQueue);
        }


        showProgress();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, payload, this::onDeleteAccountResponse, this::onDeleteAccountError);
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);
    }

    /**
     * A successful delete calls clearSessionAndRestart(true), which finishes this activity.
     * hideProgress still runs on it afterwards.
     */
    private void onDeleteAccountResponse(JSONObject response) {
        try {
            boolean success = false;
            try {
                JSONObject result = (JSONObject) response.get("result");
                success = Boolean.parseBoolean(result.getString("success"));
            } catch (JSONException ex) {
                TextView tv = findViewById(SecondaryViewIds.statusText);
                tv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
                StringWriter stringWriter = new StringWriter();
                ex.printStackTrace(new PrintWriter(stringWriter));
                String stackTrace = stringWriter.toString();
                ErrorReporter.report(this, "deleteAccount", stackTrace, requestQueue);
            }

            if (success) {
                clearSessionAndRestart(true);
            } else {
                TextView tv = findViewById(SecondaryViewIds.statusText);
                tv.setText(SecondaryStringIds.updateFailedMessage);
                tv.setVisibility(View.GONE);
                tv.setVisibility(View.VISIBLE);
            }
            hideProgress();
        } catch (Throwable ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "onUpdateSettings", stackTrace, requestQueue);
        }
    }

    /**
     * Shows the connection error and hides the overlay, leaving the account and session as they
     * were.
     */
    private void onDeleteAccountError(VolleyError error) {
        try {
            View statusLayout = findViewById(SecondaryViewIds.statusLayout);
            statusLayout.setVisibility(View.VISIBLE);
            TextView tv = findViewById(SecondaryViewIds.statusText);
            tv.setText(SecondaryStringIds.connectionErrorMessage);
            tv.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);

        } catch (Throwable ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "deleteAccount-onErrorResponse", stackTrace, requestQueue);
        } finally {
            hideProgress();
        }
    }

    /**
     * On API 21 and up, cookies are removed asynchronously with a callback that does nothing, so
     * removal may still be running when the next screen starts. Older versions use the synchronous
     * removeAllCookie.
     */
    protected void clearAllCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.removeAllCookies(UpdateSettingsActivity::onCookiesRemoved);
                } else {
                    cookieManager.removeAllCookie();
                }
            }
        } catch (Exception ex) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            ErrorReporter.report(this, "clearAllCookies", stackTrace, requestQueue);
        }
    }

    /**
     * Clears three preference files, then starts loginScreen in place of the signed-in screens.
     * apply() changes memory at once but writes to disk in the background.
     */
    protected void clearSessionAndRestart(boolean isDeleteAccount) {
        clearAllCookies();

        SharedPreferences homePrefs = getSharedPreferences(getString(SecondaryStringIds.homePrefsName), Context.MODE_PRIVATE);
        homePrefs.edit()
                .clear()
                .apply();

        SharedPreferences prefs = getSharedPreferences(getString(SecondaryStringIds.sessionPrefsName), Context.MODE_PRIVATE);
        prefs.edit()
                .clear()
                .apply();

        SharedPreferences notifPrefs = getSharedPreferences(getString(SecondaryStringIds.notificationPrefsName), Context.MODE_PRIVATE);
        notifPrefs.edit()
                .clear()
                .apply();

        // Delete sends a null value under the main extra key with isDeleteAccount true. Logout
        // sends the logout value with false, so loginScreen can tell the two apart.
        Intent intent = new Intent(this, loginScreen);
        if (isDeleteAccount) {
            intent.putExtra(getString(SecondaryStringIds.mainExtraKey), (String) null);
            intent.putExtra("isDeleteAccount", true);
        } else {
            intent.putExtra(getString(SecondaryStringIds.mainExtraKey), getString(SecondaryStringIds.mainExtraLogoutValue));
            intent.putExtra("isDeleteAccount", false);
        }
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back cannot
        // return to signed-in screens. finish() also ends this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Accepts only results for request code 777 that come back with RESULT_OK and data. The picked
     * image replaces avatarBitmap and the shown view, but it is uploaded only on the next
     * successful Save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 777 && resultCode == RESULT_OK) {
            if (data != null) {
                Uri targetUri = data.getData();
                try {
                    // getBitmap loads the full-size image, which encodeAvatarToBase64 later
                    // compresses as it is.
                    avatarBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), targetUri);
                    avatarView.setImageBitmap(avatarBitmap);
                    avatarView.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    StringWriter stringWriter = new StringWriter();
                    e.printStackTrace(new PrintWriter(stringWriter));
                    String stackTrace = stringWriter.toString();
                    ErrorReporter.report(this, "onActivityResult",stackTrace , requestQueue);
                }
            }
        }
    }

    /**
     * Encodes as JPEG at quality 100. Base64.DEFAULT inserts a line break every 76 characters, and
     * the result goes into the photo field unchanged.
     */
    private String encodeAvatarToBase64() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    private static void onCookiesRemoved(Boolean aBoolean) {
    }


    /**
     * The Up arrow enabled in onCreate acts like Back rather than opening a parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSettingsChanged() {

    }
}
