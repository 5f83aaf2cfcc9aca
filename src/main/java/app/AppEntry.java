/*
 * Application subclass that calls AppInitializer.install on itself right after its base context is
 * attached.
 */
package app;

import android.app.Application;
import android.content.Context;

public class AppEntry extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppInitializer.install(this);
    }

}
