package app;

import android.content.Context;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Process-wide setup: one cookie store for every HTTP request, so the backend knows
 * the signed-in caller by its session cookie.
 */
public class AppInitializer {

    public static void install(Context context) {
        if (!(CookieHandler.getDefault() instanceof CookieManager)) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }
}
