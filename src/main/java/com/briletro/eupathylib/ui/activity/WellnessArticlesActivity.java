/*
 * Shows a web page inside the screen. onCreate inflates the layout, reads the page address from a
 * string resource, turns JavaScript on in the WebView, gives it overlay scroll bars that stay
 * visible, and loads the page. The toolbar's home arrow ends the screen and returns to whichever
 * activity started it.
 */
package com.briletro.eupathylib.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import app.res.AppDrawables;
import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryStringIds;

import app.ui.LocaleActivity;

public class WellnessArticlesActivity extends LocaleActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityWellnessArticles);
        String url = getString(SecondaryStringIds.wellnessArticlesUrl);
        WebView webView = findViewById(SecondaryViewIds.articlesWebView);
        // Turning JavaScript on is the reason the SetJavaScriptEnabled lint warning is suppressed
        // on onCreate.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Ensure that all links open within the WebView
                return false;
            }
        });
        // The client is set before loading, so navigation from the first page onward already goes
        // through it.
        webView.loadUrl(url);

        // Show the back button in the Toolbar
        ActionBar actionBar = getSupportActionBar();
        // Needs the activity's theme to supply an action bar, because getSupportActionBar returns
        // null when there is none.
        actionBar.setHomeAsUpIndicator(AppDrawables.homeIcon);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the toolbar gives its up arrow; every other item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish(); // Go back to the previous activity
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
