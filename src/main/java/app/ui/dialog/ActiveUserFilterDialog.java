/*
 * Dialog for picking a gender, a marital status, free-text allergies and illnesses, and any mix of
 * five age ranges, which it returns as a FilterCriteria. State is shared through the static list
 * ActiveUsersListActivity.filterCriteria. onCreate fills the views from the list's first entry if
 * there is one. applyFilter adds a new entry, passes the whole list to filterCallback and then
 * empties it, and clearFilter empties it after calling resetCallback. Exceptions in onCreate and
 * applyFilter are turned into stack-trace text and sent through ErrorReporter with the request
 * queue.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import model.FilterCriteria;

import callback.FilterCallback;
import callback.ResetCallback;

import com.briletro.amber.R;
import com.briletro.amber.ui.activity.ActiveUsersListActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import util.ErrorReporter;

import com.android.volley.RequestQueue;

public class ActiveUserFilterDialog extends Dialog {
    private RadioButton genderButton;
    private RadioButton maritalButton;
    private RadioButton radio20;
    private RadioButton radio40;
    private RadioButton radio60;
    private RadioButton radio80;
    private RadioButton radio100;
    private RadioGroup genderGroup;
    private RadioGroup maritalGroup;
    private EditText allergiesInput;
    private EditText illnessesInput;
    /**
     * Track the checked state of the five age buttons. The toggle handlers flip these flags rather
     * than reading the button, because tapping a RadioButton that is already checked does not
     * uncheck it.
     */
    private boolean age20Selected = false;
    private boolean age40Selected = false;
    private boolean age60Selected = false;
    private boolean age80Selected = false;
    private boolean age100Selected = false;
    /**
     * married has meaning only when maritalSelected is true; if no marital button is checked at OK
     * time, it keeps its earlier value.
     */
    private boolean married = false;
    private boolean maritalSelected = false;
    private String allergies;
    private String illnesses;
    /**
     * Set to the empty string when no gender button is checked at OK time.
     */
    private String selectedGender;
    private final FilterCallback filterCallback;
    private final ResetCallback resetCallback;
    private final Activity activity;
    private final RequestQueue requestQueue;
    /**
     * Created in onCreate; applyFilter appends five slots in button order radio20 through
     * radio100, each holding the trimmed button text or null.
     */
    private List<String> ageRanges;

    public ActiveUserFilterDialog(Activity activity, FilterCallback filterCallback, ResetCallback resetCallback, RequestQueue requestQueue) {
        super(activity);
        this.filterCallback = filterCallback;
        this.resetCallback = resetCallback;
        this.activity = activity;
        this.requestQueue = requestQueue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_active_user_filter);
        try {
            ageRanges = new ArrayList<>();
            // Replaces the default dialog background with a transparent one, and ALWAYS_HIDDEN
            // keeps the keyboard closed when the dialog opens.
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Views must be bound before the restore block below uses them.
            bindViews();
            // Back presses and outside taps do not close the dialog; it closes only through the
            // dismiss calls in applyFilter and clearFilter.
            setCancelable(false);
            if (ActiveUsersListActivity.filterCriteria.size() > 0) {
                allergiesInput.setText(ActiveUsersListActivity.filterCriteria.get(0).getAllergies());
                illnessesInput.setText(ActiveUsersListActivity.filterCriteria.get(0).getIllnesses());
                // Any gender other than Male, in any letter case, checks Female. This includes the
                // empty string saved when no gender was picked.
                if (ActiveUsersListActivity.filterCriteria.get(0).getGender().equalsIgnoreCase("Male"))
                    genderGroup.check(R.id.radioMale);
                else genderGroup.check(R.id.radioFemale);

                // An entry whose isMarried is false restores as Unmarried, whether or not a
                // marital status was actually picked.
                if (ActiveUsersListActivity.filterCriteria.get(0).isMarried())
                    maritalGroup.check(R.id.radioMarried);
                else maritalGroup.check(R.id.radioUnmarried);

                if (ActiveUsersListActivity.filterCriteria.get(0).getAgeRanges() != null) {
                    // Stored ranges are the trimmed button labels. Null slots, which stand for
                    // unchecked buttons, are skipped, and the rest are matched against the range
                    // string resources, ignoring case.
                    for (int i = 0; i < ActiveUsersListActivity.filterCriteria.get(0).getAgeRanges().size(); i++) {
                        if (ActiveUsersListActivity.filterCriteria.get(0).getAgeRanges().get(i) != null) {
                            // The assignment inside setChecked sets the flag and the button
                            // together, so the toggle handlers start from the restored state.
                            if (ActiveUsersListActivity.filterCriteria.get(0).getAgeRanges().get(i).equalsIgnoreCase(getContext().getString(R.string._0_20)))
                                radio20.setChecked(age20Selected = true);

                            if (ActiveUsersListActivity.filterCriteria.get(0).getAgeRanges().get(i).equalsIgnoreCase(getContext().getString(R.string._20_40)))
                                radio40.setChecked(age40Selected = true);

                            if (ActiveUsersListActivity.filterCriteria.get(0).getAgeRanges().get(i).equalsIgnoreCase(getContext().getString(R.string._40_60)))
                                radio60.setChecked(age60Selected = true);

                            if (ActiveUsersListActivity.filterCriteria.get(0).getAgeRanges().get(i).equalsIgnoreCase(getContext().getString(R.string._60_80)))
                                radio80.setChecked(age80Selected = true);

                            if (ActiveUsersListActivity.filterCriteria.get(0).getAgeRanges().get(i).equalsIgnoreCase(getContext().getString(R.string._80_100)))
                                radio100.setChecked(age100Selected = true);
                        }
                    }
                }
           }
        } catch (Exception e) {
            // The stack trace is captured as text and sent with the method name to ErrorReporter,
            // so a failure leaves the dialog open instead of crashing it.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsStrings = sw.toString();
            ErrorReporter.report(activity, "onCreate", exceptionAsStrings, requestQueue);
        }
    }

    private void bindViews() {
        radio20 = findViewById(R.id.radio20);
        radio40 = findViewById(R.id.radio40);
        radio60 = findViewById(R.id.radio60);
        radio80 = findViewById(R.id.radio80);
        radio100 = findViewById(R.id.radio100);
        genderGroup = findViewById(R.id.radioGender);
        maritalGroup = findViewById(R.id.radioMaritalStatus);
        allergiesInput = findViewById(R.id.EditAllergies);
        illnessesInput = findViewById(R.id.EditIllnesses);

        TextView txtOk = findViewById(R.id.txtOK);
        TextView txtClearAll = findViewById(R.id.txtClearAll);

        // Each age button gets its own handler, which keeps the matching flag, so several ranges
        // can be on at once.
        radio20.setOnClickListener(this::toggleAge20);
        radio40.setOnClickListener(this::toggleAge40);
        radio60.setOnClickListener(this::toggleAge60);
        radio80.setOnClickListener(this::toggleAge80);
        radio100.setOnClickListener(this::toggleAge100);

        // OK builds and applies the criteria; Clear All resets the views and the shared list.
        txtOk.setOnClickListener(this::applyFilter);
        txtClearAll.setOnClickListener(this::clearFilter);
    }

    /**
     * onCreate sets the flag with a restored button, so the first tap on it unchecks it.
     */
    private void toggleAge20(View view) {
        // Flips the flag and forces the button to match it. An unchecked button becomes checked on
        // one tap, and a second tap unchecks it.
        age20Selected = !age20Selected;
        radio20.setChecked(age20Selected);
    }

    private void toggleAge40(View view) {
        age40Selected = !age40Selected;
        radio40.setChecked(age40Selected);
    }

    private void toggleAge60(View view) {
        age60Selected = !age60Selected;
        radio60.setChecked(age60Selected);
    }

    private void toggleAge80(View view) {
        age80Selected = !age80Selected;
        radio80.setChecked(age80Selected);
    }

    private void toggleAge100(View view) {
        age100Selected = !age100Selected;
        radio100.setChecked(age100Selected);
    }

    private void applyFilter(View view) {
        try {
            // -1 is RadioGroup's value for no checked button. Otherwise the checked button's
            // trimmed label, for example "Male", becomes the gender.
            if (genderGroup.getCheckedRadioButtonId() != -1) {
                genderButton = findViewById(genderGroup.getCheckedRadioButtonId());
                selectedGender = genderButton.getText().toString().trim();
            } else selectedGender = "";

            if (maritalGroup.getCheckedRadioButtonId() != -1) {
                maritalButton = findViewById(maritalGroup.getCheckedRadioButtonId());
                maritalSelected = true;
                // Only a label equal to Married, ignoring case and surrounding spaces, sets
                // married to true; any other checked label counts as unmarried.
                married = maritalButton.getText().toString().trim().equalsIgnoreCase("Married");
            } else maritalSelected = false;

            // Each of the five checks adds exactly one element, so positions stay fixed. With only
            // the 40 and 80 buttons on, the list becomes [null, text of radio40, null, text of
            // radio80, null].
            if (radio20.isChecked())
                ageRanges.add(radio20.getText().toString().trim());
            else ageRanges.add(null);

            if (radio40.isChecked())
                ageRanges.add(radio40.getText().toString().trim());
            else ageRanges.add(null);

            if (radio60.isChecked())
                ageRanges.add(radio60.getText().toString().trim());
            else ageRanges.add(null);

            if (radio80.isChecked())
                ageRanges.add(radio80.getText().toString().trim());
            else ageRanges.add(null);

            if (radio100.isChecked())
                ageRanges.add(radio100.getText().toString().trim());
            else ageRanges.add(null);

            allergies = allergiesInput.getText().toString().trim();
            illnesses = illnessesInput.getText().toString().trim();

            // The list is cleared right after the callback returns, so a callback that keeps the
            // list object itself will see it emptied. The FilterCriteria object it holds is not
            // affected.
            ActiveUsersListActivity.filterCriteria.add(new FilterCriteria(selectedGender, married, allergies, illnesses, ageRanges, maritalSelected));
            filterCallback.applyFilter(ActiveUsersListActivity.filterCriteria);
            ActiveUsersListActivity.filterCriteria.clear();
            // This is reached only if nothing above threw; on an exception the error is reported
            // and the dialog stays open.
            dismiss(); // Close the dialog
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsStrings = sw.toString();
            ErrorReporter.report(activity, "onClick", exceptionAsStrings, requestQueue);
        }
    }

    /**
     * Unchecks every input and empties both text fields, then notifies resetCallback and empties
     * the shared list before closing.
     */
    private void clearFilter(View view) {
        radio20.setChecked(false);
        radio40.setChecked(false);
        radio60.setChecked(false);
        radio80.setChecked(false);
        radio100.setChecked(false);
        genderGroup.clearCheck();
        maritalGroup.clearCheck();
        allergiesInput.setText("");
        illnessesInput.setText("");
        // resetCallback runs before the shared list is cleared, so any entry is still there while
        // the callback runs.
        resetCallback.clearFilters();
        ActiveUsersListActivity.filterCriteria.clear();
        dismiss();
    }
}
