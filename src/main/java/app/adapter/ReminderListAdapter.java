/*
 * Binds a list of Reminder objects to rows from the reminder_item layout. It sets each row's
 * message text and hands that row's reminder to the ReminderDeleteListener when its delete view is
 * clicked; the adapter itself never removes the reminder.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.RequestQueue;

import java.util.ArrayList;

import app.res.LayoutIds;
import app.res.ViewIds;
import model.Reminder;
import util.ReminderDeleteListener;

/** The reminder rows: the message and a button that clears the reminder. */
public class ReminderListAdapter extends ArrayAdapter<Reminder> {
    private final ReminderDeleteListener listener;

    public ReminderListAdapter(Activity activity, ArrayList<Reminder> reminders, ReminderDeleteListener listener, RequestQueue requestQueue) {
        super(activity, LayoutIds.reminderItem, reminders);
        this.listener = listener;
    }

    @Override
    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(LayoutIds.reminderItem, parent, false);
        Reminder reminder = getItem(position);
        ((TextView) view.findViewById(ViewIds.reminderMessage)).setText(reminder.getMessage());
        // The click listener is replaced on every bind, so a recycled row deletes the reminder now
        // at its position rather than the one it showed before.
        view.findViewById(ViewIds.reminderDelete).setOnClickListener(v -> listener.deleteReminder(reminder));
        return view;
    }
}
