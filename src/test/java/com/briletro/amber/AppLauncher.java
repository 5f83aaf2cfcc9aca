/*
 * Starts the client or counsellor main activity under Robolectric against the backend from Screens
 * and prints the visible content of its first screen as text. start picks the activity from the
 * app system property, lets the main looper run queued work, prints title and class, then hands
 * the window's decor view to print, which walks it depth first.
 */
package com.briletro.amber;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briletro.amber.ui.activity.MainActivityTherapist;
import com.briletro.eupathylib.ui.activity.MainActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts one app in Robolectric, its host, with the backend replacement running, and prints what
 * its first screen shows.
 * Run by name only (README): mvn -q test -Dtest=AppLauncher -Dapp=client|counsellor
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        Screens.backend();
        // Only the exact value counsellor selects the counsellor app; any other value, or none,
        // starts the client app.
        boolean counsellor = "counsellor".equals(System.getProperty("app"));
        Class<? extends MainActivity> app = counsellor ? MainActivityTherapist.class : MainActivity.class;
        Activity activity = Robolectric.buildActivity(app).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning here skips the hidden view's whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextInputLayout) {
            System.out.println("[field] " + ((TextInputLayout) view).getHint());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[button] " + view.getContentDescription());
        }
        // A TextInputLayout's children are not walked, so its inner field is not printed again
        // after the hint.
        if (view instanceof ViewGroup && !(view instanceof TextInputLayout)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
