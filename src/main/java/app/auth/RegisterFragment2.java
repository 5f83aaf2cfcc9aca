/*
 * Checks a registration form, posts it as JSON through a Volley queue, and routes the user by the
 * role the server returns. Tapping the register button, or releasing Enter or D-pad center in the
 * password field, calls submitRegistration. That method checks email, username and password in
 * that order, shows the progress overlay and queues the POST. The response callback parses
 * result.success and result.role, then calls onLoginSuccess or shows the server error, hiding the
 * overlay in both cases. Error views live in static fields so clearErrors works without an
 * instance, and requests tagged with the fragment are cancelled in onStop.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.briletro.eupathylib.ui.activity.DashboardActivity;
import com.google.android.material.textfield.TextInputLayout;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

import app.billing.SubscriptionManager;
import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryStringIds;
import util.ErrorReporter;
import util.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment2 extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    protected Context context;

    /**
     * Compiled in onCreateView, so submitRegistration needs the view to have been created first.
     */
    private Pattern emailPattern;

    /**
     * Created only once per instance and kept when the view is recreated. It is also passed to
     * ErrorReporter, so reports go out on the same queue.
     */
    private RequestQueue requestQueue;

    /**
     * Static so clearErrors can hide it without an instance. It is assigned only from the activity
     * in onFocusChange or in the parameter-building catch, so it holds the most recently looked-up
     * view.
     */
    @SuppressLint("StaticFieldLeak")

    private static TextView serverErrorView;

    /**
     * Like the other two layouts, it is looked up in submitRegistration just before its own check,
     * so it stays null until validation first reaches the password.
     */
    @SuppressLint("StaticFieldLeak")

    private static TextInputLayout passwordLayout;

    @SuppressLint("StaticFieldLeak")

    private static TextInputLayout emailLayout;

    @SuppressLint("StaticFieldLeak")

    private static TextInputLayout usernameLayout;

    /**
     * Hidden when the view is created; show and hide check it for null in case they run before
     * that.
     */
    protected FrameLayout progressLayout;

    /**
     * Enter key-down is consumed without submitting; key-up of Enter or D-pad center then submits.
     * So one Enter press gives a down event (consumed) and an up event (one submit). Other keys
     * return false and reach the field as usual.
     */
    private boolean handleKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_ENTER) {
            return true;
        } else if (event.getAction() == KeyEvent.ACTION_UP
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            submitRegistration();
            return true;
        }
        return false;
    }

    /**
     * Runs as Volley's success callback with the username captured at submit time. The role starts
     * as the resource default and changes only if result carries a role. Any throwable is reported
     * with its stack trace, and finally hides the overlay either way.
     */
    private void onRegisterResponse(String username, JSONObject response) {
        try {
            String role = getString(SecondaryStringIds.default_role);
            boolean success = false;
            JSONObject resultObject = null;
            try {
                resultObject = (JSONObject) response.get("result");
                // getString coerces non-string values, and parseBoolean is true only for "true" in
                // any letter case. So "TRUE" or a JSON true succeeds, while "yes" or 1 does not.
                success = Boolean.parseBoolean(resultObject.getString("success"));

                role = resultObject.optString("role", role);
            } catch (JSONException ex) {
                serverErrorView.setVisibility(View.VISIBLE);
            }

            if (success) {
                onLoginSuccess(username, role);
            } else {
                serverErrorView.setVisibility(View.VISIBLE);
            }
        } catch (Throwable ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(getActivity(), "register", sw.toString(), requestQueue);
        } finally {
            hideProgress();
        }
    }

    /**
     * Network or HTTP failures only toast and hide the overlay; no field error changes.
     */
    private void onRegisterError(Activity activity, VolleyError ex) {
        Toast.makeText(activity, getString(SecondaryStringIds.register_network_error),
                Toast.LENGTH_LONG).show();

        hideProgress();
    }

    /**
     * Reads the inputs through the activity's view tree, not the fragment view, so the form must
     * be attached. Validation returns at the first failing field, so later fields keep their old
     * error until the earlier ones pass.
     */
    private void submitRegistration() {
        try {
            Activity activity = getActivity();

            TextView usernameInput = activity.findViewById(SecondaryViewIds.register_username);
            TextView emailInput = activity.findViewById(SecondaryViewIds.register_email);
            TextView passwordInput = activity.findViewById(SecondaryViewIds.register_password);

            String email = emailInput.getText().toString();
            final String username = usernameInput.getText().toString();
            String password = passwordInput.getText().toString();

            String appVersion = getAppVersion(activity);

            emailLayout = activity.findViewById(SecondaryViewIds.register_email_layout);

            if (TextUtils.isEmpty(email.trim())) {
                emailLayout.setError(getString(SecondaryStringIds.error_email_required));
                return;
            } else if (!emailPattern.matcher(email).matches()) {
                emailLayout.setError(getString(SecondaryStringIds.error_email_invalid));
                return;
            } else {
                // clear the error
                emailLayout.setError(null);
            }

            usernameLayout = activity.findViewById(SecondaryViewIds.register_username_layout);

            if (TextUtils.isEmpty(username.trim())) {
                usernameLayout.setError(getString(SecondaryStringIds.error_username_required));
                return;
            } else {
                // clear the error
                usernameLayout.setError(null);
            }

            passwordLayout = activity.findViewById(SecondaryViewIds.register_password_layout);

            // The trimmed length must be at least 7: "  abc123  " trims to 6 and fails, and
            // "abcdefg" passes. The untrimmed password is what gets sent.
            if (TextUtils.isEmpty(password.trim()) || (password.trim().length() < 7)) {
                passwordLayout.setError(getString(SecondaryStringIds.error_password_invalid));
                return;
            } else {
                // clear the error
                passwordLayout.setError(null);
            }

            String url = getString(SecondaryStringIds.register_url);

            JSONObject parameters = new JSONObject();

            // After a failed put, execution continues past this block, so the overlay is shown and
            // the request goes out with the fields set so far.
            try {
                parameters.put("email", email);
                parameters.put("username", username);
                parameters.put("password", password);
                parameters.put("device_type", "android");
                parameters.put("app_version", appVersion);
            } catch (JSONException ex) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                ErrorReporter.report(getActivity(), "register", sw.toString(), requestQueue);

                serverErrorView = getActivity().findViewById(SecondaryViewIds.register_error);
                serverErrorView.setVisibility(TextView.VISIBLE);
            }

            showProgress();

            // Volley delivers both callbacks on the main thread, and the lambdas capture username
            // and activity from this call.
            Request<JSONObject> requestRegister = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    parameters,
                    (response) -> onRegisterResponse(username, response),
                    (error) -> onRegisterError(activity, error));
            // With zero retries and a backoff multiplier of 1, Volley sends the POST once and
            // passes the first failure to onRegisterError.
            requestRegister.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
            // The tag lets onStop cancel this request; Volley runs no callback for a cancelled
            // request.
            requestRegister.setTag(this);
            requestQueue.add(requestRegister);
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            ErrorReporter.report(getActivity(), "register", sw.toString(), requestQueue);
        }
    }

    /**
     * Each field is null until first assigned, which is why each one is checked; with none
     * assigned, the call does nothing.
     */
    public static void clearErrors() {
        if (serverErrorView != null) {
            serverErrorView.setVisibility(View.GONE);
        }

        if (emailLayout != null) {
            emailLayout.setError(null);
        }

        if (usernameLayout != null) {
            usernameLayout.setError(null);
        }

        if (passwordLayout != null) {
            passwordLayout.setError(null);
        }
    }

    @Override
    public void onStop() {
        // Cancels every queued or in-flight request tagged with this fragment before the fragment
        // stops.
        requestQueue.cancelAll(this);
        super.onStop();
    }

    /**
     * Reads versionName from this app's own package info with no flags; submitRegistration sends
     * it as app_version.
     */
    protected String getAppVersion(Activity activity) {
        String version = "";
        PackageManager manager = activity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the version stays empty
        }
        return version;

    }

    public void hideProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    public void showProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the username under "Username" in the session. A role equal to "gold" in any case,
     * such as "Gold" or "GOLD", opens DashboardActivity with username and role extras. Any other
     * role, including the resource default, starts the subscription flow for that user.
     */
    protected void onLoginSuccess(String username, String role) {
        SessionManager.getInstance(getActivity())
                .putString("Username", username);

        if ("gold".equalsIgnoreCase(role)) {
            Intent intent = new Intent(getActivity(), DashboardActivity.class);
            intent.putExtra("username", username);
            intent.putExtra("role", role);
            getContext().startActivity(intent);
        } else {
            SubscriptionManager subscriptionPlans = new SubscriptionManager(getActivity(), username);
            subscriptionPlans.startSubscriptionFlow();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Set on the register button in onCreateView; the clicked view is not used.
     */
    @Override
    public void onClick(View view) {
        submitRegistration();
    }

    /**
     * Shared by all three inputs, and only gaining focus does anything. It finds the server error
     * view again and hides it, then clears every field error already assigned, so entering any
     * field wipes all messages.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // hide the server error if any present
            serverErrorView = getActivity().findViewById(SecondaryViewIds.register_error);
            serverErrorView.setVisibility(View.GONE);

            // clear any input errors
            if (emailLayout != null) {
                emailLayout.setError(null);
            }

            if (usernameLayout != null) {
                usernameLayout.setError(null);
            }

            if (passwordLayout != null) {
                passwordLayout.setError(null);
            }
        }
    }

    /**
     * The pattern is recompiled each time the view is created, but the queue is made only on the
     * first call, using the inflater's context.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        emailPattern = Pattern
                .compile("^.+[@]{1}.+[\\.]{1}[^\\.]+$");

        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(inflater.getContext());

        View view = inflater.inflate(LayoutIds.fragment_register, container,
                false);

        progressLayout = view.findViewById(SecondaryViewIds.register_progress);
        progressLayout.setVisibility(View.GONE);

        EditText emailInput = view.findViewById(SecondaryViewIds.register_email);

        emailInput.setOnFocusChangeListener(this);

        EditText usernameInput = view.findViewById(SecondaryViewIds.register_username);

        usernameInput.setOnFocusChangeListener(this);

        EditText passwordInput = view.findViewById(SecondaryViewIds.register_password);

        passwordInput.setOnFocusChangeListener(this);

        TextView clinicianSignIn = view.findViewById(SecondaryViewIds.counselor_link);
        // The URL resource goes into the href through %1$s. Html.fromHtml turns the anchor into a
        // link span, and LinkMovementMethod makes it clickable.
        String linkText = String.format("Please download <a href=\"%1$s\">Mindwell for Counselors</a>", getString(SecondaryStringIds.counselor_app_url));
        clinicianSignIn.setText(Html.fromHtml(linkText));
        clinicianSignIn.setMovementMethod(LinkMovementMethod.getInstance());

        // Only the password field submits on Enter; the email and username fields get no key
        // listener.
        passwordInput
                .setOnKeyListener((view1, keyCode, event) -> handleKey(view1, keyCode, event));

        ImageButton registerButton = view.findViewById(SecondaryViewIds.register_button);
        // Made non-focusable so it never takes focus from the inputs.
        registerButton.setFocusable(false);
        registerButton.setOnClickListener(this);

        return view;
    }
}
