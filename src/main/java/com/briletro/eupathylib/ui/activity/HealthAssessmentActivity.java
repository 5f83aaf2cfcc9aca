/*
 * Shows the health assessment page, whose URL comes from a string resource, in a WebView with
 * JavaScript enabled and keeps link clicks inside that view. The action bar's up button closes the
 * screen.
 */
package com.briletro.eupathylib.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import app.res.AppDrawables;
import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryStringIds;

import app.ui.LocaleActivity;

public class HealthAssessmentActivity extends LocaleActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.healthAssessmentLayout);

        String healthAssessmentURL = getString(SecondaryStringIds.healthAssessmentUrl);

        WebView myWebView = findViewById(SecondaryViewIds.healthAssessmentWebView);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        myWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Scrollbars overlay the content and stay visible instead of fading out.
        myWebView.setScrollbarFadingEnabled(false);
        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the clicked URL itself instead of handing
                // it to another app.
                return false;
            }
        });
        myWebView.loadUrl(healthAssessmentURL);


        final ActionBar actionBar = this.getSupportActionBar(); // calling the action bar
        actionBar.setHomeAsUpIndicator(AppDrawables.homeIcon);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // The up button closes this screen and returns to the previous one.
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
