package model;

/** The status of one row of a ThreadStatusAdapter: read (taken) or not, and its value. */
public class ThreadStatus {
    private final int threadId;
    private final boolean read;
    private final String value;

    public ThreadStatus(int threadId, boolean read, String value) {
        this.threadId = threadId;
        this.read = read;
        this.value = value;
    }

    public int getThreadId() {
        return threadId;
    }

    public boolean isRead() {
        return read;
    }

    public String getValue() {
        return value;
    }
}
