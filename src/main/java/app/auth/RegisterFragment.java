/*
 * Runs the registration page inside the activity's authPager ViewPager. onClick validates the
 * email and username, posts them as JSON through a Volley queue, and handleResponse moves the
 * pager forward one page when the reply reports success. A rejected or unreadable reply and a
 * network error both show the errorMessage view, and focus on either field hides it again and
 * clears the errors kept in emailLayout and usernameLayout. onCreateView must run before onClick,
 * since it creates the queue and compiles emailPattern; setMenuVisibility rebuilds the view
 * whenever the page becomes visible.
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
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import util.ErrorReporter;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

public class RegisterFragment extends Fragment implements View.OnClickListener,View.OnFocusChangeListener{
    /**
     * The root view of the fragment
     */
    private View rootView;

    /**
     * The progress bar to be displayed while loading
     */
    private FrameLayout progressLayout;

    /**
     * Pattern to match valid email address
     */
    private Pattern emailPattern;

    /**
     * Email address textbox
     */
    private TextInputLayout emailLayout;

    /**
     * Username textbox
     */
    private TextInputLayout usernameLayout;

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
            // This uses commit, which throws IllegalStateException if it runs after the activity
            // has saved its state, where the login and reset pages use commitAllowingStateLoss.
            fragmentManager.beginTransaction().detach(this).attach(this).commit();
            if(emailLayout != null)
                emailLayout.setError(null);
            if(usernameLayout != null)
                usernameLayout.setError(null);
        }
    }

    /**
     * requestQueue is set in onCreateView, so this relies on that having run; requests cancelled
     * here deliver to neither handleResponse nor handleError.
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
     * Handle response from service
     * @param response response from service
     */
    private void handleResponse(JSONObject response) {
        boolean success = false;
        try {
            // Only the text "true" in result.success, ignoring case, counts as success; a missing
            // key or result object throws JSONException and leaves success false.
            success = Boolean.parseBoolean(((JSONObject)response.get("result")).getString("success"));
        } catch (JSONException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            ErrorReporter.report(getActivity(), "onClick", sw.toString(),requestQueue );
            final TextView error = ((Activity) context).findViewById(SecondaryViewIds.errorMessage);
            error.setVisibility(View.VISIBLE);
        }
        if (success) {
            // On success the pager advances one page, for example from 1 to 2. The activity must
            // hold a ViewPager, not a ViewPager2, with the authPager id.
            final ViewPager viewPager = getActivity()
                    .findViewById(SecondaryViewIds.authPager);
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            final TextView error = ((Activity) context)
                    .findViewById(SecondaryViewIds.errorMessage);
            error.setVisibility(View.VISIBLE);
        }
        hideProgress();
    }

    /**
     * Handle service error
     * @param error error from service
     */
    private void handleError(VolleyError error) {
        // Network errors and server error statuses end here and show the same errorMessage as a
        // rejected reply, with no toast.
        hideProgress();
        final TextView errorMessage = ((Activity)context).findViewById( SecondaryViewIds.errorMessage);
        errorMessage.setVisibility(View.VISIBLE);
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

            // Get user details
            final TextView editTextEmail = activity.findViewById(SecondaryViewIds.registerEmail);
            final TextView editTextUserName = activity.findViewById(SecondaryViewIds.registerUsername);

            final String email = editTextEmail.getText().toString();
            final String username = editTextUserName.getText().toString();

            // Validate data
            emailLayout = activity.findViewById(SecondaryViewIds.registerEmailLayout);
            // Checks stop at the first failure, in this order: empty email, pattern mismatch,
            // space in email, empty username, leading space in email, leading space in username.
            // Each passing check clears its field's error, and showProgress runs only after all of
            // them pass.
            if(TextUtils.isEmpty(email.trim())) {
                emailLayout.setError(getString(SecondaryStringIds.emailRequired));
                return;
            }else if( !emailPattern.matcher(email).matches()){
                emailLayout.setError(getString(SecondaryStringIds.emailInvalid));
                return;
            } else
                emailLayout.setError(null);

            if(editTextEmail.getText().toString().contains(" ")){
                emailLayout.setError(getString(SecondaryStringIds.emailContainsSpace));
                return;
            } else
                emailLayout.setError(null);

            usernameLayout = activity.findViewById(SecondaryViewIds.registerUsernameLayout);
            if(TextUtils.isEmpty(username.trim())) {
                usernameLayout.setError(getString(SecondaryStringIds.usernameRequired));
                return;
            }else
                usernameLayout.setError(null);

            // substring(0,1) always has a first character here, because the email was already
            // found non-empty.
            if(editTextEmail.getText().toString().substring(0,1).equalsIgnoreCase(" ")){
                emailLayout.setError(getString(SecondaryStringIds.leadingSpace));
                return;
            } else
                emailLayout.setError(null);

            // The username passed the trim check, so it is non-empty; only a leading space is
            // rejected, so " bob" fails while "bob smith" passes.
            if(editTextUserName.getText().toString().substring(0,1).equalsIgnoreCase(" ")){
                usernameLayout.setError(getString(SecondaryStringIds.leadingSpace));
                return;
            } else
                usernameLayout.setError(null);

            //Create request to send data
            showProgress();
            final String url = getString(SecondaryStringIds.registerUrl);
            final Request<JSONObject> submitDetailsRequest;
            final JSONObject user = new JSONObject();
            try {
                // The body carries the username and email keys with the raw, untrimmed text.
                user.put("username", username);
                user.put("email", email);
            } catch (JSONException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                ErrorReporter.report(getActivity(), "onClick", sw.toString(),requestQueue );
                ((TextView)activity.findViewById(SecondaryViewIds.errorMessage)).setVisibility(View.VISIBLE);
            }
            submitDetailsRequest = new JsonObjectRequest(
                          Request.Method.POST,
                              url,
                              user,
                              response ->  handleResponse(response),
                              error -> handleError(error));
            // The timeout is 60000 ms for the first attempt and 120000 ms for the single retry,
            // since Volley grows the timeout by itself times the 1.0 multiplier.
            submitDetailsRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
            // The tag lets onStop's cancelAll(this) find this request.
            submitDetailsRequest.setTag(this);
            requestQueue.add(submitDetailsRequest);
        }catch (Exception err){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            err.printStackTrace(pw);
            ErrorReporter.report(getActivity(), "onClick", sw.toString(),requestQueue );
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus on either input hides errorMessage and clears both field errors; the layouts are
        // null until the first click, hence the checks.
        if(hasFocus){
            final TextView error = getActivity().findViewById(SecondaryViewIds.errorMessage);
            error.setVisibility(View.GONE);
            if(emailLayout != null)
                emailLayout.setError(null);
            if(usernameLayout != null)
                usernameLayout.setError(null);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Any exception while creating the queue, inflating the layout or wiring views is
        // reported, and the method still returns rootView, which keeps its earlier value (null on
        // first creation) if inflation failed.
        try {
            // Get a RequestQueue
            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(inflater.getContext());

            // Create Email pattern for validation
            emailPattern = Pattern.compile("^.+[@]{1}.+[\\.]{1}[^\\.]+$");

            // Inflate the layout for this fragment
            rootView = inflater.inflate(LayoutIds.fragmentRegister, container, false);
            progressLayout = rootView.findViewById(SecondaryViewIds.progressLayout);
            // The overlay starts hidden; showProgress and hideProgress toggle it afterwards.
            progressLayout.setVisibility(View.GONE);
            final EditText emailEditText = rootView.findViewById(SecondaryViewIds.registerEmail);
            emailEditText.setOnFocusChangeListener(this);
            final EditText usernameEditText = rootView.findViewById(SecondaryViewIds.registerUsername);
            usernameEditText.setOnFocusChangeListener(this);
            final ImageButton submitButton = rootView.findViewById(SecondaryViewIds.submitButton);
            submitButton.setOnClickListener(this);
        }catch (Exception err){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            err.printStackTrace(pw);
            ErrorReporter.report(getActivity(), "onCreateView", sw.toString(),requestQueue );
        }
        return rootView;
    }
}
