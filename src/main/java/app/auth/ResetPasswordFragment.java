/*
 * Runs the password-reset page. onClick checks the verification code and the two new-password
 * fields, posts all three as JSON through a Volley queue, and handleResetResponse moves the
 * activity's authPager back two pages when the reply reports success. A rejected or unreadable
 * reply shows errorMessage, a network error shows resetError, and focus on any field hides
 * resetError and clears the errors stored in the three TextInputLayout fields. The queue and the
 * listeners come from onCreateView, and setMenuVisibility rebuilds the view each time the page
 * becomes visible.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryStringIds;

import com.google.android.material.textfield.TextInputLayout;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

import util.ErrorReporter;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

public class ResetPasswordFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * The progress bar to be displayed while loading
     */
    private FrameLayout progressLayout;

    /**
     * Verification code textbox
     */
    private TextInputLayout codeLayout;

    /**
     * New password layout
     */
    private TextInputLayout newPasswordLayout;

    /**
     * Confirm password textbox
     */
    private TextInputLayout confirmPasswordLayout;

    /**
     * Queue to handle all response requests
     */
    private RequestQueue requestQueue;

    /**
     * The activity context
     */
    private Context context;


    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            final FragmentManager fragmentManager = getFragmentManager();
            // Detaching and reattaching reruns onCreateView each time the page becomes visible;
            // commitAllowingStateLoss lets this go through after the activity has saved its state.
            fragmentManager.beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
            if(codeLayout != null)
                codeLayout.setError(null);
            if(newPasswordLayout != null)
                newPasswordLayout.setError(null);
            if(confirmPasswordLayout!= null)
                confirmPasswordLayout.setError(null);
        }
    }

    /**
     * requestQueue comes from onCreateView, so this relies on the view having been created;
     * requests cancelled here reach neither handler.
     */
    @Override
    public void onStop() {
        // Cancel all pending service calls
        requestQueue.cancelAll(this);
        super.onStop();
    }

    /**
     * Hides progress bar
     */
    public void hideProgress(){
        if(progressLayout != null)
            progressLayout.setVisibility(View.GONE);
    }

    /**
     * Shows progress bar
     */
    public void showProgress(){
        if(progressLayout != null)
            progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Success needs result.success to read "true", ignoring case; a missing key or result object
     * throws JSONException, which is caught and leaves success false.
     */
    private void handleResetResponse(JSONObject response) {
        boolean success = false;
        try {
            success = Boolean.parseBoolean(((JSONObject)response.get("result")).getString("success"));
        } catch (JSONException e) {
            final TextView error = ((Activity) context)
                    .findViewById(SecondaryViewIds.errorMessage);
            error.setVisibility(View.VISIBLE);
        }
        if (success) {
            final ViewPager viewPager = getActivity().findViewById(SecondaryViewIds.authPager);
            // On success the pager moves back two pages, for example from 3 to 1; ViewPager clamps
            // a negative index to 0, so from page 1 it goes to page 0.
            viewPager.setCurrentItem(viewPager.getCurrentItem() -2);
        } else {
            // This branch looks errorMessage up in the fragment's own view, so the view must still
            // exist when the reply arrives; the exception branch above looks it up in the
            // activity.
            final TextView error = getView()
                    .findViewById(SecondaryViewIds.errorMessage);
            error.setVisibility(View.VISIBLE);
        }
        hideProgress();
    }

    /**
     * Handles service error
     * @param error error from service
     */
    private void handleError(VolleyError error) {
        // Network errors and server error statuses show the resetError view, a different view from
        // the errorMessage used by a rejected reply.
        hideProgress();
        final TextView resetError = ((Activity) context)
                .findViewById(SecondaryViewIds.resetError);
        resetError.setVisibility(View.VISIBLE);
    }


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(final View v) {
        try {
            final Activity activity = getActivity();
            final TextView editTextCode = activity.findViewById(SecondaryViewIds.resetCode);
            final TextView editTextConfirmPassword = activity.findViewById(SecondaryViewIds.resetConfirmPassword);
            final TextView editTextNewPassword = activity.findViewById(SecondaryViewIds.resetNewPassword);
            final String code = editTextCode.getText().toString();
            final String confirmPassword = editTextConfirmPassword.getText().toString();
            final String newPassword = editTextNewPassword.getText().toString();
            codeLayout = activity.findViewById(SecondaryViewIds.resetCodeLayout);
            // Checks stop at the first failure, in the order code, new password, confirm password,
            // then match; showProgress runs only after all of them pass.
            if(TextUtils.isEmpty(code.trim())) {
                codeLayout.setError(getString( SecondaryStringIds.codeRequired));
                return;
            } else
                codeLayout.setError(null);
            newPasswordLayout = activity.findViewById( SecondaryViewIds.resetNewPasswordLayout);
            // Both password fields need 7 or more characters, counted on the untrimmed text, and
            // must not be blank after trimming.
            if(TextUtils.isEmpty(newPassword.trim()) || newPassword.length()<7) {
                newPasswordLayout.setError(getString( SecondaryStringIds.passwordTooShort));
                return;
            } else
                newPasswordLayout.setError(null);
            confirmPasswordLayout = activity.findViewById(SecondaryViewIds.resetConfirmPasswordLayout);
            if(TextUtils.isEmpty(confirmPassword.trim()) || confirmPassword.length()<7) {
                confirmPasswordLayout.setError(getString( SecondaryStringIds.passwordTooShort));
                return;
            } else
                confirmPasswordLayout.setError(null);
            // The comparison is on the exact text, so "secret12" and "secret12 " differ. It runs
            // only after both lengths have passed.
            if(!confirmPassword.equals(newPassword)) {
                confirmPasswordLayout.setError(getString( SecondaryStringIds.passwordMismatch));
                return;
            }

            showProgress();
            final String url = getString( SecondaryStringIds.resetPasswordUrl);
            final Request<JSONObject> resetPasswordRequest;
            final JSONObject userVerificationData = new JSONObject();
            try {
                // The body sends the code, newPassword and confirmPassword keys with the raw text
                // as typed.
                userVerificationData.put("code", code);
                userVerificationData.put("newPassword", newPassword);
                userVerificationData.put("confirmPassword", confirmPassword);
            } catch (JSONException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                ErrorReporter.report(getActivity(), "onClick", sw.toString(),requestQueue );
                ((TextView)activity.findViewById(SecondaryViewIds.errorMessage)).setVisibility(View.VISIBLE);
            }
            resetPasswordRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    userVerificationData,
                    response -> handleResetResponse(response),
                    error -> handleError(error));
            // 60000 ms for the first attempt, then one retry whose timeout Volley grows by the 1.0
            // multiplier to 120000 ms.
            resetPasswordRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
            // The tag lets onStop's cancelAll(this) match this request.
            resetPasswordRequest.setTag(this);
            requestQueue.add(resetPasswordRequest);
        }catch (Exception err){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            err.printStackTrace(pw);
            ErrorReporter.report(getActivity(), "onClick", sw.toString(),requestQueue );
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus on any of the three inputs hides resetError and clears every stored field error;
        // the layouts stay null until the first click, hence the checks.
        if(hasFocus){
            final TextView error = getActivity().findViewById(SecondaryViewIds.resetError);
            error.setVisibility(View.GONE);
            if(codeLayout != null)
                codeLayout.setError(null);
            if(newPasswordLayout != null)
                newPasswordLayout.setError(null);
            if(confirmPasswordLayout != null)
                confirmPasswordLayout.setError(null);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The queue survives the view rebuilds caused by setMenuVisibility, so only the first
        // onCreateView creates it.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(inflater.getContext());
        final View rootView = inflater.inflate(LayoutIds.fragmentResetPassword, container, false);
        progressLayout = rootView.findViewById(SecondaryViewIds.progressLayout);
        progressLayout.setVisibility(View.GONE);
        final EditText code = rootView.findViewById(SecondaryViewIds.resetCode);
        code.setOnFocusChangeListener(this);
        final EditText newPassword = rootView.findViewById(SecondaryViewIds.resetNewPassword);
        newPassword.setOnFocusChangeListener(this);
        final EditText confirmPassword = rootView.findViewById(SecondaryViewIds.resetConfirmPassword);
        confirmPassword.setOnFocusChangeListener(this);
        final ImageButton submitButton = rootView.findViewById(SecondaryViewIds.submitButton);
        submitButton.setOnClickListener(this);
        return rootView;
    }
}
