package com.briletro.amber;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.robolectric.shadows.ShadowLooper;

/** What the screen tests share: the in-process backend, typing, clicking and waiting. */
public final class Screens {
    private static Backend backend;
    private static final AtomicInteger counter = new AtomicInteger();

    private Screens() {
    }

    public static synchronized Backend backend() {
        if (backend == null) {
            try {
                backend = new Backend().start(8080);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    /** A username no other test uses. */
    public static String newName(String prefix) {
        return prefix + counter.incrementAndGet() + System.nanoTime() % 100000;
    }

    /**
     * Idles the main looper until the condition holds (the backend answers on other threads); the
     * looper's clock follows the real one, so delayed work such as polling runs.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Waits a little for answers that should not change anything. */
    public static void settle() {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Posts a JSON body to the backend as an administrator would, and returns the answer. */
    public static String post(String path, String json) {
        backend();
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://localhost:8080/" + path).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void register(String username, String password, String role) {
        post("register", "{\"username\":\"" + username + "\",\"email\":\"" + username + "@example.org\",\"password\":\""
                + password + "\",\"role\":\"" + role + "\"}");
        if ("gold".equals(role)) {
            backend().users.get(username).role = role; // paid only through a purchase, which the API never grants
        }
    }

    /** Signs in as the login screen does: the backend's session cookie, and the session store's keys. */
    public static void signIn(String username, String password) {
        String answer = post("login", "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
        String role = answer.replaceAll(".*\"role\":\"([^\"]*)\".*", "$1");
        util.SessionManager session = util.SessionManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        session.putString("Username", username);
        session.putString("Role", role);
        session.putString("Photo", "");
        if ("platinum".equals(role)) {
            session.putString("Th_Username", username);
            session.putString("Role_Therapist", role);
        }
    }

    /** Registers and signs in a new user of the role; returns the username. */
    public static String newUser(String prefix, String role) {
        String name = newName(prefix);
        register(name, "secret12", role);
        signIn(name, "secret12");
        return name;
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Turns the login screen's pager to a page. */
    public static void page(Activity activity, int page) {
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.horizontalViewPager)).setCurrentItem(page);
        settle();
    }

    /** Signs in through the login screen's own form. */
    public static void login(Activity activity, String username, String password, boolean remember) {
        page(activity, 1);
        type(activity, R.id.loginUsername, username);
        type(activity, R.id.loginPassword, password);
        if (remember) {
            click(activity, R.id.rememberMe);
        }
        click(activity, R.id.loginButton);
    }

    /** The document the file picker hands back. */
    public static class PickedFiles extends android.content.ContentProvider {
        static java.io.File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {"_display_name"});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(android.net.Uri uri) {
            return "application/pdf";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Makes the file the next one the file picker hands back, as content://picked/NAME. */
    public static void pick(java.io.File file) {
        org.robolectric.Robolectric.setupContentProvider(PickedFiles.class, "picked");
        PickedFiles.file = file;
    }
}
