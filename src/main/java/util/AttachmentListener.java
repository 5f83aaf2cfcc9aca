package util;

/** Fetches a chat message's attachment. */
public interface AttachmentListener {
    void downloadAttachment(int chatId, String fileName);
}
