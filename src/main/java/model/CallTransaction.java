/*
 * Holds one call record as four strings, kept exactly as given with no parsing or checks, so any
 * formatting of duration, amount or time is left to whoever displays or builds them.
 */
package model;

/** A call: its duration, amount, caller and local start time (yyyy-MM-dd HH:mm:ss). */
public class CallTransaction {
    private final String duration;
    private final String amount;
    private final String caller;
    private final String dateTime;

    public CallTransaction(String duration, String amount, String caller, String dateTime) {
        this.duration = duration;
        this.amount = amount;
        this.caller = caller;
        this.dateTime = dateTime;
    }

    public String getDuration() {
        return duration;
    }

    public String getAmount() {
        return amount;
    }

    public String getCaller() {
        return caller;
    }

    public String getDateTime() {
        return dateTime;
    }
}
