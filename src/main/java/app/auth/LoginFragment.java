/*
 * Runs the login screen. onCreateView builds the Volley queue and wires the inputs, onClick
 * validates the username and password and posts them as JSON, and the reply goes to
 * handleLoginResponse or, on a request failure, to handleError. A successful reply stores photo,
 * role and username in the SessionManager and saves the credentials when the remember-me box is
 * checked; navigateToDashboard then picks the next screen. Requests are tagged with the fragment
 * so onStop can cancel those still pending, and the two TextInputLayout fields are kept so focus
 * and visibility changes can clear their errors.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryStringIds;

import com.briletro.eupathylib.ui.activity.DashboardActivity;
import com.briletro.eupathylib.ui.activity.MainActivity;
import com.google.android.material.textfield.TextInputLayout;

import java.io.PrintWriter;
import java.io.StringWriter;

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

public class LoginFragment extends Fragment implements View.OnClickListener,View.OnFocusChangeListener {

    /**
     * The progress bar to be displayed while loading
     */
    private FrameLayout progressLayout;

    /**
     * Username textbox
     */
    private TextInputLayout emailLayout;

    /**
     * Password textbox
     */
    private TextInputLayout passwordLayout;

    /**
     * Queue to handle all response requests
     */
    private RequestQueue requestQueue;

    /**
     * The activity context
     */
    protected Context context;

    /**
     * Handles the login response
     * @param email user name
     * @param password password
     * @param response response from service
     */
    private void handleLoginResponse(String email, String password, JSONObject response) {
        // The default role only survives when reading fails. If result.success reads true but the
        // role key is missing, the JSONException leaves success true, so the default role and an
        // empty photo go forward to the dashboard.
        String role = getString(SecondaryStringIds.defaultRole);
        String photo;
        boolean success = false;
        try {
            JSONObject result = (JSONObject)response.get("result");
            // Boolean.parseBoolean returns true only for the text "true", ignoring case, so a
            // value such as "yes" or "1" counts as a failed login.
            success = Boolean.parseBoolean(result.getString("success"));
            role = result.getString("role");
            photo = result.getString("photo");
        } catch (JSONException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            ErrorReporter.report(getActivity(), "onClick", sw.toString(),requestQueue );
            // The loginError view is looked up in the hosting activity rather than in this
            // fragment's view, so the activity's layout must contain it.
            final TextView error = ((Activity) context).findViewById(SecondaryViewIds.loginError);
            error.setVisibility(View.VISIBLE);
            photo = "";
        }
        if (success) {
            // Used to save the users password or ID to device storage.
            Activity activity = getActivity();
            // Saving into the credentialsPrefs file happens only when the box is checked; an
            // unchecked box leaves any values saved earlier under username and password in place.
            if(((CheckBox)activity.findViewById(SecondaryViewIds.rememberMe)).isChecked()) {
                activity.getSharedPreferences(getString(SecondaryStringIds.credentialsPrefs), Context.MODE_PRIVATE).edit()
                        .putString("username", email)
                        .putString("password", password)
                        .apply();
            }
            // Photo, Role and Username are written before navigateToDashboard runs, so they are
            // stored whichever of its three branches is taken.
            SessionManager.getInstance(getActivity()).putString("Photo", photo);
            SessionManager.getInstance(getActivity()).putString("Role", role);
            SessionManager.getInstance(getActivity()).putString("Username", email);
            navigateToDashboard(email, role, password);
        } else {
            final TextView error = ((Activity) context)
                    .findViewById(SecondaryViewIds.loginError);
            error.setVisibility(View.VISIBLE);
        }
        // Reached on both branches, so on success the overlay is hidden only after navigation has
        // been started.
        hideProgress();
    }

    /**
     * Handle service error
     * @param error error from service
     */
    private void handleError(VolleyError error) {
        // Every Volley error, including a timeout after the retry, gives the same serviceError
        // toast; the error object itself is not read.
        hideProgress();
        Toast.makeText(getActivity(),
              getString( SecondaryStringIds.serviceError),
                Toast.LENGTH_LONG).show();
        hideProgress();
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            final FragmentManager fragmentManager = getFragmentManager();
            // Detaching and reattaching destroys and rebuilds the view each time this page becomes
            // visible, so onCreateView runs again and rebinds the listeners and the progress
            // overlay; commitAllowingStateLoss lets the transaction go through even after the
            // activity has saved its state.
            fragmentManager.beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
            if(emailLayout != null)
                emailLayout.setError(null);
            if(passwordLayout != null)
                passwordLayout.setError(null);
        }
    }

    /**
     * requestQueue is created in onCreateView, so this relies on the view having been created
     * first. A request cancelled here never calls handleLoginResponse or handleError.
     */
    @Override
    public void onStop() {
        // Cancel all pending service calls
        requestQueue.cancelAll(this);
        super.onStop();
    }

    /**
     * Hide progress bar
     */
    public void hideProgress(){
        if(progressLayout != null)
            progressLayout.setVisibility(View.GONE);
    }

    /**
     * Show progress bar
     */
    public void showProgress(){
        if(progressLayout != null){
            // Raising the overlay above its sibling views before showing it makes it cover the
            // form.
            progressLayout.bringToFront();
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Navigates user to Dashboard, unless the role is platinum
     * @param username user name
     * @param role role of the user
     * @param password password
     */
    protected void navigateToDashboard(String username, String role, String password) {
        // Three outcomes. A MainActivity host gets username and role through openDashboard.
        // Otherwise, a role equal to platinum, ignoring case, shows a toast and the user stays on
        // this screen. Any other role starts DashboardActivity with username and role extras.
        if(getActivity() instanceof MainActivity){
            // The hosting app decides which dashboard opens and which role it refuses
            ((MainActivity) getActivity()).openDashboard(username, role);
        }else if(role.equalsIgnoreCase("platinum")){
            Toast.makeText(getActivity(), getString(SecondaryStringIds.platinumRoleMessage), Toast.LENGTH_SHORT )
                    .show();
        }else {
            final Intent intent = new Intent(context,
                    DashboardActivity.class);
            intent.putExtra("username", username);
            intent.putExtra("role", role);
            startActivity(intent);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;
        Activity activity = (Activity) context;
        // languageCode is set to "en" only when nothing is stored yet, so a language chosen
        // earlier is kept. The context must be an Activity, or the cast above throws
        // ClassCastException.
        if(activity.getSharedPreferences(getString(SecondaryStringIds.languagePrefs), Context.MODE_PRIVATE)
                .getString("languageCode", null)==null){
            activity.getSharedPreferences(getString(SecondaryStringIds.languagePrefs), Context.MODE_PRIVATE)
                    .edit().putString("languageCode", "en").apply();
        }
    }

    @Override
    public void onClick(final View v) {
        try {
            final Activity activity = getActivity();

            final TextView editTextEmail = activity.findViewById( SecondaryViewIds.loginUsername);
            final TextView editTextPassword = activity.findViewById( SecondaryViewIds.loginPassword);

            final String email = editTextEmail.getText().toString();
            final String password = editTextPassword.getText().toString();

            // Storing the layouts in fields lets onFocusChange and setMenuVisibility clear their
            // errors later; until the first click these fields stay null, which is why those
            // methods check for null.
            emailLayout = activity.findViewById(SecondaryViewIds.loginUsernameLayout);
            // Only the emptiness test uses the trimmed text; the untrimmed text is what gets sent,
            // so leading or trailing spaces reach the server.
            if(TextUtils.isEmpty(email.trim())) {
                emailLayout.setError(getString( SecondaryStringIds.usernameRequired));
                return;
            } else
                emailLayout.setError(null);

            passwordLayout = activity.findViewById( SecondaryViewIds.loginPasswordLayout);
            // At least 7 characters are needed, counted before trimming: "abc1234" passes and
            // "abc123" fails, while seven spaces pass the length test but fail the trim test.
            if(TextUtils.isEmpty(password.trim()) || password.length()<7) {
                passwordLayout.setError(getString( SecondaryStringIds.passwordTooShort));
                return;
            } else
                passwordLayout.setError(null);

            //Create request to send data
            final String url = getString( SecondaryStringIds.loginUrl);
            final Request<JSONObject> loginRequest;
            final JSONObject user = new JSONObject();
            try {
                user.put("username", email);
                user.put("password", password);
            } catch (JSONException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                ErrorReporter.report(getActivity(), "onClick", sw.toString(),requestQueue );
                final TextView error = activity.findViewById(SecondaryViewIds.loginError);
                error.setVisibility(View.VISIBLE);
            }
            showProgress();
            loginRequest = new JsonObjectRequest(
                          Request.Method.POST,
                              url,
                              user,
                              response -> handleLoginResponse(email, password, response),
                              error -> handleError(error));
            // Volley's DefaultRetryPolicy with 60000 ms, 1 retry and multiplier 1.0: the first
            // attempt waits 60000 ms, and before the retry the timeout grows by itself times 1.0
            // to 120000 ms, so handleError can come up to about three minutes after the click.
            loginRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
            // The tag is what onStop's cancelAll(this) matches on.
            loginRequest.setTag(this);
            requestQueue.add(loginRequest);
        }catch (Exception err){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            err.printStackTrace(pw);
            ErrorReporter.report(getActivity(), "onClick", sw.toString() ,requestQueue);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When either input gains focus, the loginError message is hidden and both field errors
        // are cleared, so a new edit starts without old messages.
        if(hasFocus){
            final TextView error = getActivity().findViewById(SecondaryViewIds.loginError);
            error.setVisibility(View.GONE);
            if(emailLayout != null)
                emailLayout.setError(null);
            if(passwordLayout != null)
                passwordLayout.setError(null);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Keeping the queue across view rebuilds, such as the detach and attach in
        // setMenuVisibility, means only the first onCreateView creates it.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(inflater.getContext());
        final View rootView = inflater.inflate(LayoutIds.fragmentLogin, container, false);
        final EditText email = rootView.findViewById(SecondaryViewIds.loginUsername);
        email.setOnFocusChangeListener(this);
        final EditText password = rootView.findViewById(SecondaryViewIds.loginPassword);
        password.setOnFocusChangeListener(this);
        progressLayout = rootView.findViewById(SecondaryViewIds.progressLayout);
        // The overlay starts hidden; showProgress and hideProgress toggle it afterwards.
        progressLayout.setVisibility(View.GONE);
        final ImageButton submitButton = rootView.findViewById(SecondaryViewIds.loginButton);
        submitButton.setOnClickListener(this);
        return rootView;
    }
}
