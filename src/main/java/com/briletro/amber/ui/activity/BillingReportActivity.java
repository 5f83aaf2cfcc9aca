/*
 * Lists the current month and the eleven before it and, when one is tapped, downloads that month's
 * billing report as a PDF into the public Downloads folder. A tap first checks storage or media
 * permissions for the running Android version; if they are missing it asks and returns, and
 * onRequestPermissionsResult starts the download for selectedIndex when the first result is a
 * grant. requestReport queues a BillingPdfRequest whose raw reply bytes go to onReportReceived and
 * saveToFile, while failures go to onReportError. Both paths hide the progress overlay shown at
 * the start.
 */
package com.briletro.amber.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briletro.amber.R;

import app.ui.LocaleActivity;
import app.ui2.MonthAdapter;

import model.MonthItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import util.ErrorReporter;
import util.RecyclerTouchListener;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import util.FileDownloadDialog;

public class BillingReportActivity extends LocaleActivity {

    /**
     * Filled once in onCreate, newest first; index 0 is the current month in GMT.
     */
    private List<MonthItem> months;
    /**
     * The set requested in one call on API 33 and up.
     */
    private String [] permissions;
    /**
     * Position of the last tapped month, kept so the permission callback can download the same
     * month.
     */
    public int selectedIndex;
    private RequestQueue requestQueue;
    private FrameLayout progressLayout;

    public BillingReportActivity() {
        permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * Static entry point that forwards to the instance's private requestReport; the tap handler
     * calls it.
     */
    static void downloadReport(BillingReportActivity activity, int year, int month, String monthName) {
        activity.requestReport( year, month, monthName);
    }

    private void requestReport(int year, int month, String monthName) {
        try {
            showProgress();

            // The report month is sent as its first day, yyyy-MM-01
            String selectedMonth = (month < 10) ? year + "-0" + month + "-01" : year + "-" + month + "-01";

            String url = getApplicationContext().getString(R.string.recording_calls_url_therapist);
            // The month travels in the request body built by BillingPdfRequest.getBody; monthName
            // and year are captured only to name the saved file. The header map passed here is
            // null; getHeaders supplies the headers.
            Request<byte[]> pdfRequest = new BillingPdfRequest(selectedMonth, Request.Method.POST, url, bytes -> onReportReceived(monthName, year, bytes), this::onReportError, null);
            pdfRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
            requestQueue.add(pdfRequest);
        } catch (Exception exception) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            String excep = sw.toString();
            ErrorReporter.report(BillingReportActivity.this, "getBillingReport", excep, requestQueue);
        }
    }

    /**
     * Takes a 0-based Calendar month and returns the default locale's month name; outside 0–11 it
     * returns "wrong".
     */
    private String monthName(int monthNumber) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();

