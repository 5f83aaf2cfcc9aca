package app.storage;

import android.content.Context;

/** Provides the storage's name: the application's package name. */
final class StorageModule {

    static String provideName(Context context) {
        return context.getPackageName();
    }
}
