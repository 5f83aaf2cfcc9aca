/*
 * Shows a therapist's profile form, fills it from the server and posts the edited values back.
 * onCreate builds the views and the eight therapy names, then calls loadProfile, whose response
 * handler fills the form and rebuilds the tick state. The tick state is checkedFields plus
 * selectedIndices, shared by the multi-choice dialog and by updateProfile. updateProfile validates
 * the form in a fixed order and sends only when every check passes. The account tier read from the
 * session decides whether the banking fields are shown and which bottom-navigation tabs open a
 * screen.
 */
package com.briletro.amber.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.briletro.amber.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.textfield.TextInputLayout;

import app.ui.LocaleActivity;

import model.AccountTier;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import util.DecimalDigitsInputFilter;
import util.ErrorReporter;
import util.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

public class UpdateProfileTherapistActivity extends LocaleActivity
{
	private TextView billingRateView, accountHolderView, accountNumberView, accountTypeView, routingNumberView, swiftCodeView, bankNameView;

	private TextInputLayout billingRateLayout, accountHolderLayout, accountNumberLayout, routingNumberLayout, swiftCodeLayout, bankNameLayout;

	private EditText billingRateEdit;

	private BottomNavigationView bottomNav;

	/**
	 * Account type sent to the server: 1 for the checking entry and 2 for the savings entry, as
	 * set by the spinner listener; it stays 0 until that listener first runs.
	 */
	private int accountType = 0;

	/**
	 * May still be null if onCreate fails before assigning it, which is why showProgress and
	 * hideProgress check it first.
	 */
	protected FrameLayout progressHolder;

	/**
	 * Parsed from the session's role string in onCreate; only PLATINUM keeps the banking fields
	 * visible and unlocks the chat, transactions and appointments tabs.
	 */
	protected AccountTier userTier;
	AppCompatSpinner accountTypeSpinner;
	private String username;
	protected RequestQueue requestQueue;

	TextView selectedFieldsView;
	/**
	 * One flag per entry of fieldNames, at the same index; the dialog writes ticks straight into
	 * this array.
	 */
	boolean[] checkedFields;

	/**
	 * Indexes into fieldNames of the ticked therapy fields; it feeds both the summary text and the
	 * therapy ids sent on update.
	 */
	final ArrayList<Integer> selectedIndices = new ArrayList<>();
	/**
	 * Eight slots filled in onCreate; the index order matters because index + 1 is sent as the
	 * therapy id and onPopulateResponse ticks by these same positions.
	 */
	String[] fieldNames = new String[8];

	/**
	 * On untick, removes the first entry equal to which and stops; on tick, appends and re-sorts.
	 * For example, ticking 5 and then 2 leaves [2, 5], so the summary follows list order rather
	 * than click order.
	 */
	private void onFieldChecked(DialogInterface dialog, int which, boolean isChecked) {
		if (!isChecked) {
			for (int i = 0; i < selectedIndices.size(); i++)
				if (selectedIndices.get(i) == which) {
					selectedIndices.remove(i);
					break;
				}
			return;
		}
		selectedIndices.add(which);
		Collections.sort(selectedIndices);
	}

