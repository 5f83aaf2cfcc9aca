package util;

import model.Reminder;

/** Clears one reminder. */
public interface ReminderDeleteListener {
    void deleteReminder(Reminder reminder);
}
