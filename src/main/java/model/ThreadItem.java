package model;

/** A row of a list: a title, its subtitle and its number (a half-hour slot, 1..48). */
public class ThreadItem {
    private final String title;
    private final String subtitle;
    private final int id;

    public ThreadItem(String title, String subtitle, int id) {
        this.title = title;
        this.subtitle = subtitle;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getId() {
        return id;
    }
}
