/*
 * Runs an in-app subscription purchase through the Play Billing library and confirms it with a
 * backend. startSubscriptionFlow builds the billing client and connects. Once setup succeeds,
 * owned subscriptions are queried and sent for verification, and the product details are queried
 * so a purchase dialog can be shown if none was found. A purchase made from the dialog comes back
 * through onPurchasesUpdated, where it is acknowledged and posted with the username to a
 * verification URL over Volley. A successful verification reply logs an analytics event and opens
 * the dashboard; failures along the way are sent as stack traces to an error-report URL.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.briletro.eupathylib.ui.activity.DashboardActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.res.LayoutIds;
import app.res.SecondaryStringIds;
import app.res.SecondaryThemeIds;
import app.res.SecondaryViewIds;
import util.ErrorReporter;
import util.SessionManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

/**
 * Passes itself as the listener for connection setup, purchase updates, product details and
 * acknowledgements, so every billing callback lands on this one instance.
 */
public class SubscriptionManager implements BillingClientStateListener, PurchasesUpdatedListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener
{
  /**
   * Set only by the purchases query in onBillingSetupFinished; onSkuDetailsResponse reads it to
   * decide whether to show the dialog.
   */
  private Boolean purchased = false;
  private final FirebaseAnalytics analytics;
  private final Activity activity;
  private final String username;
  /**
   * Created once per manager and shared by the verification and error-report requests.
   */
  private final RequestQueue requestQueue;

  /**
   * Stays null until startSubscriptionFlow runs; the callbacks and the purchase button all use it,
   * so that method has to be called first.
   */
  private BillingClient billingClient;

  public SubscriptionManager(Activity activity, String username)
  {
    this.activity = activity;
    this.username = username;
    this.requestQueue = Volley.newRequestQueue(activity);
    this.analytics = FirebaseAnalytics.getInstance(activity);
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
  {
    // Only response code 0, the library's OK, with a non-null list is handled; any other result is
    // ignored here.
    if (billingResult.getResponseCode() == 0 && purchases != null)
    {
      for (Purchase purchase : purchases)
      {
        // Already acknowledged purchases are skipped. The server call does not wait for the
        // acknowledgement, whose result arrives separately in onAcknowledgePurchaseResponse.
        if (!purchase.isAcknowledged())
        {
          AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
          billingClient.acknowledgePurchase(acknowledgeParams, this);
          sendPurchaseToServer(purchase);
        }
      }
    }
  }

  @Override
  public void onAcknowledgePurchaseResponse(BillingResult billingResult)
  {
    // A failed acknowledgement is only logged under the app's log tag.
    if (billingResult.getResponseCode() != 0)
    {
      Log.v(activity.getString(SecondaryStringIds.logTag), "Error occurred:" + billingResult.getDebugMessage());
    }
  }

  @Override
  public void onBillingSetupFinished(BillingResult billingResult)
  {
    try
    {
      // Both queries run only after a successful setup; any other setup result falls through with
      // no message.
      if (billingResult.getResponseCode() == 0)
      {
        final List<String> skuList = new ArrayList<>();
        skuList.add("com.briletro.agate");
        // Details are requested for the one subscription id, with type subs to match the purchases
        // query below.
        SkuDetailsParams querySubscriptionsParams = SkuDetailsParams.newBuilder().setSkusList(skuList).setType("subs").build();

        billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener()
        {
          @Override
          public void onQueryPurchasesResponse(BillingResult purchasesResult, List<Purchase> list)
          {
            for (Purchase purchase : list)
            {
              // States 1 and 2 are the library's purchased and pending states; each such purchase
              // is sent for verification and marks the user as subscribed.
              if (purchase.getPurchaseState() == 1 || purchase.getPurchaseState() == 2)
              {
                processPurchase(SubscriptionManager.this, purchase);
                SubscriptionManager.this.purchased = true;
              }
            }
          }
        });
        // The dialog is skipped only if the purchases callback has already set purchased by the
        // time onSkuDetailsResponse runs.
        billingClient.querySkuDetailsAsync(querySubscriptionsParams, this);
      }
    }
    catch (Exception e)
    {
      // An exception while starting the queries shows a toast and sends the full stack trace
      // through ErrorReporter with the shared queue.
      Toast.makeText(activity, activity.getString(SecondaryStringIds.subscriptionError), Toast.LENGTH_LONG).show();
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      String sStackTrace = sw.toString();

      ErrorReporter.report(activity, "onBillingSetupFinished", sStackTrace, requestQueue);
    }
  }

