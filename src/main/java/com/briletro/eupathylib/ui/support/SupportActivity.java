/*
 * Runs a support chat between the signed-in user and one therapist, talking to a JSON web service
 * through a Volley queue that the screen owns. onCreate reads who is chatting from the intent,
 * then posts three requests: therapist details for the round avatar, a mark-as-read call, and the
 * chat list. Sending text, sending a picked file as Base64, and polling every 30 seconds while
 * resumed all end by reloading the chat list, which keeps only messages to or from the therapist.
 * Most requests show the loading overlay and their callbacks hide it again; failures show a toast
 * and are posted to a remote log. Attachments come back as raw bytes and are written to the public
 * Downloads folder.
 */
package com.briletro.eupathylib.ui.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.briletro.eupathylib.ui.activity.MainActivity;

import app.res.AppMenus;
import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryStringIds;

import app.ui.LocaleActivity;

import model.AccountTier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import schedule.ScheduleAdapter;
import schedule.ScheduleItem;

import util.AttachmentListener;
import util.ErrorReporter;
import util.FileDownloadDialog;
import util.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

/**
 * Each ScheduleAdapter this screen builds receives the activity as its last argument; as an
 * AttachmentListener the activity answers downloadAttachment calls.
 */
public class SupportActivity
        extends LocaleActivity
        implements AttachmentListener {

    /**
     * Created with no Looper argument while the activity is being constructed, so it is bound to
     * the main thread and refreshTask runs there.
     */
    final Handler refreshHandler = new Handler();
    /**
     * Replaced by a new adapter after every successful chat load instead of being updated in
     * place.
     */
    public ScheduleAdapter adapter;

    /**
     * Holds the most recent file read as Base64; onActivityResult treats the empty value as
     * nothing to send.
     */
    private String encodedAttachment = "";
    /**
     * Assigned in onResume and removed in onPause, so polling only runs between the two;
     * refreshChats posts it again each time, which gives one reload every 30000 ms.
     */
    Runnable refreshTask;
    /**
     * Refers to this activity once onCreate assigns it; several toasts and error logs use it as
     * their Context.
     */
    private Activity activity;
    /**
     * Comes from the stored session when the screen was opened from the therapist side, and from
     * the "username" extra otherwise.
     */
    private String username;
    /**
     * The other party in the chat: sent as "participant" with every new message and used to filter
     * the loaded chat rows.
     */
    private String therapistUsername;

    /**
     * Null until onCreate finds the view, and showLoading and hideLoading check for null;
     * loadTherapistDetails runs before the view is found, so its showLoading call has no effect.
     */
    private FrameLayout loadingOverlay;
    /**
     * Created at the start of onCreate, before super.onCreate, so every later request and error
     * log can use it.
     */
    private RequestQueue requestQueue;
    private ImageView avatarView;

    /**
     * Reads the whole file into memory, then encodes it with Base64.DEFAULT. Every 3 input bytes
     * become 4 characters, and a trailing single byte becomes 2 characters plus "==" padding. The
     * method returns the field, so the caller's value and the field always agree.
     */
    private String readAttachmentAsBase64(Uri uri) {
        // try-with-resources closes the stream on both success and failure.
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            byte[] bytes = readStream(stream);
            encodedAttachment = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            // A file that cannot be read sends nothing, not the previous attachment.
            encodedAttachment = "";
            Toast.makeText(this.activity, getString(SecondaryStringIds.errorMessage), Toast.LENGTH_LONG).show();

            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            logError(this.activity, "ConvertToString", exceptionAsString, this.requestQueue);
        }
        return this.encodedAttachment;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" text as GMT and writes it back in the same pattern in the
     * device's time zone. For example, a stored 14:00:00 reads as 15:00:00 on a device one hour
     * ahead of GMT, and the date part moves too when the shift crosses midnight.
     */
    private String toLocalTime(String date) {
        SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date parsedDate = null;
        try {
            parsedDate = gmtFormat.parse(date);
        } catch (Exception e) {
            Toast.makeText(this.activity, getString(SecondaryStringIds.errorMessage), Toast.LENGTH_LONG).show();

            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            logError(this.activity, "getLocalTime", exceptionAsString, this.requestQueue);
        }
        // A SimpleDateFormat with no zone set uses the device's default time zone, so this is the
        // line where the shift to local time happens.
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return localFormat.format(parsedDate);
    }

    /**
     * Posts a getDetails request naming both the user and the therapist; the reply goes to
     * onPhotoLoaded, and connection failures go to onPhotoError.
     */
    private void loadTherapistDetails(String therapistUsername, String userName) {
        String apiUrl = getString(SecondaryStringIds.therapistApiUrl);
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", "getDetails");
            obj.put("username", userName);
            obj.put("therapist_username", therapistUsername);
        } catch (JSONException e) {
            Toast.makeText(this, getString(SecondaryStringIds.errorMessage), Toast.LENGTH_LONG).show();

            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            logError(this, "getProfilePhoto", exceptionAsString, this.requestQueue);
        }
        showLoading();
        Request<JSONObject> req = new JsonObjectRequest(Request.Method.POST, apiUrl, obj, this::onPhotoLoaded, this::onPhotoError);
        // Volley waits up to 600000 ms (10 minutes) for the first attempt and allows one retry;
        // with a backoff multiplier of 1.0 the timeout doubles, so the retry may wait 20 minutes.
        // The other requests in this class use the same policy.
        req.setRetryPolicy(new DefaultRetryPolicy(600000, 1, 1.0f));
        this.requestQueue.add(req);
    }

    /**
     * BitmapFactory returns null when the bytes are not an image it can read, and Base64.decode
     * throws IllegalArgumentException on malformed text; onPhotoLoaded's catch handles that
     * exception.
     */
    private Bitmap decodePhoto(String encodedString) {
        byte[] decodedByteArray = Base64.decode(encodedString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length);
    }

    /**
     * The removeAllCookies callback needs a ValueCallback; the result is not used.
     */
    private static void onCookiesRemoved(Boolean aBoolean) {
    }

    /**
     * A null body skips the save, and the finally block hides the overlay in every case, including
     * when saving throws.
     */
    private void onAttachmentDownloaded(String fileName, byte[] data) {
        try {
            if (data != null) {
                this.saveToDownloads(data, fileName);
            }
        } catch (Throwable throwable) {
            StringWriter stringWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            ErrorReporter.report(this, "downloadAttachment", exceptionAsString, this.requestQueue);
        } finally {
            this.hideLoading();
        }
    }

    private void onAttachmentDownloadError(VolleyError error) {
        StringWriter stringWriter = new StringWriter();
        error.printStackTrace(new PrintWriter(stringWriter));
        String exceptionAsString = stringWriter.toString();
        ErrorReporter.report(this, "downloadAttachment", exceptionAsString, this.requestQueue);
        this.hideLoading();
    }

    /**
     * Expects a reply of the form result.success and result.details.photo. The success value is
     * read as a string, and parseBoolean accepts only "true", ignoring case, so any other value
     * leaves the avatar unchanged.
     */
    private void onPhotoLoaded(JSONObject response) {
        try {
            Bitmap output;
            JSONObject result = (JSONObject) response.get("result");
            boolean success = Boolean.parseBoolean(result.getString("success"));
            if (success) {
                JSONObject jsonResponse = (JSONObject) result.get("details");
                String encodedPhoto = jsonResponse.getString("photo");
                if(decodePhoto(encodedPhoto) != null) {

                    Bitmap photo = decodePhoto(encodedPhoto);
                    // Copies the photo into a new ARGB_8888 bitmap of the same size, but only
                    // inside a circle drawn through a clamp shader; outside the circle the pixels
                    // stay transparent. For a 200x120 photo the circle is centred at (100,60) with
                    // radius 100, so the bitmap edges cut off its top and bottom.
                    output = Bitmap.createBitmap(photo.getWidth(),
                            photo.getHeight(), Bitmap.Config.ARGB_8888);
                    final BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP,
                            Shader.TileMode.CLAMP);
                    final Paint paint = new Paint();
                    paint.setShader(shader);
                    paint.setAntiAlias(true);
                    Canvas c = new Canvas(output);
                    c.drawCircle(photo.getWidth()/2 , photo.getHeight()/2,
                            photo.getWidth()/2, paint);
                } else {
                    output = null;
                }

                if (output != null)
                    avatarView.setImageBitmap(output);
                else {
                    // When the photo bytes do not decode, the view shows a plain background colour
                    // instead of an image.
                    avatarView.setBackgroundColor(Color.parseColor("#808080"));
                }
            }
        } catch (Throwable throwable) {
            Toast.makeText(this, getString(SecondaryStringIds.errorMessage), Toast.LENGTH_LONG).show();

            StringWriter stringWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            logError(this, "getProfilePhoto", exceptionAsString, this.requestQueue);
        } finally {
            this.hideLoading();
        }
    }

    private void onPhotoError(VolleyError error) {
        Toast.makeText(this, getString(SecondaryStringIds.connectionErrorMessage), Toast.LENGTH_LONG).show();
        this.hideLoading();
    }

    /**
     * Replies that do not have the expected shape are toasted and logged; otherwise nothing
     * changes on screen.
     */
    private void onReadMarked(JSONObject response) {
        try {
            JSONObject result = (JSONObject) response.get("result");
            boolean success = Boolean.parseBoolean(result.getString("success"));
        } catch (Throwable throwable) {
            Toast.makeText(this, getString(SecondaryStringIds.errorMessage), Toast.LENGTH_LONG).show();

            StringWriter stringWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            logError(this, "markRead", exceptionAsString, this.requestQueue);
        } finally {
            this.hideLoading();
        }
    }

    private void onReadMarkedError(VolleyError error) {
        Toast.makeText(this, getString(SecondaryStringIds.connectionErrorMessage), Toast.LENGTH_LONG).show();
        this.hideLoading();
    }

    private void onBackClicked(View view) {
        this.finish();
    }

    private void onAttachClicked(View view) {
        this.openFilePicker();
    }

    /**
     * Reloads without the overlay and then schedules itself again, so each reload is followed by
     * the next one 30 s later until onPause removes the pending run.
     */
    private void refreshChats() {
        this.loadChats(false);
        this.refreshHandler.postDelayed(this.refreshTask, 30000L);
    }

    /**
     * The input box is cleared only when the server reports success, so the text stays for another
     * try after a failure.
     */
    private void onMessageSent(EditText controlText, JSONObject response) {
        try {
            JSONObject result = (JSONObject) response.get("result");
            boolean success = Boolean.parseBoolean(result.getString("success"));
            if (success) {
                this.loadChats(false);
                controlText.setText("");
            }
        } catch (Throwable throwable) {
            Toast.makeText(this.activity, getString(SecondaryStringIds.errorMessage), Toast.LENGTH_LONG).show();

            StringWriter stringWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            logError(this.activity, "onSubmit", exceptionAsString, this.requestQueue);
        } finally {
            this.hideLoading();
        }
    }

    private void onMessageSendError(VolleyError error) {
        Toast.makeText(this, getString(SecondaryStringIds.connectionErrorMessage), Toast.LENGTH_LONG).show();
        this.hideLoading();
    }

    /**
     * Builds one ScheduleItem per chat row in which either the participant or the username matches
     * the therapist, ignoring case. For example, with rows sent by the user to this therapist, by
     * this therapist to the user, and by the user to someone else, only the first two are kept.
     */
    private void onChatsLoaded(JSONObject response) {
        try {
            JSONObject result = (JSONObject) response.get("result");
            boolean success = Boolean.parseBoolean(result.getString("success"));
            if (success) {
                ArrayList<ScheduleItem> items = new ArrayList<>();
                JSONArray jsonArray = result.getJSONArray("supportChats");
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    if (!item.getString("participant").equalsIgnoreCase(therapistUsername) &&
                        !item.getString("username").equalsIgnoreCase(therapistUsername)) {
                        continue;
                    } else {
                        ScheduleItem scheduleItem = new ScheduleItem();
                        scheduleItem.setRecordId(item.getInt("supportChatId"));
                        scheduleItem.setTitle(item.getString("chatText"));
                        // Each row's entry time is converted from GMT to device time before it is
                        // shown.
                        scheduleItem.setDateTime(toLocalTime(item.getString("entryTime")));
                        scheduleItem.setNote(item.getString("attachmentName"));
                        scheduleItem.setAuthor(item.getString("participant"));
                        items.add(scheduleItem);
                    }
                }
                // A new adapter replaces the old one, and the list is then scrolled to its last
                // row, which is the newest message.
                adapter = new ScheduleAdapter(this.activity, items, this.username, this.requestQueue, this);
                ListView listView = findViewById(SecondaryViewIds.chatListView);
                listView.setAdapter(adapter);
                listView.setSelection(adapter.getCount() - 1);
            }
        } catch (Throwable throwable) {
            Toast.makeText(this.activity, getString(SecondaryStringIds.errorMessage), Toast.LENGTH_LONG).show();

            StringWriter stringWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            logError(this.activity, "populateSupportChats", exceptionAsString, this.requestQueue);
        } finally {
            this.hideLoading();
        }
    }

    private void onChatsError(VolleyError error) {
        Toast.makeText(this, getString(SecondaryStringIds.connectionErrorMessage), Toast.LENGTH_LONG).show();
        this.hideLoading();
    }

    /**
     * The error-log request ignores its own replies and failures, so a failed report never
     * produces another report.
     */
    private static void onLogResponse(JSONObject object) {
    }

    private static void onLogError(VolleyError error) {
    }

    /**
     * Works the same way as onMessageSent: on success the list is reloaded and the text box
     * cleared; the box keeps its text on failure.
     */
    private void onAttachmentSent(EditText controlText, JSONObject response) {
        try {
            JSONObject result = (JSONObject) response.get("result");
            boolean success = Boolean.parseBoolean(result.getString("success"));
            if (success) {
                this.loadChats(false);
                controlText.setText("");
            }
        } catch (Throwable throwable) {
            Toast.makeText(this.activity, getString(SecondaryStringIds.errorMessage), Toast.LENGTH_LONG).show();

            StringWriter stringWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            logError(this.activity, "populateSupportChats", exceptionAsString, this.requestQueue);
        } finally {
            this.hideLoading();
        }
    }

    private void onAttachmentSendError(VolleyError error) {
        Toast.makeText(this, getString(SecondaryStringIds.connectionErrorMessage), Toast.LENGTH_LONG).show();
        this.hideLoading();
    }

    /**
     * Sends the therapist as "sender" and the user as "participant", which are the opposite roles
     * from an addChat request, so the messages received from the therapist are the ones marked as
     * read.
     */
    private void markChatRead(String userName, String participant) {
        String apiUrl = getString(SecondaryStringIds.supportChatUrl);
        JSONObject obj = new JSONObject();
        try {
            obj.put("sender", participant);
            obj.put("participant", userName);
            obj.put("action", "setChatRead");
        } catch (JSONException e) {
            Toast.makeText(this, getString(SecondaryStringIds.errorMessage), Toast.LENGTH_LONG).show();

            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            logError(this, "markRead", exceptionAsString, this.requestQueue);
        }
        this.showLoading();
        Request<JSONObject> req = new JsonObjectRequest(Request.Method.POST, apiUrl, obj, this::onReadMarked, this::onReadMarkedError);
        req.setRetryPolicy(new DefaultRetryPolicy(600000, 1, 1.0f));
        this.requestQueue.add(req);
    }

    /**
     * Only the first load in onCreate passes true to show the overlay; polling and the reloads
     * after sending pass false. onChatsLoaded and onChatsError hide the overlay either way.
     */
    private void loadChats(boolean showLoading) {
        try {
            String apiUrl = this.getString(SecondaryStringIds.supportChatUrl);
            JSONObject obj = new JSONObject();
            try {
                obj.put("action", "getDetails");
                obj.put("username", this.username);
            } catch (JSONException e) {
                Toast.makeText(this.activity, getString(SecondaryStringIds.errorMessage), Toast.LENGTH_LONG).show();

                StringWriter stringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(stringWriter));
                String exceptionAsString = stringWriter.toString();
                logError(this.activity, "populateSupportChats", exceptionAsString, this.requestQueue);
            }
            if (showLoading) {
                this.showLoading();
            }
            Request<JSONObject> req = new JsonObjectRequest(Request.Method.POST, apiUrl, obj, this::onChatsLoaded, this::onChatsError);
            req.setRetryPolicy(new DefaultRetryPolicy(600000, 1, 1.0f));
            this.requestQueue.add(req);
        } catch (Exception e) {
            // This outer catch reports only the exception message, not a stack trace.
            ErrorReporter.report(this, "populateSupportChats", e.getMessage(), this.requestQueue);
        }
    }

    /**
     * Writes data to Downloads under the name the server row gave. A name that resolves outside
     * that folder is refused with a toast before anything is created. For example, "../notes.txt"
     * resolves to the parent of Downloads and is rejected.
     */
    private void saveToDownloads(byte[] data, String fileName) {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File myFile = new File(String.format("%s/%s", root.getAbsolutePath(), fileName));

        if (!isInsideFolder(root, myFile)) {
            Toast.makeText(this,
                    getString(SecondaryStringIds.fileSaveErrorMessage),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // mkdir creates only the last folder level and its result is not checked; a missing folder
        // makes the later open fail into the FileNotFoundException branch.
        if (!root.exists()) {
            root.mkdir();
        }
        // The dialog is built and shown with the target path before the bytes are written.
        Dialog mDialog = new FileDownloadDialog(this, fileName, myFile.getAbsolutePath());
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
        // If createNewFile fails the error is reported, but the write below still runs, because
        // FileOutputStream creates the file itself when it can.
        if (!myFile.exists()) {
            try {
                myFile.createNewFile();
            } catch (IOException e2) {
                StringWriter stringWriter = new StringWriter();
                e2.printStackTrace(new PrintWriter(stringWriter));
                String exceptionAsString = stringWriter.toString();
                ErrorReporter.report(this, "saveToFile", exceptionAsString, this.requestQueue);
            }
        }

        try (FileOutputStream output = new FileOutputStream(myFile)) {
            output.write(data);
            output.flush();
            output.close();

            Toast.makeText(this,
                    getString(SecondaryStringIds.fileSavedMessage),
                    Toast.LENGTH_LONG).show();
        } catch (FileNotFoundException e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            ErrorReporter.report(this, "saveToFile", exceptionAsString, this.requestQueue);

            Toast.makeText(this,
                    getString(SecondaryStringIds.fileNotFoundMessage),
                    Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            ErrorReporter.report(this, "saveToFile", exceptionAsString, this.requestQueue);

            Toast.makeText(this,
                    getString(SecondaryStringIds.fileSaveErrorMessage),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares canonical paths, which resolve ".." segments and links. The separator added to the
     * folder path stops a sibling folder such as "Downloads2" from matching the prefix
     * "Downloads". When a path cannot be resolved, the method answers false, so the file is
     * refused.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Lets the user pick a file of any MIME type through a chooser; request code 100 is the value
     * onActivityResult checks.
     */
    private void openFilePicker() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra("return-data", true);

        startActivityForResult(Intent.createChooser(intent, "Complete action using"), 100);
    }

    /**
     * Posts the device type, the app version and "place<TAB>errorText". If the package lookup
     * fails, the version is sent empty. JSON errors are ignored, so the request still goes out
     * with whatever fields were set.
     */
    private void logError(Activity activity, String place, String errorText, RequestQueue requestQueue) {
        String apiUrl = getString(SecondaryStringIds.errorLogUrl);

        String appVersion = "";
        try {
            PackageManager manager = activity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore Error
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("deviceType", "android");
            obj.put("appVersion", appVersion);
            obj.put("stackTrace", place + "\t" + errorText);
        } catch (JSONException exception) {
            // Ignore Error
        }
        Request<JSONObject> req = new JsonObjectRequest(Request.Method.POST, apiUrl, obj,
                SupportActivity::onLogResponse, SupportActivity::onLogError);
        req.setRetryPolicy(new DefaultRetryPolicy(600000, 1, 1.0f));
        requestQueue.add(req);
    }

    /**
     * Sends the file together with whatever text is in the input box at that moment;
     * onAttachmentSent clears the box on success.
     */
    private void sendAttachment(String encodedAttachment, String attachmentName) {
        String apiUrl = this.getString(SecondaryStringIds.supportChatUrl);
        EditText controlText = findViewById(SecondaryViewIds.messageInput);
        String chatText = controlText.getText().toString();
        String participant = this.username;
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", "addChat");
            obj.put("username", participant);
            obj.put("chatText", chatText);
            obj.put("participant", therapistUsername);
            obj.put("attachment", encodedAttachment);
            obj.put("attachmentName", attachmentName);
        } catch (JSONException e) {
            Toast.makeText(this.activity, getString(SecondaryStringIds.errorMessage), Toast.LENGTH_LONG).show();

            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            logError(this.activity, "populateSupportChats", exceptionAsString, this.requestQueue);
        }
        this.showLoading();
        Request<JSONObject> req = new JsonObjectRequest(Request.Method.POST, apiUrl, obj,
                response -> this.onAttachmentSent(controlText, response), this::onAttachmentSendError);
        req.setRetryPolicy(new DefaultRetryPolicy(600000, 1, 1.0f));
        this.requestQueue.add(req);
    }

    /**
     * API 21 and later use the asynchronous removeAllCookies with a callback, and older versions
     * use the synchronous removeAllCookie. Any exception is captured into a string and then
     * dropped.
     */
    protected void clearCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.removeAllCookies(SupportActivity::onCookiesRemoved);
                } else {
                    cookieManager.removeAllCookie();
                }
            }
        } catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
        }
    }

    /**
     * Copies the stream into memory in reads of up to 1024 bytes until read returns -1. For
     * example, a 2500-byte file typically takes reads of 1024, 1024 and 452 bytes. The caller owns
     * the stream and closes it.
     */
    public byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer  = new byte[1024];

        int length;
        while ((length = inputStream.read(buffer)) != -1)
        {
            byteArrayOutputStream.write(buffer, 0, length);
        }
        return byteArrayOutputStream.toByteArray();

    }

    /**
     * Hides the overlay; this does nothing until onCreate has found the view.
     */
    public void hideLoading() {
        if (loadingOverlay != null)
            loadingOverlay.setVisibility(View.GONE);
    }

    /**
     * Clears the cookies and the three preference files, then starts MainActivity with the logout
     * extra. NEW_TASK together with CLEAR_TASK removes every earlier activity from the task, so
     * Back cannot return to a signed-in screen.
     */
    protected void logout() {
        // Clear Own Cookies
        this.clearCookies();

        SharedPreferences preferences = this.getSharedPreferences(
                getString(SecondaryStringIds.sessionPreferencesName), Context.MODE_PRIVATE);
        preferences.edit().clear().apply();

        preferences = this.getSharedPreferences(
                getString(SecondaryStringIds.userPreferencesName), Context.MODE_PRIVATE);
        preferences.edit().clear().apply();

        preferences = this.getSharedPreferences(
                getString(SecondaryStringIds.settingsPreferencesName), Context.MODE_PRIVATE);
        preferences.edit().clear().apply();

        Intent onStartIntent = new Intent(this, MainActivity.class);
        onStartIntent.putExtra(getString(SecondaryStringIds.logoutExtraKey), getString(SecondaryStringIds.logoutExtraValue));
        onStartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(onStartIntent);
        this.finish();
    }

    public void showLoading() {
        if (loadingOverlay != null)
            loadingOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only on request code 100 with RESULT_OK. The file name comes from the DISPLAY_NAME
     * column of the first row the content query returns. A zero-byte file encodes to an empty
     * string, and an unreadable file resets the string to empty, so neither is sent.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            String fileName = returnCursor.getString(nameIndex);
            returnCursor.close();
            String encoded = this.readAttachmentAsBase64(uri);
            if (!encoded.isEmpty())
                this.sendAttachment(encoded, fileName);
        }
    }

    /**
     * The night mode is chosen before super.onCreate so the theme applies as the activity is
     * created. When the "from" extra equals "therapist" (ignoring case), the user comes from the
     * session and the status from the string extra "online"; otherwise both come from the
     * "username" extra and the boolean "active". Any exception ends in logError.
     */
    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        try {
            SessionManager manager = SessionManager.getInstance(this);
            if (manager.getBoolean("darkTheme")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }

            this.requestQueue = Volley.newRequestQueue(this);
            super.onCreate(savedInstanceState);
            this.setContentView(LayoutIds.activitySupport);

            TextView txtName = findViewById(SecondaryViewIds.participantNameText);
            TextView txtStatus = findViewById(SecondaryViewIds.onlineStatusText);

            ImageView backBtn = findViewById(SecondaryViewIds.backButton);
            ImageButton attachBtn = findViewById(SecondaryViewIds.attachButton);

            this.avatarView = findViewById(SecondaryViewIds.profilePhoto);

            backBtn.setOnClickListener(this::onBackClicked);
            attachBtn.setOnClickListener(this::onAttachClicked);

            AccountTier.fromString(SessionManager.getInstance(this).get("Role"));

            // The "from" extra must be present, because calling equalsIgnoreCase on a missing
            // extra throws; the catch below then logs the error.
            if (getIntent().getStringExtra("from").equalsIgnoreCase("therapist")) {
                username = SessionManager.getInstance(SupportActivity.this).get("Username");
                if (!getIntent().getStringExtra("online").equalsIgnoreCase("true")) {
                    txtStatus.setText("Offline");
                } else {
                    txtStatus.setText("Online");
                }
            } else {
                username = getIntent().getStringExtra("username");
                if (!getIntent().getExtras().getBoolean("active")) {
                    txtStatus.setText("Offline");
                } else {
                    txtStatus.setText("Online");
                }
            }

            String participant = getIntent().getStringExtra("participant");

            therapistUsername = getIntent().getStringExtra("therapist_username");
            loadTherapistDetails(therapistUsername, username);

            if (participant != null) {
                // An empty name is shown as "Anonymous"; a missing extra leaves the label as the
                // layout defines it.
                participant = participant.isEmpty() ? "Anonymous" : participant;
                txtName.setText(participant);
            }

            this.activity = this;
            this.loadingOverlay = findViewById(SecondaryViewIds.loadingOverlay);
            // The overlay starts hidden, then markChatRead and loadChats(true) show it until their
            // replies arrive.
            this.loadingOverlay.setVisibility(View.GONE);

            markChatRead(username, therapistUsername);
            this.loadChats(true);
        } catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            logError(this, "onCreate", exceptionAsString, requestQueue);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppMenus.supportMenu, menu);
        return true;
    }

    /**
     * Every menu item, whatever its id, logs the user out.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        logout();
        return true;
    }

    @Override
    protected void onPause() {
        // Removing the pending run breaks the refreshChats chain, so no polling happens while the
        // screen is paused.
        this.refreshHandler.removeCallbacks(this.refreshTask);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Poll for new chat messages every 30 seconds while visible
        this.refreshTask = this::refreshChats;
        // The first poll comes 30 s after resuming, not immediately.
        this.refreshHandler.postDelayed(this.refreshTask, 30000L);
        super.onResume();
    }

    @Override
    public void onStop() {
        // Cancels the queued requests whose tag is this activity.
        this.requestQueue.cancelAll(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The screen's queue and its threads end with it
        this.requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Empty text shows a short toast and sends nothing; otherwise the message goes to the
     * therapist, and onMessageSent reloads the list and clears the box.
     */
    public void onSubmit(View sender) {
        EditText controlText = findViewById(SecondaryViewIds.messageInput);
        String chatText = controlText.getText().toString();
        String apiUrl = getString(SecondaryStringIds.supportChatUrl);
        if (chatText.isEmpty()) {
            Toast.makeText(this.activity, "Please Enter Some Message", Toast.LENGTH_SHORT).show();
        } else {
            JSONObject obj = new JSONObject();
            try {
                obj.put("action", "addChat");
                obj.put("username", username);
                obj.put("chatText", chatText);
                obj.put("participant", therapistUsername);
            } catch (JSONException e) {
                Toast.makeText(this.activity, getString(SecondaryStringIds.errorMessage), Toast.LENGTH_LONG).show();

                StringWriter stringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(stringWriter));
                String exceptionAsString = stringWriter.toString();
                logError(this.activity, "onSubmit", exceptionAsString, this.requestQueue);
            }
            this.showLoading();
            Request<JSONObject> req = new JsonObjectRequest(Request.Method.POST, apiUrl, obj,
                    response -> this.onMessageSent(controlText, response), this::onMessageSendError);
            req.setRetryPolicy(new DefaultRetryPolicy(600000, 1, 1.0f));
            this.requestQueue.add(req);
        }
    }

    /**
     * Shows the overlay and posts a getAttachment request for one chat row; the returned bytes are
     * saved under fileName by onAttachmentDownloaded.
     */
    @Override
    public void downloadAttachment(int chatId, final String fileName) {
        try {
            this.showLoading();
            String apiUrl = this.getString(SecondaryStringIds.supportChatUrl);
            Request<byte[]> req = new AttachmentRequest(chatId, Request.Method.POST, apiUrl,
                    data -> this.onAttachmentDownloaded(fileName, data),
                    this::onAttachmentDownloadError, null);

            req.setRetryPolicy(new DefaultRetryPolicy(600000, 1, 1.0f));
            this.requestQueue.add(req);
        } catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            String exceptionAsString = stringWriter.toString();
            ErrorReporter.report(this, "downloadAttachment", exceptionAsString, this.requestQueue);
        }
    }

    /**
     * A Volley request that sends a fixed JSON body and passes the raw response bytes to its
     * listener without parsing them.
     */
    static class AttachmentRequest
            extends Request<byte[]> {

        private final Response.Listener<byte[]> listener;

        private final int chatId;

        public AttachmentRequest(int chatId, int method, String url, Response.Listener<byte[]> listener,
                                 Response.ErrorListener errorListener, HashMap<String, String> headers) {
            super(method, url, errorListener);
            this.listener = listener;
            this.chatId = chatId;
        }

        /**
         * Volley calls this when it sends the request; the JSON is built each time and sent as
         * UTF-8 bytes.
         */
        @Override
        public byte[] getBody() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("action", "getAttachment");
                obj.put("supportChatId", chatId);
            } catch (JSONException e) {
            }
            return obj.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/octet-stream");
            return headers;
        }

        /**
         * Returns the body bytes unchanged for every response Volley treats as a success, with
         * cache entries taken from the response headers.
         */
        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] data) {
            // Volley delivers responses on the main thread, so the listener can touch views and
            // show dialogs.
            this.listener.onResponse(data);
        }
    }
}
