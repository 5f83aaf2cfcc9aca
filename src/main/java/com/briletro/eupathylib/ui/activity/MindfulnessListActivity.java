/*
 * Shows a two-column grid of albums fetched from a server. onCreate creates a Volley queue for
 * this screen and posts a getAlbums request. onAlbumsLoaded turns each entry of result.data into a
 * MindfulnessItem and hands the list to a new MindfulnessAdapter. showLoading and hideLoading
 * toggle an overlay around the request. loadThumbnail sends image requests through the same queue,
 * and onDestroy stops that queue. The shared Cast context is fetched in onCreate and returned by
 * getCastContext.
 */
package com.briletro.eupathylib.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.AppDrawables;
import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryStringIds;

import app.ui.LocaleActivity;

import app.adapter.MindfulnessAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import model.MindfulnessItem;

import util.ErrorReporter;

import com.google.android.gms.cast.framework.CastContext;

public class MindfulnessListActivity extends LocaleActivity {

    protected FrameLayout loadingLayout;
    private RecyclerView recyclerView;
    /**
     * Created empty in onCreate before the request is sent; onAlbumsLoaded appends to it and gives
     * it to the adapter.
     */
    private List<MindfulnessItem> items = null;
    private CastContext castContext;

    /**
     * One queue per screen, created in onCreate and stopped in onDestroy; thumbnails and error
     * reports also use it.
     */
    protected RequestQueue requestQueue;
    private void loadAlbums() {
        String urlAlbums = getString(SecondaryStringIds.albumsUrl);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("action", "getAlbums");
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(MindfulnessListActivity.this, "getListMindfulMusic", errors.toString(),requestQueue);
        }
        showLoading();
        JsonObjectRequest albumsRequest = new JsonObjectRequest(Request.Method.POST, urlAlbums, jsonParams,
                response -> onAlbumsLoaded(response),
                error -> onAlbumsError(error));
        // The timeout is 60000 ms, with one retry and a backoff multiplier of 1, so the retry also
        // waits 60 s. An unreachable server can keep the overlay up for about two minutes before
        // onAlbumsError runs.
        albumsRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        requestQueue.add(albumsRequest);
    }

    /**
     * The new thread only enqueues the request. Volley decodes the bitmap and calls the listener,
     * which sets the image.
     */
    public static void loadThumbnail(final ImageView imageView, final String imageUrl, MindfulnessListActivity activity) {
        new Thread(() -> loadBitmap(activity, imageUrl, imageView)).start();
    }

    /**
     * Each call uses the screen's own RequestQueue. Bitmaps are scaled down to fit within 1024x1024.
     * There is no error listener, so a failed load leaves the view unchanged.
     */
    private static void loadBitmap(MindfulnessListActivity activity, String imageUrl, final ImageView imageView) {
        activity.requestQueue.add(
                new ImageRequest(imageUrl, bitmap -> imageView.setImageBitmap(bitmap), 1024, 1024, null, null));

    }
    /**
     * Expects {result: {success, data: [...]}}. success is fetched as a string and parsed, so a
     * JSON true counts and any other value leaves the grid empty with no message. Any Throwable is
     * reported, and finally always hides the overlay.
     */
    private void onAlbumsLoaded(JSONObject response){
        JSONObject values;
        try {
            values = (JSONObject) response.get("result");
            if (Boolean.parseBoolean(values.getString("success"))) {
                JSONArray data = (JSONArray) values.get("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject dataInfo = data.getJSONObject(i);
                    // All four keys are read with getString, so an entry missing one throws.
                    // Entries added before it stay in items, but no adapter is set.
                    items.add(new MindfulnessItem(dataInfo.getString("photoURL"), dataInfo.getString("videoURL"), dataInfo.getString("id"), dataInfo.getString("title")));
                }
                MindfulnessAdapter adapter = new MindfulnessAdapter(MindfulnessListActivity.this, items, requestQueue);
                recyclerView.setAdapter(adapter);
            }
        } catch (Throwable t) {
            StringWriter errors = new StringWriter();
            t.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(MindfulnessListActivity.this, "getListMindfulMusic", errors.toString(),requestQueue);
        } finally {
            hideLoading();
        }
    }

    /**
     * A timeout or network failure, after the retry, hides the overlay and shows a long toast;
     * nothing is reported.
     */
    private void onAlbumsError(VolleyError error){
        hideLoading();
        Toast.makeText(this, getString(SecondaryStringIds.connectionErrorMessage), Toast.LENGTH_LONG).show();
    }
    @Override
    protected void onDestroy() {
        // The screen's queue and its threads end with it
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.mindfulnessList);

        loadingLayout = findViewById(SecondaryViewIds.loadingFrame);
        loadingLayout.setVisibility(View.GONE);

        items = new ArrayList<>();
        requestQueue = Volley.newRequestQueue(this);
        // The queue must exist before this call enqueues on it. The response is handled later,
        // after onCreate has set recyclerView.
        loadAlbums();
        castContext = CastContext.getSharedInstance(this);
        recyclerView = findViewById(SecondaryViewIds.mindfulnessRecycler);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(AppDrawables.homeIcon);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public CastContext getCastContext() {
        return castContext;
    }

    public void hideLoading() {
        if (loadingLayout != null)
            loadingLayout.setVisibility(View.GONE);
    }

    public void showLoading() {
        if (loadingLayout != null)
            loadingLayout.setVisibility(View.VISIBLE);
    }
}
