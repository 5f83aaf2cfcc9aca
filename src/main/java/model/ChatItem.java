/*
 * Immutable summary of one conversation row, built once through the constructor and read through
 * getters: participant id, a name map, last message and its time, the counsellor's username, a
 * list of read flags, a list of senders and an active flag.
 */
package model;

/** One conversation of the chat list. */
public class ChatItem {
    private final String participantId;
    /**
     * Stored and returned as the same map instance the constructor received, so changes a caller
     * makes to that map show up through this item.
     */
    private final java.util.HashMap<String, String> names;
    private final String lastMessage;
    private final String time;
    private final String therapistUsername;
    /**
     * Both lists are kept as passed in; nothing here checks that they have matching lengths.
     */
    private final java.util.List<Boolean> readFlags;
    private final boolean active;
    private final java.util.List<String> senders;

    /**
     * Takes no copies and does no null checks; every argument is stored exactly as given.
     */
    public ChatItem(String participantId, java.util.HashMap<String, String> names, String lastMessage, String time, String therapistUsername, java.util.List<Boolean> readFlags, boolean active, java.util.List<String> senders) {
        this.participantId = participantId;
        this.names = names;
        this.lastMessage = lastMessage;
        this.time = time;
        this.therapistUsername = therapistUsername;
        this.readFlags = readFlags;
        this.active = active;
        this.senders = senders;
    }

    public String getParticipantId() {
        return participantId;
    }

    public java.util.HashMap<String, String> getNames() {
        return names;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getTime() {
        return time;
    }

    public String getTherapistUsername() {
        return therapistUsername;
    }

    public java.util.List<Boolean> getReadFlags() {
        return readFlags;
    }

    public boolean isActive() {
        return active;
    }

    public java.util.List<String> getSenders() {
        return senders;
    }
}
