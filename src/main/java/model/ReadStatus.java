package model;

/** A booked appointment: its day, its id and the local slot it takes; its value is the id. */
public class ReadStatus {
    private final String time;
    private final int value;
    private final int threadId;
    private final String username;

    public ReadStatus(String time, int value, int threadId, String username) {
        this.time = time;
        this.value = value;
        this.threadId = threadId;
        this.username = username;
    }

    public String getTime() {
        return time;
    }

    public int getValue() {
        return value;
    }

    public int getThreadId() {
        return threadId;
    }

    public String getUsername() {
        return username;
    }
}
