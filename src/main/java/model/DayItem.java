package model;

/** A day of the month strip: year, day of month, day of week, month (0-based, its index) and position. */
public class DayItem {
    private final int year;
    private final String day;
    private final String title;
    private final String index;
    private final int position;

    public DayItem(int year, String day, String title, String index, int position) {
        this.year = year;
        this.day = day;
        this.title = title;
        this.index = index;
        this.position = position;
    }

    public int getYear() {
        return year;
    }

    public String getDay() {
        return day;
    }

    public String getTitle() {
        return title;
    }

    public String getIndex() {
        return index;
    }

    public int getPosition() {
        return position;
    }

    /** The day of month, shown under the weekday. */
    public String getSubtitle() {
        return day;
    }
}
