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
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.briletro.eupathylib.ui.activity.DashboardActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.res.LayoutIds;
import app.res.SecondaryStringIds;
import app.res.SecondaryThemeIds;
import app.res.SecondaryViewIds;
import app.util.ErrorReporter;
import app.util.SessionManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import u1.a_2;
import u1.b_2;
import u1.d_2;
import u1.h_2;

import v1.n_2;
import v1.o_2;
import v1.u_2;

import w1.l_2;
import w1.q_2;

/**
 * billingClient is null until startSubscriptionFlow runs, and every billing callback below relies
 * on it.
 */
public class SubscriptionManager implements d_2, u1.g_2, h_2, b_2
{
  /**
   * Set only by the purchases query in c(); d() reads it to decide whether to show the dialog.
   */
  private Boolean purchased = false;
  private final FirebaseAnalytics analytics;
  private final Activity activity;
  private final String username;
  private final o_2 requestQueue;

  private com.android.billingclient.api.b_2 billingClient;

  public SubscriptionManager(Activity activity, String username)
  {
    this.activity = activity;
    this.username = username;
    this.requestQueue = q_2.a(activity);
    this.analytics = FirebaseAnalytics.getInstance(activity);
  }

  @Override
  public void a(e_2 billingResult, List<Purchase> purchases)
  {
    // A non-zero code or a null list drops the whole batch without reporting it.
    if (billingResult.b() == 0 && purchases != null)
    {
      for (Purchase purchase : purchases)
      {
        // Only unacknowledged purchases are acknowledged and sent for verification, so repeat
        // deliveries are not re-sent.
        if (!purchase.e())
        {
          a_2 acknowledgeParams = a_2.b().b(purchase.c()).a();
          billingClient.a(acknowledgeParams, this);
          sendPurchaseToServer(purchase);
        }
      }
    }
  }

  @Override
  public void b(e_2 billingResult)
  {
    // Failures are only logged here; nothing retries.
    if (billingResult.b() != 0)
    {
      Log.v(activity.getString(SecondaryStringIds.logTag), "Error occurred:" + billingResult.a());
    }
  }

  @Override
  public void c(e_2 billingResult)
  {
    try
    {
      if (billingResult.b() == 0)
      {
        final List<String> skuList = new ArrayList<>();
        skuList.add("com.briletro.agate");
        // The SKU query asks for exactly one subscription item, which onPurchaseButtonClick later
        // takes as entry 0.
        f_2 querySubscriptionsParams = f_2.c().b(skuList).c("subs").a();

        billingClient.d("subs", new u1.f_2()
        {
          @Override
          public void a(e_2 purchasesResult, List<Purchase> list)
          {
            for (Purchase purchase : list)
            {
              // Purchases in state 1 or 2 count as owned and suppress the purchase dialog.
              if (purchase.b() == 1 || purchase.b() == 2)
              {
                processPurchase(SubscriptionManager.this, purchase);
                SubscriptionManager.this.purchased = true;
              }
            }
          }
        });
        // The dialog is skipped only if the purchases callback has already set purchased by the
        // time d() runs.
        billingClient.e(querySubscriptionsParams, this);
      }
    }
    catch (Exception e)
    {
      Toast.makeText(activity, activity.getString(SecondaryStringIds.subscriptionError), Toast.LENGTH_LONG).show();
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      String sStackTrace = sw.toString();

      ErrorReporter.report(activity, "onBillingSetupFinished", sStackTrace, requestQueue);
    }
  }

  @Override
  public void d(e_2 billingResult, List<SkuDetails> list)
  {
    if (billingResult.b() == 0 && list != null)
    {
      // An owned subscription means no purchase offer is shown.
      if (!this.purchased)
      {
        showSkuList(list);
      }
    }
  }

  private void showSkuList(List<SkuDetails> skuDetails)
  {
    LayoutInflater inflater = activity.getLayoutInflater();
    // Billing callbacks may arrive off the UI thread, so the dialog is built on it.
    activity.runOnUiThread(() -> showSkuDialog(inflater, skuDetails));
  }

