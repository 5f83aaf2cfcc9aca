/*
 * Mutable reminder record filled through setters rather than a constructor; until a setter runs,
 * the strings read as null and the failure count as 0.
 */
package model;

/** A reminder of the reminder list. */
public class Reminder {
    private String id;
    private String operation;
    private String message;
    /**
     * Only stored and returned here; nothing in this class changes it on its own.
     */
    private int numberOfFailures;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getNumberOfFailures() {
        return numberOfFailures;
    }

    public void setNumberOfFailures(int numberOfFailures) {
        this.numberOfFailures = numberOfFailures;
    }
}
