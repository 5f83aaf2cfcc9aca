/*
 * Inflates the splash layout in onCreate; beyond LocaleActivity, the class adds nothing else.
 */
package com.briletro.eupathylib.ui.activity;

import android.os.Bundle;

import app.res.LayoutIds;

import app.ui.LocaleActivity;

public class SplashActivity extends LocaleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.splash);
    }
}