        if (monthNumber >= 0 && monthNumber <= 11) {
            return months[monthNumber];
        }
        return "wrong";

    }

    /**
     * A null body saves nothing but still hides the overlay. The file is named monthName_year.pdf,
     * so a March report is saved under the month's name in the device's language followed by the
     * year. Throwable is caught, so errors as well as exceptions are reported.
     */
    private void onReportReceived(String monthName, int year, byte[] response) {
        try {
            if (response != null) {
                saveToFile(response, monthName + "_" + year + ".pdf");
            }
        } catch (Throwable exception) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            String excep = sw.toString();
            ErrorReporter.report(BillingReportActivity.this, "getBillingReport", excep, requestQueue);
        } finally {
            hideProgress();
        }
    }

    private void onReportError(VolleyError error) {
        // Reports the failure's stack trace and hides the overlay; no toast is shown for a failed
        // request.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        error.printStackTrace(pw);
        String excep = sw.toString();
        ErrorReporter.report(BillingReportActivity.this, "getBillingReport", excep, requestQueue);
        hideProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_report);

        try {
            months = new ArrayList<>();
            RecyclerView rclMonth = findViewById(R.id.rclMonth);
            requestQueue = Volley.newRequestQueue(this);
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeAsUpIndicator(R.drawable.back_arrow_full);
            actionBar.setDisplayHomeAsUpEnabled(true);

            progressLayout  = findViewById(R.id.progressBarHolder);
            progressLayout.setVisibility(View.GONE);

            int total = -12;
            int initial = 0;

            // Current month and the eleven before it
            do {
                // A fresh GMT calendar for each pass, moved back by initial months; add rolls the
                // year, so stepping back from January gives December of the year before.
                // Calendar.MONTH is 0-based, hence the +1 for the stored month number, while
                // monthName takes the 0-based value. The loop runs for initial = 0, -1, ..., -11,
                // twelve passes.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.add(Calendar.MONTH, initial);
                months.add(new MonthItem(monthName(cal.get(Calendar.MONTH)), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));
                initial-- ;
            } while(initial > total);

            MonthAdapter adapter = new MonthAdapter(months);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(BillingReportActivity.this, LinearLayoutManager.VERTICAL, false);
            rclMonth.setLayoutManager(mLayoutManager);
            rclMonth.setAdapter(adapter);

            rclMonth.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), rclMonth, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    selectedIndex = position;

                    // API 23 through 32: asks only when read and write storage are both denied; if
                    // either is granted the download goes ahead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Request code 200 is the one onRequestPermissionsResult checks for.
                            ActivityCompat.requestPermissions(BillingReportActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                            return;
                        }
                    }

                    // API 33 and up: the request is made only when all four permissions are
                    // denied; if any one is granted the download goes ahead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(BillingReportActivity.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                            if (androidx.core.content.ContextCompat.checkSelfPermission(BillingReportActivity.this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                if (androidx.core.content.ContextCompat.checkSelfPermission(BillingReportActivity.this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                                    if (androidx.core.content.ContextCompat.checkSelfPermission(BillingReportActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(permissions, 200);
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    // Reached when no permission request was needed; otherwise
                    // onRequestPermissionsResult starts the same download.
                    downloadReport(BillingReportActivity.this, months.get(selectedIndex).getYear(), months.get(selectedIndex).getMonthNumber(), months.get(selectedIndex).getMonthName());
                }
                @Override
                public void onLongClick(View view, int position) {
                }
            }));
        }catch (Exception exception){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            String excep = sw.toString();
            ErrorReporter.report(BillingReportActivity.this, "applyFilter", excep, requestQueue);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 200, used by the tap handler, is handled here.
        if (requestCode != 200) {
            return;
        }
        try {
            // Only the first result is checked: on API 33 and up that is READ_MEDIA_IMAGES, on
            // older versions WRITE_EXTERNAL_STORAGE, matching the order of each request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestReport(months.get(selectedIndex).getYear(), months.get(selectedIndex).getMonthNumber(), months.get(selectedIndex).getMonthName());
            } else {
                Toast.makeText(this, R.string.storage_permission, Toast.LENGTH_LONG).show();
            }
        }catch (Throwable throwable){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            String excep = sw.toString();
            ErrorReporter.report(BillingReportActivity.this, "onRequestPermissionsResult", excep, requestQueue);
        }

    }

    public void hideProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes into the public Downloads folder, replacing any file of the same name. The download
     * dialog is shown before the bytes are written, and a toast then says whether the write
     * succeeded; failures to create or write are passed to ErrorReporter.
     */
    public void saveToFile(byte[] bytes, String fileName) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(path.getAbsolutePath() + "/" + fileName);
        int displayMessage;

        // Creates the Downloads folder if it does not exist yet.
        if (!path.exists()){
            path.mkdir();
        }

        Dialog fileSavedDialog = new FileDownloadDialog(BillingReportActivity.this,fileName,file.getAbsolutePath());
        if (!fileSavedDialog.isShowing()){
            fileSavedDialog.show();
        }

        // A failed createNewFile is only reported; the FileOutputStream below makes its own
        // attempt to open the file and lands in one of the catches if that also fails.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException exception) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                exception.printStackTrace(pw);
                String excep = sw.toString();
                ErrorReporter.report(BillingReportActivity.this, "saveToFile", excep, requestQueue);
            }
        }

        // try-with-resources closes the stream even when write throws.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();
            // Every path sets displayMessage, so the toast always has a text.
            displayMessage = R.string.file_downloaded;
        } catch (FileNotFoundException e) {
            // This catch has to come before the IOException catch, as FileNotFoundException is its
            // subclass; it covers an output file that cannot be opened.
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String excep = sw.toString();
            ErrorReporter.report(BillingReportActivity.this, "saveToFile", excep, requestQueue);
            displayMessage = R.string.file_create_error;
        } catch (IOException ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String excep = sw.toString();
            ErrorReporter.report(BillingReportActivity.this, "saveToFile", excep, requestQueue);
            displayMessage = R.string.file_write_error;
        }

        Toast.makeText(this, getString(displayMessage), Toast.LENGTH_LONG).show();
    }

    public void showProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Volley request that sends a JSON body naming the action and month and hands back the raw
     * reply bytes unparsed, so the PDF reaches the listener byte for byte.
     */
    static class BillingPdfRequest extends Request<byte[]> {

        private final Response.Listener<byte[]> listener;
        private final String month;

        public BillingPdfRequest(String month, int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, HashMap<String, String> headers) {
            super(method, url, errorListener);
            this.listener = listener;
            this.month = month;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            // The success carries cache headers parsed from the reply.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] response) {
            // Runs only for successful replies; failures go to the ErrorListener passed to super.
            listener.onResponse(response);
        }

        @Override
        public byte[] getBody() {
            // Example: month "YYYY-03-01" gives
            // {"action":"getBillingReport","month":"YYYY-03-01"}, encoded as UTF-8. put throws
            // only for a null key or a non-finite number, neither of which applies to these string
            // values.
            JSONObject body = new JSONObject();
            try {
                body.put("action", "getBillingReport");
                body.put("month", month);
            } catch (JSONException e) {
            }

            return body.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public Map<String, String> getHeaders() {
            // Returns a fresh map holding only the Content-Type header; the body is the JSON text
            // from getBody.
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/octet-stream");
            return headers;
        }

    }

}