	/**
	 * Joins the names of the ticked indexes with ", " and adds no separator after the last one;
	 * for [0, 2] the text is fieldNames[0] + ", " + fieldNames[2], and an empty list gives an
	 * empty string.
	 */
	private void onFieldsConfirmed(DialogInterface dialog, int whichButton) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < selectedIndices.size(); i++) {
			sb.append(fieldNames[selectedIndices.get(i)]);
			if (i != selectedIndices.size() - 1)
				sb.append(", ");
		}
		selectedFieldsView.setText(sb.toString());
	}

	private static void dismissDialog(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	}

	/**
	 * Resets every flag, the index list and the summary together, so the next dialog opens with
	 * nothing ticked.
	 */
	private void clearAllFields(DialogInterface dialog, int whichButton) {
		for (int i = 0; i < checkedFields.length; i++)
			checkedFields[i] = false;
		selectedIndices.clear();
		selectedFieldsView.setText("");
	}

	/**
	 * The dialog cannot be cancelled by back or outside taps, so it closes only through OK, Cancel
	 * or Clear All; ticks are applied live to checkedFields and selectedIndices while it is open.
	 */
	private void showFieldsDialog(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Field");
		builder.setCancelable(false);
		builder.setMultiChoiceItems(fieldNames, checkedFields,
				(dialog, which, isChecked) -> onFieldChecked(dialog, which, isChecked));
		builder.setPositiveButton("OK", (dialog, whichButton) -> onFieldsConfirmed(dialog, whichButton));
		// Cancel puts the ticks back as they were when the dialog opened
		final boolean[] checkedBefore = checkedFields.clone();
		final ArrayList<Integer> selectedBefore = new ArrayList<>(selectedIndices);
		builder.setNegativeButton("Cancel", (dialog, whichButton) -> {
			// Copies the saved flags back into the same array object rather than replacing it, so
			// every holder of the reference sees the restored ticks.
			System.arraycopy(checkedBefore, 0, checkedFields, 0, checkedFields.length);
			selectedIndices.clear();
			selectedIndices.addAll(selectedBefore);
			dismissDialog(dialog, whichButton);
		});
		builder.setNeutralButton("Clear All", (dialog, whichButton) -> clearAllFields(dialog, whichButton));
		builder.show();
	}

	private void onSettingsClicked(View v) {
		updateProfile();
	}

	/**
	 * Rebuilt on each update from selectedIndices.
	 */
	final ArrayList<Integer> therapyIds = new ArrayList<>();

	/**
	 * Success is read from result.success as a string, so only text that parseBoolean accepts as
	 * "true" counts. A missing key becomes a JSONException, which is reported and treated as
	 * failure. The outcome is stored in the session flag "isChecked".
	 */
	private void onUpdateProfileResponse(JSONObject response) {
		try {
			boolean success;
			try {
				Object result = response.get("result");
				JSONObject resultJSON = (JSONObject) result;
				success = Boolean.parseBoolean(resultJSON.getString("success"));
			}
			catch (JSONException e) {
				TextView updateProfileMessage = findViewById(R.id.updateProfileMessage);
				updateProfileMessage.setVisibility(View.GONE);
				updateProfileMessage.setVisibility(View.VISIBLE);
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				ErrorReporter.report(this, "onUpdateProfileTherapist", errors.toString(), requestQueue);
				success = false;
			}

			TextView updateProfileMessage;
			// On success, shows the update control again and sets the success text in green before
			// the shared line makes it visible.
			if (success) {
				findViewById(R.id.updateProfile).setVisibility(View.VISIBLE);
				SessionManager.getInstance(this).putBoolean("isChecked", true);
				updateProfileMessage = findViewById(R.id.updateProfileMessage);
				updateProfileMessage.setText(R.string.update_profile_success_message);
				updateProfileMessage.setTextColor(getResources().getColor(R.color.green));
				updateProfileMessage.setVisibility(View.GONE);
			}
			else {
				SessionManager.getInstance(this).putBoolean("isChecked", false);
				updateProfileMessage = findViewById(R.id.updateProfileMessage);
				updateProfileMessage.setText(R.string.update_profile_error_message);
				updateProfileMessage.setVisibility(View.GONE);
			}
			// Reached from both branches, so the message is shown whether the update succeeded or
			// not.
			updateProfileMessage.setVisibility(View.VISIBLE);
			hideProgress();
		}
		catch (Throwable e2) {
			SessionManager.getInstance(this).putBoolean("isChecked", false);
			StringWriter errors = new StringWriter();
			e2.printStackTrace(new PrintWriter(errors));
			ErrorReporter.report(this, "onUpdateProfile", errors.toString(), requestQueue);
		}
	}

	/**
	 * Runs when the request fails at the network or HTTP level. The error text is shown and the
	 * finally block always clears the flag and hides the progress overlay, even if a view lookup
	 * throws.
	 */
	private void onUpdateProfileError(VolleyError error) {
		try {
			findViewById(R.id.updateProfile).setVisibility(View.VISIBLE);
			SessionManager.getInstance(this).putBoolean("isChecked", false);
			TextView updateProfileMessage = findViewById(R.id.updateProfileMessage);
			updateProfileMessage.setText(R.string.update_profile_error_message);
			updateProfileMessage.setVisibility(View.GONE);
			updateProfileMessage.setVisibility(View.VISIBLE);
		}
		catch (Throwable e) {
			SessionManager.getInstance(this).putBoolean("isChecked", false);
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			ErrorReporter.report(this, "onUpdateProfile-onErrorResponse", errors.toString(), requestQueue);
		}
		finally {
			SessionManager.getInstance(this).putBoolean("isChecked", false);
			hideProgress();
		}
	}

	/**
	 * The stack trace of the failed load is sent through ErrorReporter and the form keeps whatever
	 * it showed before.
	 */
	private void onPopulateError(VolleyError error) {
		hideProgress();
		StringWriter errors = new StringWriter();
		error.printStackTrace(new PrintWriter(errors));
		ErrorReporter.report(this, "populateProfileTherapist", errors.toString(), requestQueue);
	}

	/**
	 * Reads every value before touching any view, so a missing or mistyped key makes the method
	 * return without filling anything; the finally block still hides the progress overlay. The
	 * response also overwrites the username field.
	 */
	private void onPopulateResponse(JSONObject response) {
		try {
			boolean success;
			String name, about, location;
			String experience, qualification;
			String accountName, accountNumber, routingNumber, swiftCode, bankName;
			String phoneCountryCode, phoneNumber;
			int accountType;
			double rate;
			JSONArray fieldsJsonArray;
			String[] fields;
			try {
				Object result = response.get("result");
				JSONObject resultJSON = (JSONObject) result;
				success = Boolean.parseBoolean(resultJSON.getString("success"));
				JSONObject detailsJSON = resultJSON.getJSONObject("details");
				name = detailsJSON.getString("name");
				about = detailsJSON.getString("about");
				location = detailsJSON.getString("location");
				experience = detailsJSON.getString("experience");
				username = detailsJSON.getString("username");
				qualification = detailsJSON.getString("qualification");
				accountName = detailsJSON.getString("account_name");
				accountNumber = detailsJSON.getString("account_number");
				routingNumber = detailsJSON.getString("rounting_number");
				swiftCode = detailsJSON.getString("swift_code");
				bankName = detailsJSON.getString("bank_name");
				accountType = detailsJSON.getInt("account_type");
				rate = detailsJSON.getDouble("billing_rate");
				phoneCountryCode = detailsJSON.getString("phone_country_code");
				phoneNumber = detailsJSON.getString("phone_number");

				// The therapy list arrives as a string holding a JSON array, so it is parsed a
				// second time; text such as ["X","Y"] gives a two-element fields array.
				fieldsJsonArray = new JSONArray(detailsJSON.getString("therapy"));
				fields = new String[fieldsJsonArray.length()];
				for (int i = 0; i < fieldsJsonArray.length(); i++) {
					fields[i] = fieldsJsonArray.getString(i);
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				ErrorReporter.report(this, "populateProfileTherapist", errors.toString(), requestQueue);
				return;
			}
			// With success false, nothing is filled and only the progress overlay is hidden.
			if (success) {
				TextView editName = findViewById(R.id.EditName);
				TextView editLocation = findViewById(R.id.EditLocation);
				TextView editExperience = findViewById(R.id.EditExperience);
				TextView tvFieldsView = findViewById(R.id.tvFields);
				TextView editQualification = findViewById(R.id.EditQualification);
				TextView editAboutMe = findViewById(R.id.EditAboutMe);
				TextView editBillingRate = findViewById(R.id.EditBillingRate);
				TextView editAccountHolder = findViewById(R.id.EditAccountHolder);
				TextView editAccountNumber = findViewById(R.id.EditAccountNumber);
				TextView editRoutingNumber = findViewById(R.id.EditRoutingNumber);
				TextView editSwiftCode = findViewById(R.id.EditSwiftCode);
				TextView editBankName = findViewById(R.id.EditBankName);
				TextView editCountryCode = findViewById(R.id.EditPhoneCountryCode);
				TextView editPhoneNumber = findViewById(R.id.EditPhoneNumber);
				// The form is filled only when all fourteen views exist; if any one is missing,
				// none of them is written.
				if (editName != null && editLocation != null && editExperience != null && tvFieldsView != null && editQualification != null && editAboutMe != null
						&& editAccountHolder != null && editAccountNumber != null && editRoutingNumber != null && editSwiftCode != null && editBankName != null
						&& editBillingRate != null && editCountryCode != null && editPhoneNumber != null) {
					editName.setText(name);
					editLocation.setText(location);
					editExperience.setText(experience);
					editQualification.setText(qualification);
					editAboutMe.setText(about);
					editAccountHolder.setText(accountName);
					editAccountNumber.setText(accountNumber);
					editRoutingNumber.setText(routingNumber);
					editSwiftCode.setText(swiftCode);
					editBankName.setText(bankName);
					editCountryCode.setText(phoneCountryCode);
					editPhoneNumber.setText(phoneNumber);
					// Shown as Double's string form, so a rate of 50 appears as "50.0".
					editBillingRate.setText(rate + "");
					// Converts the server's 1-based type to the spinner's 0-based position: 1
					// selects the checking entry and 2 the savings entry.
					accountTypeSpinner.setSelection(accountType - 1);
					// Joined with "," without a space, so it differs from the ", " text that
					// onFieldsConfirmed writes after the next OK.
					tvFieldsView.setText(TextUtils.join(",", fields));

					try {
						// Starts from a fresh all-false array so the next dialog opens with
						// exactly the server's fields ticked.
						checkedFields = new boolean[fieldNames.length];
						Arrays.fill(checkedFields, false);
						selectedIndices.clear();
						// Each name is compared, ignoring case, with the same eight string
						// resources used for fieldNames, and ticks the matching index. Indexes are
						// added in the order the server lists them, and a name matching none of
						// the eight ticks nothing.
						for (int i = 0; i < fieldsJsonArray.length(); i++) {
							String field = fields[i];
							if (field.equalsIgnoreCase(getString(R.string.law_of_attraction))) {
								checkedFields[0] = true;
								selectedIndices.add(0);
							}
							if (field.equalsIgnoreCase(getString(R.string.weight_loss))) {
								checkedFields[1] = true;
								selectedIndices.add(1);
							}
							if (field.equalsIgnoreCase(getString(R.string.stress_reduction))) {
								checkedFields[2] = true;
								selectedIndices.add(2);
							}
							if (field.equalsIgnoreCase(getString(R.string.diabetes_management))) {
								checkedFields[3] = true;
								selectedIndices.add(3);
							}
							if (field.equalsIgnoreCase(getString(R.string.hormone_balance))) {
								checkedFields[4] = true;
								selectedIndices.add(4);
							}
							if (field.equalsIgnoreCase(getString(R.string.holistic_health))) {
								checkedFields[5] = true;
								selectedIndices.add(5);
							}
							if (field.equalsIgnoreCase(getString(R.string.homeopathy))) {
								checkedFields[6] = true;
								selectedIndices.add(6);
							}
							if (field.equalsIgnoreCase(getString(R.string.ayurveda))) {
								checkedFields[7] = true;
								selectedIndices.add(7);
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						StringWriter errors = new StringWriter();
						e.printStackTrace(new PrintWriter(errors));
						ErrorReporter.report(this, "onUpdateProfileTherapist", errors.toString(), requestQueue);
					}
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			ErrorReporter.report(this, "populateProfileTherapist", errors.toString(), requestQueue);
		}
		finally {
			hideProgress();
		}
	}

	/**
	 * Reads the form, validates it and posts it. Checks run in this order: name, location,
	 * experience, qualification, about, therapy fields, country code, phone. The first failing
	 * check sets its error and returns before any request is sent. Each passing check clears its
	 * own error.
	 */
	private void updateProfile() {
		username = SessionManager.getInstance(this).getString("Th_Username");
		String requestUrl = getString(R.string.update_profile_url_therapist);
		String name, about, location, qualification, experience;
		String accountName, accountNumber, routingNumber, swiftCode, bankName;
		String countryCode, phoneNumber, rate;
		JSONObject requestJSON = new JSONObject();
		try {
			TextView editName = findViewById(R.id.EditName);
			TextView editLocation = findViewById(R.id.EditLocation);
			TextView editExperience = findViewById(R.id.EditExperience);
			TextView editQualification = findViewById(R.id.EditQualification);
			TextView editAboutMe = findViewById(R.id.EditAboutMe);
			TextView editAccountHolder = findViewById(R.id.EditAccountHolder);
			TextView editAccountNumber = findViewById(R.id.EditAccountNumber);
			TextView editRoutingNumber = findViewById(R.id.EditRoutingNumber);
			TextView editSwiftCode = findViewById(R.id.EditSwiftCode);
			TextView editBankName = findViewById(R.id.EditBankName);
			TextView editCountryCode = findViewById(R.id.EditPhoneCountryCode);
			TextView editPhoneNumber = findViewById(R.id.EditPhoneNumber);

			name = editName.getText().toString();
			location = editLocation.getText().toString();
			experience = editExperience.getText().toString();
			qualification = editQualification.getText().toString();
			about = editAboutMe.getText().toString();
			accountName = editAccountHolder.getText().toString();
			accountNumber = editAccountNumber.getText().toString();
			routingNumber = editRoutingNumber.getText().toString();
			swiftCode = editSwiftCode.getText().toString();
			bankName = editBankName.getText().toString();
			rate = billingRateEdit.getText().toString();
			countryCode = editCountryCode.getText().toString();
			phoneNumber = editPhoneNumber.getText().toString();

			TextInputLayout nameLayout = findViewById(R.id.TextInputLayout_editName);
			// Trimming first means a value of spaces only counts as empty.
			if (TextUtils.isEmpty(name.trim())) {
				nameLayout.setError(getString(R.string.invalid_name));
				return;
			}

			nameLayout.setError(null);
			// Safe because the blank check above guarantees at least one character; a name such as
			// " Ann" passes that check but fails this one.
			String firstCharacter = name.substring(0, 1);
			if (firstCharacter.equalsIgnoreCase(" ")) {
				nameLayout.setError(getString(R.string.first_character_cannot_be_blank));
				return;
			}
			nameLayout.setError(null);

			TextInputLayout locationLayout = findViewById(R.id.TextInputLayout_editLocation);
			if (TextUtils.isEmpty(location.trim())) {
				locationLayout.setError(getString(R.string.invalid_location));
				return;
			}
			locationLayout.setError(null);

			TextInputLayout experienceLayout = findViewById(R.id.TextInputLayout_editExperience);
			if (TextUtils.isEmpty(experience.trim())) {
				experienceLayout.setError(getString(R.string.invalid_experience));
				return;
			}
			experienceLayout.setError(null);

			TextInputLayout qualificationLayout = findViewById(R.id.TextInputLayout_editQualification);
			if (TextUtils.isEmpty(qualification.trim())) {
				qualificationLayout.setError(getString(R.string.invalid_education));
				return;
			}
			qualificationLayout.setError(null);

			TextInputLayout aboutLayout = findViewById(R.id.TextInputLayout_editAboutMe);
			if (TextUtils.isEmpty(about.trim())) {
				aboutLayout.setError(getString(R.string.invalid_occupation));
				return;
			}
			aboutLayout.setError(null);

			TextView fieldsView = findViewById(R.id.tvFields);
			// Tests the tick list rather than the summary text, so text filled from the server
			// counts only if its names matched the known fields.
			if (selectedIndices.isEmpty()) {
				fieldsView.setError(getString(R.string.invalid_occupation));
				return;
			}
			fieldsView.setError(null);

			TextInputLayout countryCodeLayout = findViewById(R.id.TextInputLayout_editPhoneCountryCode);
			if (TextUtils.isEmpty(countryCode.trim())) {
				countryCodeLayout.setError(getString(R.string.invalid_country_code));
				return;
			}
			countryCodeLayout.setError(null);

			TextInputLayout phoneLayout = findViewById(R.id.TextInputLayout_editPhoneNumber);
			if (TextUtils.isEmpty(phoneNumber.trim())) {
				phoneLayout.setError(getString(R.string.invalid_phone));
				return;
			}
			phoneLayout.setError(null);

			if (therapyIds != null)
				therapyIds.clear();

			// The server expects 1-based therapy ids
			for (int i = 0; i < selectedIndices.size(); i++)
				therapyIds.add(selectedIndices.get(i) + 1);

			requestJSON.put("action", "updateTherapist");
			requestJSON.put("username", username);
			requestJSON.put("location", location);
			requestJSON.put("name", name);
			requestJSON.put("experience", experience);
			requestJSON.put("qualification", qualification);
			requestJSON.put("about", about);
			requestJSON.put("phone_country_code", countryCode);
			requestJSON.put("phone_number", phoneNumber);
			// An empty rate is omitted; a non-empty one that is not a number throws
			// NumberFormatException, which is handled below without sending anything.
			if (!rate.isEmpty())
				requestJSON.put("billing_rate", Double.parseDouble(rate));
			// Reached only when parsing succeeded or the rate was empty, so any earlier rate error
			// is cleared.
			billingRateLayout.setError(null);
			// The banking values are sent only when non-empty, even when hideBankingFields has
			// hidden their inputs.
			if (!accountName.isEmpty())
				requestJSON.put("account_name", accountName);
			if (!accountNumber.isEmpty())
				requestJSON.put("account_number", accountNumber);
			// Always sent, including 0 when the spinner listener has not run.
			requestJSON.put("account_type", accountType);
			if (!routingNumber.isEmpty())
				requestJSON.put("routing_number", routingNumber);
			if (!swiftCode.isEmpty())
				requestJSON.put("swift_code", swiftCode);
			if (!bankName.isEmpty())
				requestJSON.put("bank_name", bankName);
			requestJSON.put("therapyIds", TextUtils.join(",", therapyIds));
		}
		catch (JSONException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			ErrorReporter.report(this, "onUpdateProfileTherapist", errors.toString(), requestQueue);
		}
		catch (NumberFormatException e) {
			// A rate such as "." is not a number
			billingRateLayout.setError(getString(R.string.invalid_billing_rate));
			return;
		}

		// Shown only once validation and request building have finished; each response handler
		// hides it again.
		showProgress();

		Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, requestUrl, requestJSON,
				response -> onUpdateProfileResponse(response),
				error -> onUpdateProfileError(error));
		// Timeout of 60000 ms with one retry and a backoff multiplier of 1.0, so the retry waits
		// 60000 + 60000 × 1.0 = 120000 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(
				60000,
				1,
				1.0F));
		requestQueue.add(request);
	}

	/**
	 * Uses the same URL as updateProfile; the "action" value getDetails tells the server to return
	 * the details instead of saving.
	 */
	private void loadProfile() {
		username = SessionManager.getInstance(this).getString("Th_Username");
		String requestUrl = getString(R.string.update_profile_url_therapist);

		JSONObject requestJSON = new JSONObject();

		try {
			requestJSON.put("action", "getDetails");
			requestJSON.put("therapist_username", username);
		}
		catch (JSONException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			ErrorReporter.report(this, "populateProfileTherapist", errors.toString(), requestQueue);
		}

		showProgress();

		Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, requestUrl, requestJSON,
				response -> onPopulateResponse(response),
				error -> onPopulateError(error));
		request.setRetryPolicy(new DefaultRetryPolicy(
				60000,
				1,
				1.0F));
		// The call returns at once; the form is filled later in onPopulateResponse.
		requestQueue.add(request);
	}

	public void showProgress()
	{
		if (progressHolder != null)
			progressHolder.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is set before the try block so that every findViewById below can find its
		// view.
		setContentView(R.layout.activity_update_profile_therapist);
		try {
			// Created first because loadProfile and every ErrorReporter call in this class pass it
			// along.
			requestQueue = Volley.newRequestQueue(this);

			// This index order must match the eight checks in onPopulateResponse and the ids that
			// updateProfile sends.
			fieldNames[0] = getString(R.string.law_of_attraction);
			fieldNames[1] = getString(R.string.weight_loss);
			fieldNames[2] = getString(R.string.stress_reduction);
			fieldNames[3] = getString(R.string.diabetes_management);
			fieldNames[4] = getString(R.string.hormone_balance);
			fieldNames[5] = getString(R.string.holistic_health);
			fieldNames[6] = getString(R.string.homeopathy);
			fieldNames[7] = getString(R.string.ayurveda);

			ActionBar actionBar = getSupportActionBar();
			actionBar.setHomeAsUpIndicator(R.drawable.back_arrow_full);
			actionBar.setDisplayHomeAsUpEnabled(true);

			username = SessionManager.getInstance(this).getString("Th_Username");
			String userType = SessionManager.getInstance(this).getString("Role_Therapist");
			// Read from the same session store that holds the username.
			userTier = AccountTier.fromString(userType);

			progressHolder = findViewById(R.id.progressBarHolder);
			progressHolder.setVisibility(View.GONE);

			billingRateView = findViewById(R.id.textViewBillingRate);
			accountHolderView = findViewById(R.id.textViewAccountHolder);
			accountNumberView = findViewById(R.id.textViewAccountNumber);
			accountTypeView = findViewById(R.id.textViewAccountType);
			routingNumberView = findViewById(R.id.textViewRoutingNumber);
			swiftCodeView = findViewById(R.id.textViewSwiftCode);
			bankNameView = findViewById(R.id.textViewBankName);

			billingRateLayout = findViewById(R.id.TextInputLayout_editBillingRate);
			accountHolderLayout = findViewById(R.id.TextInputLayout_editAccountHolder);
			accountNumberLayout = findViewById(R.id.TextInputLayout_editAccountNumber);
			routingNumberLayout = findViewById(R.id.TextInputLayout_editRoutingNumber);
			swiftCodeLayout = findViewById(R.id.TextInputLayout_editSwiftCode);
			bankNameLayout = findViewById(R.id.TextInputLayout_editBankName);

			billingRateEdit = findViewById(R.id.EditBillingRate);
			// Limits what can be typed as the rate; updateProfile still catches a value that does
			// not parse.
			billingRateEdit.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 2)});

			accountTypeSpinner = findViewById(R.id.spnAccountType);
			List<String> accountTypesList = new ArrayList<String>();
			accountTypesList.add("Checking Account");
			accountTypesList.add("Savings Account");
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					getApplicationContext(),
					android.R.layout.simple_spinner_item,
					accountTypesList);

			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			accountTypeSpinner.setAdapter(dataAdapter);
			// Chooses the type by comparing the label text, so the label here must match the one
			// added to accountTypesList; any other label gives 2.
			accountTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					String item = adapterView.getSelectedItem().toString();
					if (item.equalsIgnoreCase("Checking Account")) {
						accountType = 1;
					} else {
						accountType = 2;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});

			selectedFieldsView = findViewById(R.id.tvFields);
			// Sized from fieldNames so the dialog gets one flag per name; onPopulateResponse
			// replaces it with a new array of the same size.
			checkedFields = new boolean[fieldNames.length];
			selectedFieldsView.setOnClickListener(v -> showFieldsDialog(v));

			// Runs before the tier check below, but its response arrives later, so hiding the
			// banking fields does not wait for the load.
			loadProfile();

			if (!userTier.equals(AccountTier.PLATINUM))
				hideBankingFields();

			ImageButton updateButton = findViewById(R.id.updateSettingsButton);
			updateButton.setOnClickListener(v -> onSettingsClicked(v));

			bottomNav = findViewById(R.id.navigation);
			// The menu is cleared before inflating so items are not added twice. The profile item
			// is selected before the listener is attached, so that selection does not start any
			// navigation.
			Menu menu = bottomNav.getMenu();
			menu.clear();
			bottomNav.inflateMenu(R.menu.navigation_therapist);
			bottomNav.setSelectedItemId(R.id.navigation_profile);
			bottomNav.setOnItemSelectedListener(navigationListener);
		}
		catch (Exception e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			ErrorReporter.report(this, "onUpdateProfile", errors.toString(), requestQueue);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		bottomNav = findViewById(R.id.navigation);
		Menu menu = bottomNav.getMenu();
		menu.clear();
		bottomNav.inflateMenu(R.menu.navigation_therapist);
		bottomNav.setSelectedItemId(R.id.navigation_profile);
		bottomNav.setOnItemSelectedListener(navigationListener);
	}

	/**
	 * Hides the labels, the spinner and the input layouts, and with the layouts the inputs inside
	 * them; the inputs keep their values.
	 */
	public void hideBankingFields() {
		accountTypeSpinner.setVisibility(View.GONE);
		billingRateView.setVisibility(View.GONE);
		accountHolderView.setVisibility(View.GONE);
		accountNumberView.setVisibility(View.GONE);
		accountTypeView.setVisibility(View.GONE);
		routingNumberView.setVisibility(View.GONE);
		swiftCodeView.setVisibility(View.GONE);
		bankNameView.setVisibility(View.GONE);

		billingRateLayout.setVisibility(View.GONE);
		accountHolderLayout.setVisibility(View.GONE);
		accountNumberLayout.setVisibility(View.GONE);
		routingNumberLayout.setVisibility(View.GONE);
		swiftCodeLayout.setVisibility(View.GONE);
		bankNameLayout.setVisibility(View.GONE);
	}

	/**
	 * Returns true in every branch. The dashboard tab always opens its screen, while chat,
	 * transactions and appointments open only for PLATINUM and otherwise show a short toast. Any
	 * other item, including profile, leaves intent null and starts nothing.
	 */
	private final NavigationBarView.OnItemSelectedListener navigationListener = item -> {
		Intent intent = null;
		if (item.getItemId() == R.id.navigation_dashboard) {
			intent = new Intent(UpdateProfileTherapistActivity.this, DashboardActivityTherapist.class);
		}
		else if (item.getItemId() == R.id.navigation_chat) {
			if (userTier == AccountTier.PLATINUM) {
				intent = new Intent(UpdateProfileTherapistActivity.this, ChatTherapistActivity.class);
			}
			else {
				Toast.makeText(this, getString(R.string.profile_under_review), Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		else if (item.getItemId() == R.id.navigation_transactions) {
			if (userTier == AccountTier.PLATINUM) {
				intent = new Intent(UpdateProfileTherapistActivity.this, TransactionsActivity.class);
			}
			else {
				Toast.makeText(this, getString(R.string.profile_under_review), Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		else if (item.getItemId() == R.id.navigation_appointments) {
			if (userTier == AccountTier.PLATINUM) {
				intent = new Intent(UpdateProfileTherapistActivity.this, SetupAvailabilityActivity.class);
			}
			else {
				Toast.makeText(this, getString(R.string.profile_under_review), Toast.LENGTH_SHORT).show();
				return true;
			}
		}

		if (intent != null)
			startActivity(intent);

		return true;
	};

	/**
	 * Called from every response and error path, including after loads and updates that fail.
	 */
	public void hideProgress()
	{
		if (progressHolder != null)
			progressHolder.setVisibility(View.GONE);
	}
}
