/*
 * Lists the user's support conversations, one row per other party. onCreate reads the username
 * from SessionManager, wires the views and calls loadChats, which shows the loading overlay and
 * posts a getDetails request. onChatsLoaded receives a flat list of messages, groups them by the
 * person on the other side, builds one ChatItem per person from that group's last message and
 * hands the list to a ChatListAdapter. The overlay is hidden after a response, whether parsing
 * worked or not, and on network error. Bottom navigation and the options menu switch to other
 * screens, and the bottom bar is re-highlighted on Chats whenever the screen restarts.
 */
package com.briletro.eupathylib.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import app.res.AppDrawables;
import app.res.AppMenus;
import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryStringIds;

import app.ui.LocaleActivity;

import app.adapter.ChatListAdapter;

import model.AccountTier;
import model.ChatItem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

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

public class ChatListActivity extends LocaleActivity {
    /**
     * Created in onCreate and only appended to; loadChats does not clear it, so a repeated load
     * adds rows after the existing ones.
     */
    protected List<ChatItem> chatItems;
    protected ListView chatListView;
    protected ImageView addChatButton;
    private String username;
    protected AccountTier userRole;
    protected RequestQueue requestQueue;
    public ChatListAdapter chatAdapter;
    private BottomNavigationView bottomNavigation;
    private FrameLayout loadingLayout;

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" server time as GMT and returns it in the device zone, so
     * 23:30:00 GMT on a GMT+2 device becomes 01:30:00 of the following day.
     */
    private String convertToLocalTime(String time) {
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        iso8601Format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = null;
        try {
            date = iso8601Format.parse(time);
        } catch(Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(this, "getLocalTime", errors.toString(), requestQueue);
        }

        // No zone set here, so the device default zone is used for the output.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return sdf.format(date);
    }

    private void onChatsLoaded(String username, JSONObject response) {
        try {
            JSONObject result = (JSONObject) response.get("result");
            boolean success = Boolean.parseBoolean(result.getString("success"));

            if (success) {
                JSONObject support;
                String[] responseData;
                JSONArray supportData = result.getJSONArray("supportChats");
                // One entry per message, holding the name of the other party in that message, or
                // null.
                responseData = new String[supportData.length()];

                for (int i = 0; i < supportData.length(); i++) {
                    support = supportData.getJSONObject(i);
                    // Whichever of participant and username is not the current user (compared
                    // ignoring case) is taken as the other party.
                    if(!support.getString("participant").equalsIgnoreCase(username)) {
                        responseData[i] = support.getString("participant");
                    }
                    else
                    {
                        // A message where both fields equal the current user yields no party and
                        // leaves its entry null, removed by the filter below.
                        if(support.getString("username").equalsIgnoreCase(username)) {
                        }
                        else
                        {
                            responseData[i] = support.getString("username");
                        }
                    }
                }

                // Remove null and 0-length strings
                List<String> list = new ArrayList<>();
                for (String s : responseData) {
                    if (s != null && s.length() > 0) {
                        list.add(s);
                    }
                }
                responseData = list.toArray(new String[0]);

                // The HashSet removes exact duplicates (case-sensitive, unlike the comparisons
                // above) and its iteration order decides the row order, not message time.
                Set<String> uniqueValues = new HashSet<>(Arrays.asList(responseData));
                String[] filteredResponseData = uniqueValues.toArray(new String[0]);

                // Group messages for each participant into chat list.
                for (int i = 0; i < filteredResponseData.length; i++) {
                    List<String> listChats = new ArrayList<String>();
                    List<String> listDate = new ArrayList<String>();
                    List<String> listParticipants = new ArrayList<String>();
                    List<Boolean> readFlag = new ArrayList<Boolean>();
                    HashMap<String, String> nameMap = new HashMap<String, String>();
                    // Sized for all parties but only index i is written per pass, taking the
                    // active value of the last matching message.
                    boolean[] activeFlag = new boolean[filteredResponseData.length];
                    // Full chat will contain readFlag, message, datetime and users.

                    for (int j = 0; j < supportData.length(); j++) {
                        support = supportData.getJSONObject(j);
                        // A message belongs to this party if the party appears as either
                        // participant or username, ignoring case.
                        if (support.getString("participant").equalsIgnoreCase(filteredResponseData[i])
                                || support.getString("username").equalsIgnoreCase(filteredResponseData[i])) {
                            String supportDate = convertToLocalTime(support.getString("entryTime"));
                            listDate.add(supportDate); // Latest date should be compared
                            listChats.add(support.getString("chatText"));
                            listParticipants.add(support.getString("participant"));
                            nameMap.put(support.getString("participant"), support.getString("name"));
                            readFlag.add(support.getBoolean("readFlag"));
                            activeFlag[i] = support.getBoolean("active");
                        }
                    }

                    // The row shows the text and time of the last matching message in server
                    // order; for a local time ending in 14:05:09, substring(11, 16) gives "14:05"
                    // and hour "14" adds "PM", giving "14:05 PM".
                    chatItems.add(new ChatItem(filteredResponseData[i], nameMap, listChats.get(listChats.size() - 1),
                            listDate.get(listDate.size() - 1).substring(11, 16) + " " + getAmPm(listDate.get(listDate.size() - 1).substring(11, 13)),
                            filteredResponseData[i], readFlag, activeFlag[i], listParticipants));

                }

                // The adapter is rebuilt with the whole list on each successful load.
                chatAdapter = new ChatListAdapter(this, LayoutIds.chatItemLayout, chatItems, username, requestQueue);
                chatListView.setAdapter(chatAdapter);
            }
        }
        catch (Throwable e) {
            // If reporting itself throws, the overlay is hidden before rethrowing; otherwise
            // execution falls through to the hideLoading call after the catch.
            try {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                ErrorReporter.report(this, "getAllListChats", errors.toString(), requestQueue);
            } catch (Throwable reportError) {
                hideLoading();
                throw reportError;
            }
        }
        hideLoading();
    }

