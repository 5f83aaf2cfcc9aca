/*
 * Starts each app's main activity under Robolectric and checks its login screen through one shared
 * assertion: a four-page pager whose page 1 shows the login fields, and a default cookie handler
 * that is a CookieManager, which is JVM-wide state.
 */
package com.briletro.amber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.briletro.amber.ui.activity.MainActivityTherapist;
import com.briletro.eupathylib.ui.activity.MainActivity;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Each app's launcher starts on the login screen with the login form's fields. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static void assertLoginScreen(Activity activity) {
        // Idling the main looper runs work the activity posted during setup, before the pager is
        // inspected.
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.horizontalViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        // The login form is on page 1; after switching, another idle lets the pager lay it out so
        // isShown can be true.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        for (int id : new int[] {R.id.loginUsername, R.id.loginPassword, R.id.rememberMe, R.id.loginButton}) {
            View view = activity.findViewById(id);
            assertNotNull(view);
            assertTrue(view.isShown());
        }
        assertTrue(CookieHandler.getDefault() instanceof CookieManager);
    }

    @Test
    public void clientAppStartsOnLogin() {
        assertLoginScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void counsellorAppStartsOnLogin() {
        assertLoginScreen(Robolectric.buildActivity(MainActivityTherapist.class).setup().get());
    }
}
