/*
 * Reparses a date-time text in the device's default time zone and writes it back in GMT with the
 * same pattern; an unparseable text is reported and returned unchanged.
 */
package util;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Turns a local "yyyy-MM-dd HH:mm" date and time into the server's GMT one, of the same form. */
public class MessageFormatter {

    public static String formatDate(String localDateTime, RequestQueue requestQueue, Context context) {
        // No zone is set on this formatter, so it reads in the device default; on a device at
        // GMT+2, 10:30 becomes 08:30.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return gmt.format(local.parse(localDateTime));
        } catch (ParseException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(context, "formatDate", errors.toString(), requestQueue);
            // Returns the caller's own text so the caller still gets a string.
            return localDateTime;
        }
    }
}