    private void onChatsLoadError(VolleyError error) {
        hideLoading();
        StringWriter errors = new StringWriter();
        error.printStackTrace(new PrintWriter(errors));
        ErrorReporter.report(this, "getAllListChats", errors.toString(), requestQueue);
    }

    /**
     * Each branch returns true so the tapped item is shown as selected; the Chats item and unknown
     * ids start nothing because this screen is already Chats.
     */
    private final NavigationBarView.OnItemSelectedListener navListener = item -> {
        Intent i;
        if(item.getItemId() == SecondaryViewIds.navDashboard) {
            i =new Intent(ChatListActivity.this, DashboardActivity.class);
            startActivity(i);
            return true;
        }

        if(item.getItemId() == SecondaryViewIds.navChats) {
            return true;
        }

        if(item.getItemId() == SecondaryViewIds.navTherapists){
            i =new Intent(ChatListActivity.this, TherapistActivity.class);
            startActivity(i);
            return true;
        }

        if(item.getItemId() == SecondaryViewIds.navAppointments) {
            i =new Intent(ChatListActivity.this, ShowBookedAppointmentsActivity.class);
            startActivity(i);
            return true;
        }

        if(item.getItemId() == SecondaryViewIds.navProfile) {
            i =new Intent(ChatListActivity.this, UpdateProfileActivity.class);
            startActivity(i);
            return true;
        }
        return true;
    };

    private void onAddChatClicked(View v) {
        final Intent therapistIntent = new Intent(this, TherapistActivity.class);
        startActivity(therapistIntent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.chatListLayout);
        // The session username is the one sent in the request and used to find the other party in
        // each message.
        username = SessionManager.getInstance(this).get("Username");
        userRole = AccountTier.fromString(SessionManager.getInstance(this).get("Role"));

        requestQueue = Volley.newRequestQueue(ChatListActivity.this);

        loadingLayout = findViewById(SecondaryViewIds.loadingOverlay);
        // Starts hidden; loadChats shows it just before the request is queued.
        loadingLayout.setVisibility(View.GONE);
        addChatButton = this.findViewById(SecondaryViewIds.addChatButton);
        chatListView = this.findViewById(SecondaryViewIds.chatListView);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(AppDrawables.homeIcon);
        actionBar.setDisplayHomeAsUpEnabled(true);

        chatItems = new ArrayList<ChatItem>();

        addChatButton.setOnClickListener(this::onAddChatClicked);
        loadChats(username);
        // Bottom Navigation View
        bottomNavigation = findViewById(SecondaryViewIds.bottomNavigation);
        // Selecting Chats before the listener is attached avoids any navigation; in onRestart the
        // listener is already attached, but the Chats branch does nothing.
        bottomNavigation.setSelectedItemId(SecondaryViewIds.navChats);
        bottomNavigation.setOnItemSelectedListener(navListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(AppMenus.chatMenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        // Opens reminders and still falls through to the superclass handler.
        if(item.getItemId() == SecondaryViewIds.menuReminders) {
            Intent intent = new Intent(this, RemindersActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restores the Chats highlight after the user returns from a screen opened through the
        // bottom bar.
        bottomNavigation.setSelectedItemId(SecondaryViewIds.navChats);
        bottomNavigation.setOnItemSelectedListener(navListener);
    }

    /**
     * Also overwrites the stored username, so callers can load chats for a different user.
     */
    protected void loadChats(String username) {
        this.username = username;
        try {
            String serviceUrl = getString(SecondaryStringIds.chatListUrl);

            JSONObject data = new JSONObject();
            try {
                data.put("action", "getDetails");
                data.put("username", username);
            } catch (JSONException e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                ErrorReporter.report(this, "getAllListChats", errors.toString(), requestQueue);
            }

            showLoading();
            Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST, serviceUrl, data,
                    response -> onChatsLoaded(username, response), error -> onChatsLoadError(error));

            // 1200000 ms is a 20-minute timeout; the single retry with multiplier 1.0 waits
            // 2400000 ms.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(1200000,
                    1,
                    1.0f));

            // Adding request to request queue
            requestQueue.add(jsonObjReq);
        }
        catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(this, "getAllListChats", errors.toString(), requestQueue);
        }

    }

    /**
     * Takes a two-digit 24-hour hour: "00" to "11" give "AM", "12" to "23" give "PM"; non-numeric
     * input throws NumberFormatException.
     */
    protected String getAmPm(String hour) {
        return Integer.parseInt(hour) >= 12 ? "PM":"AM";
    }

    /**
     * The null check covers calls made before onCreate has looked up the overlay.
     */
    public void hideLoading() {
        if(loadingLayout!=null)
            loadingLayout.setVisibility(View.GONE);

    }
    public void showLoading() {

        if(loadingLayout!=null)
            loadingLayout.setVisibility(View.VISIBLE);
    }

}
