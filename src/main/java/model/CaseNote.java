/*
 * Immutable note record holding the username and name it belongs to plus the note text, all set
 * once in the constructor and only read afterwards.
 */
package model;

/** A counsellor's note on a client. */
public class CaseNote {
    private final String username;
    private final String name;
    private final String note;

    public CaseNote(String username, String name, String note) {
        this.username = username;
        this.name = name;
        this.note = note;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }
}
