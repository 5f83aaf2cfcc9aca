/*
 * Mutable record for one schedule entry, filled field by field through setters and read by the
 * adapter through getters; no value is checked.
 */
package schedule;

public class ScheduleItem {

    private int recordId;
    private String title;
    private String dateTime;
    private String author;
    /**
     * The adapter treats any value other than the text "null" as an attachment to show and
     * download.
     */
    private String note;

    public String getNote() {
        return note;
    }

    public int getRecordId() {
        return recordId;
    }

    public String getTitle() {
        return title;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getAuthor() {
        return author;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

}