  private void showSkuDialog(LayoutInflater inflater, List<SkuDetails> details)
  {
    androidx.appcompat.app.b_2.a_2 builder =
        new androidx.appcompat.app.b_2.a_2(activity, SecondaryThemeIds.dialogTheme);

    builder.q(SecondaryStringIds.subscriptionDialogTitle);
    View view = inflater.inflate(LayoutIds.subscriptionDialog, null);
    Button buttonAgate = view.findViewById(SecondaryViewIds.subscribeButton);

    View.OnClickListener listener = (View v) ->
        onPurchaseButtonClick(buttonAgate, details, v);

    ((TextView) view.findViewById(SecondaryViewIds.subscribeButton)).setText(SecondaryStringIds.subscribeButtonText);

    builder.s(view);
    TextView tvExpiredMessage = view.findViewById(SecondaryViewIds.expiredMessage);
    buttonAgate.setOnClickListener(listener);
    builder.t();
  }

  private void onPurchaseButtonClick(Button button, List<SkuDetails> skuDetails, View view)
  {
    // Disabled first so repeated taps cannot launch the flow more than once.
    button.setEnabled(false);

    // Expects at least one entry; an empty list throws here.
    SkuDetails skuDetailsItem = skuDetails.get(0);
    com.android.billingclient.api.d_2.a_2 billingFlowParams = com.android.billingclient.api.d_2
        .a()
        .b(skuDetailsItem);

    e_2 billingResponseCode = billingClient.b(activity, billingFlowParams.a());
    if (billingResponseCode.b() != 0)
    {
      Log.v(activity.getString(SecondaryStringIds.logTag), "Error occurred:" + billingResponseCode.a());
    }
  }

  @Override
  public void e()
  {
    // Reconnect to the billing service.
    billingClient.f(this);
  }

  public void startSubscriptionFlow()
  {
    try
    {
      // A new client replaces any earlier one each time this is called.
      billingClient = com.android.billingclient.api.b_2.c(activity).b()
          .c(this).a();
      billingClient.f(this);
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
   * Lets the anonymous purchases callback reach the instance method.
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
      params.put("purchaseToken", purchase.c());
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

    n_2<JSONObject> jsonObjectRequest = new l_2(1, url, params,
        response -> handleVerifyResponse(response),
        error -> logVolleyError(error));

    // Timeout 60000 ms, 1, and 1.0F; reportErrorToServer uses the same values, so keep them in
    // step.
    jsonObjectRequest.W(new v1.e_2(
        60000, 1, 1.0F
    ));
    requestQueue.a(jsonObjectRequest);
  }

  private void logVolleyError(u_2 error)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    error.printStackTrace(pw);
    String sStackTrace = sw.toString();

    reportErrorToServer(sStackTrace);
  }

  private void handleVerifyResponse(JSONObject response)
  {
    try
    {
      JSONObject jsonResult = null;
      boolean success = false;
      // Expects {"result": {"success": ...}}; a missing field is reported and counts as failure.
      try
      {
        Object jsonObj = response.get("result");
        // A non-object result throws ClassCastException, which the outer catch reports.
        jsonResult = (JSONObject) jsonObj;
        String strResult = jsonResult.getString("success");
        // parseBoolean ignores case, and anything other than "true" counts as failure.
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

      if (success)
      {
        // The event is logged before the dashboard opens, and only on success.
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

  /**
   * Empty on purpose: a failed error report is not reported again, which would otherwise loop.
   */
  private static void onVerifySuccess(JSONObject response)
  {
  }

  private static void onVerifyError(u_2 error)
  {
  }

  protected void reportErrorToServer(String sStackTrace)
  {
    final String url = activity.getString(SecondaryStringIds.errorReportUrl);
    // Stays empty if the package lookup fails; the report is still sent.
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
      // The prefix marks the report's origin for the receiving server.
      sStackTrace = "subscription\t" + sStackTrace;
      params.put("stackTrace", sStackTrace);
    }
    catch (JSONException e)
    {
    }

    n_2<JSONObject> jsonObjectRequest = new l_2(1, url, params,
        response -> onVerifySuccess(response),
        error -> onVerifyError(error));
    jsonObjectRequest.W(new v1.e_2(
        60000, 1, 1.0F
    ));
    requestQueue.a(jsonObjectRequest);
  }

  private void openDashboard()
  {
    SessionManager sm = SessionManager.getInstance(activity);
    // The flag is stored before the dashboard starts.
    sm.putBoolean("isChecked", true);
    Intent intent = new Intent(activity, DashboardActivity.class);
    intent
        .putExtra("username",
            username);
    intent
        .putExtra("role",
            "gold");
    activity.startActivity(intent);
  }

  public void logPurchaseEvent()
  {
    Bundle params = new Bundle();
    params.putString("item_id", "id-agate-subscribe");
    params.putString("item_name", "Sample Subscription Screen");
    params.putString("content_type", "purchase");
    analytics.logEvent("purchase", params);
  }
}