  @Override
  public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list)
  {
    // The dialog appears only for an OK result with a product list while no owned or pending
    // subscription has been seen.
    if (billingResult.getResponseCode() == 0 && list != null)
    {
      if (!this.purchased)
      {
        showSkuList(list);
      }
    }
  }

  private void showSkuList(List<SkuDetails> skuDetails)
  {
    // The inflater is taken on the calling thread, but building and showing the dialog is posted
    // to the UI thread.
    LayoutInflater inflater = activity.getLayoutInflater();
    activity.runOnUiThread(() -> showSkuDialog(inflater, skuDetails));
  }

  private void showSkuDialog(LayoutInflater inflater, List<SkuDetails> details)
  {
    androidx.appcompat.app.AlertDialog.Builder builder =
        new androidx.appcompat.app.AlertDialog.Builder(activity, SecondaryThemeIds.dialogTheme);

    builder.setTitle(SecondaryStringIds.subscriptionDialogTitle);
    View view = inflater.inflate(LayoutIds.subscriptionDialog, null);
    Button buttonAgate = view.findViewById(SecondaryViewIds.subscribeButton);

    View.OnClickListener listener = (View v) ->
        onPurchaseButtonClick(buttonAgate, details, v);

    ((TextView) view.findViewById(SecondaryViewIds.subscribeButton)).setText(SecondaryStringIds.subscribeButtonText);

    builder.setView(view);
    TextView tvExpiredMessage = view.findViewById(SecondaryViewIds.expiredMessage);
    buttonAgate.setOnClickListener(listener);
    builder.show();
  }

  private void onPurchaseButtonClick(Button button, List<SkuDetails> skuDetails, View view)
  {
    // Disabling the button first keeps a second tap from launching a second billing flow.
    button.setEnabled(false);

    // Only the first product is offered; the query asked for a single id, and an empty list would
    // make get(0) throw.
    SkuDetails skuDetailsItem = skuDetails.get(0);
    BillingFlowParams.Builder billingFlowParams = BillingFlowParams
        .newBuilder()
        .setSkuDetails(skuDetailsItem);

    // The result of the purchase itself is reported later to onPurchasesUpdated; a non-OK code
    // here is only logged.
    BillingResult billingResponseCode = billingClient.launchBillingFlow(activity, billingFlowParams.build());
    if (billingResponseCode.getResponseCode() != 0)
    {
      Log.v(activity.getString(SecondaryStringIds.logTag), "Error occurred:" + billingResponseCode.getDebugMessage());
    }
  }

  /**
   * Reconnecting with this as the listener makes onBillingSetupFinished run again, which repeats
   * both queries and can show the dialog again.
   */
  @Override
  public void onBillingServiceDisconnected()
  {
    // Reconnect to the billing service.
    billingClient.startConnection(this);
  }

  /**
   * Each call builds a new client with pending purchases enabled and this as the purchases
   * listener, replacing any earlier one, then connects; the setup result goes to
   * onBillingSetupFinished.
   */
  public void startSubscriptionFlow()
  {
    try
    {
      billingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
          .setListener(this).build();
      billingClient.startConnection(this);
    }
    catch (Exception e)
    {
      Toast.makeText(activity, activity.getString(SecondaryStringIds.subscriptionError), Toast.LENGTH_LONG).show();
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      String sStackTrace = sw.toString();

      ErrorReporter.report(activity, "startSubscriptionFlow", sStackTrace, requestQueue);
    }
  }

  /**
   * Static forwarder used from the anonymous purchases listener; it only calls
   * sendPurchaseToServer.
   */
  private static void processPurchase(SubscriptionManager mgr, Purchase purchase)
  {
    mgr.sendPurchaseToServer(purchase);
  }

  private void sendPurchaseToServer(Purchase purchase)
  {
    final String url = activity.getString(SecondaryStringIds.verifyPurchaseUrl);

    JSONObject params = new JSONObject();
    try
    {
      // If adding a field fails, the error is reported and the request is still sent with the
      // fields added so far.
      params.put("purchaseToken", purchase.getPurchaseToken());
      params.put("username", username);
    }
    catch (JSONException e)
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      String sStackTrace = sw.toString();

      reportErrorToServer(sStackTrace);
    }

    // Method 1 is Volley's POST; the reply goes to handleVerifyResponse and any failure to
    // logVolleyError.
    Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(1, url, params,
        response -> handleVerifyResponse(response),
        error -> logVolleyError(error));

    // Allows 60000 ms and one retry; Volley adds the timeout times the multiplier 1.0, so the
    // retry gets 120000 ms.
    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
        60000, 1, 1.0F
    ));
    requestQueue.add(jsonObjectRequest);
  }

  private void logVolleyError(VolleyError error)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    error.printStackTrace(pw);
    String sStackTrace = sw.toString();

    reportErrorToServer(sStackTrace);
  }

  /**
   * Success needs result.success to read as the text true: {"result":{"success":true}} gives
   * "true" via getString and opens the dashboard, while a missing field throws JSONException, is
   * reported, and leaves success false.
   */
  private void handleVerifyResponse(JSONObject response)
  {
    try
    {
      JSONObject jsonResult = null;
      boolean success = false;
      try
      {
        Object jsonObj = response.get("result");
        // A result that is not a JSON object throws ClassCastException here, which skips the inner
        // catch and lands in the outer Throwable catch.
        jsonResult = (JSONObject) jsonObj;
        String strResult = jsonResult.getString("success");
        success = Boolean.parseBoolean(strResult);
      }
      catch (JSONException e)
      {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String sStackTrace = sw.toString();
        reportErrorToServer(sStackTrace);
      }

      // The analytics event is logged before the dashboard opens.
      if (success)
      {
        logPurchaseEvent();
        openDashboard();
      }
    }
    catch (Throwable e)
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      String sStackTrace = sw.toString();

      reportErrorToServer(sStackTrace);
    }
  }

  private static void onVerifySuccess(JSONObject response)
  {
  }

  private static void onVerifyError(VolleyError error)
  {
  }

  /**
   * Posted with the same method and retry settings as verification; both result handlers do
   * nothing.
   */
  protected void reportErrorToServer(String sStackTrace)
  {
    final String url = activity.getString(SecondaryStringIds.errorReportUrl);
    // Stays empty if the package lookup fails, so the report is still sent.
    String appVersion = "";
    try
    {
      appVersion =
          activity
              .getPackageManager()
              .getPackageInfo(activity.getPackageName(), 0)
              .versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }
    JSONObject params = new JSONObject();
    try
    {
      params.put("deviceType", "android");
      params.put("appVersion", appVersion);
      // The prefix and tab mark the trace as coming from the subscription flow.
      sStackTrace = "subscription\t" + sStackTrace;
      params.put("stackTrace", sStackTrace);
    }
    catch (JSONException e)
    {
    }

    Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(1, url, params,
        response -> onVerifySuccess(response),
        error -> onVerifyError(error));
    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
        60000, 1, 1.0F
    ));
    requestQueue.add(jsonObjectRequest);
  }

  private void openDashboard()
  {
    SessionManager sm = SessionManager.getInstance(activity);
    // Stores isChecked as true in the session before the dashboard starts.
    sm.putBoolean("isChecked", true);
    Intent intent = new Intent(activity, DashboardActivity.class);
    intent
        .putExtra("username",
            username);
    // The role is fixed to gold, since this runs only after a successful verification.
    intent
        .putExtra("role",
            "gold");
    activity.startActivity(intent);
  }

  /**
   * Records a purchase event with fixed item id, name and content type; it carries no price or
   * purchase token.
   */
  public void logPurchaseEvent()
  {
    Bundle params = new Bundle();
    params.putString("item_id", "id-agate-subscribe");
    params.putString("item_name", "Sample Subscription Screen");
    params.putString("content_type", "purchase");
    analytics.logEvent("purchase", params);
  }
}
