package model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Walks the days of a month of this year, from its first day plus an offset. */
public class CalendarHelper {
    private final Calendar calendar = Calendar.getInstance();

    public CalendarHelper(int offsetDays, int month) {
        calendar.set(calendar.get(Calendar.YEAR), month, 1);
        calendar.add(Calendar.DAY_OF_MONTH, offsetDays);
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    /** 0-based, as Calendar numbers months. */
    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /** The short weekday name, such as "Mon". */
    public String getDayOfWeek() {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(calendar.getTime());
    }

    public void addDays(int days) {
        calendar.add(Calendar.DAY_OF_MONTH, days);
    }
}
