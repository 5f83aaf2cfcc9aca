/*
 * Binds schedule entries to list rows, with one layout for entries whose author matches the
 * current user and another for everyone else. Rows with a note show an icon. Tapping the icon
 * records that entry, then either asks for storage or media permissions or hands the entry's id
 * and note to an AttachmentListener for download. The permission answer arrives in
 * onRequestPermissionsResult, which reads the recorded entry, so openItem must run first. Binding
 * and callback failures show a toast and send the stack trace through ErrorReporter with the
 * shared RequestQueue.
 */
package schedule;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import util.AttachmentListener;
import util.ErrorReporter;

import com.android.volley.RequestQueue;

public class ScheduleAdapter extends ArrayAdapter<ScheduleItem> implements ActivityCompat.OnRequestPermissionsResultCallback {

    ScheduleItem currentItem;
    /**
     * The row whose attachment waits for the permission prompt's answer.
     */
    private ScheduleItem requestedItem;
    /**
     * These are requested on API 33 and later, and their order decides which result the callback
     * checks.
     */
    private String[] permissions = {"android.permission.READ_MEDIA_IMAGES", "android.permission" +
            ".READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO", "android.permission" +
            ".WRITE_EXTERNAL_STORAGE"};
    private final Activity activity;
    private ScheduleItem[] items;
    private final String currentUser;
    private final RequestQueue requestQueue;
    private final AttachmentListener notifier;

    public ScheduleAdapter(Activity activity, ArrayList<ScheduleItem> items, String currentUser,
                           RequestQueue requestQueue, AttachmentListener notifier) {
        super(activity, 0, items);
        this.activity = activity;
        // Copied once at construction; rows are bound and opened from the adapter's live list.
        if (items.size() != 0)
            this.items = items.toArray((this.items = new ScheduleItem[items.size()]));
        else this.items = null;
        this.currentUser = currentUser;
        this.requestQueue = requestQueue;
        this.notifier = notifier;
    }

    // Asks for storage/media permissions first; opens the item only when they are not all missing.
    private void openItem(int position, View view) {
        // Saved before any prompt because the permission callback gets no position and downloads
        // whichever entry is stored here; a later tap overwrites it.
        requestedItem = getItem(position);
        int apiLevel = Build.VERSION.SDK_INT;
        // On API 23 to 32 the prompt appears only when both the read and write storage permissions
        // are denied; if either is granted the download starts at once.
        if ((apiLevel >= 23 && apiLevel <= 32) && (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) && (activity.checkSelfPermission(Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
        } else if (apiLevel >= 33 && (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) !=
                PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(activity, Manifest.permission
                        .READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(activity, Manifest
                        .permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)) {
            // On API 33 and later the prompt appears only when all four permissions in the array
            // are denied; request code 200 is the one onRequestPermissionsResult answers.
            activity.requestPermissions(permissions, 200);
        } else {
            // Reached below API 23, or when at least one checked permission is granted.
            notifier.downloadAttachment(requestedItem.getRecordId(),
                    requestedItem.getNote());
        }
    }

    /**
     * Maps a two-digit hour string to a suffix: "09" parses to 9 and gives AM, while "12" and "14"
     * give PM; non-numeric text makes parseInt throw NumberFormatException.
     */
    protected String toMeridiem(String hour) {
        int hourInt = Integer.parseInt(hour);
        if (hourInt >= 12) {
            return "PM";
        } else {
            return "AM";
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for the current user's rows and 1 for the other party's, matching the layout getView
        // picks, so a recycled row always has the right layout.
        return currentUser.equalsIgnoreCase(getItem(position).getAuthor()) ? 0 : 1;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // With an empty list nothing is bound and convertView is returned as passed in,
            // possibly null.
            if (getCount() > 0) {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Holds whichever row was bound last; onRequestPermissionsResult reads the tapped
                // one instead.
                currentItem = getItem(position);
                int res;
                if (currentUser.equalsIgnoreCase(currentItem.getAuthor()))
                    res = Layouts.ownItem;
                else
                    res = Layouts.otherItem;
                ItemViewHolder viewHolder;
                // A recycled view already carries its holder in its tag, and getItemViewType
                // ensures it came from the same layout.
                if (convertView != null) {
                    viewHolder = (ItemViewHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(res, parent, false);
                    viewHolder = new ItemViewHolder(convertView);
                    convertView.setTag(viewHolder);
                }
                // Characters 11 to 15 become the clock text and 11 to 12 the hour, so dateTime
                // needs at least 16 characters; with "14:05" starting at index 11 the row reads
                // "14:05 PM", and a shorter string throws into the catch below.
                viewHolder.timeView.setText(currentItem.getDateTime()
                        .substring(11, 16) + " " + toMeridiem(currentItem.getDateTime()
                        .substring(11, 13)));
                // A note other than the text "null", in any case, turns the row into an attachment
                // row with the note icon and note text; a null note reference throws here and is
                // reported by the catch.
                if (!currentItem.getNote().equalsIgnoreCase("null")) {
                    viewHolder.titleView.setVisibility(View.GONE);
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                    viewHolder.container.setBackgroundResource(0);
                    viewHolder.imageView.setImageResource(Drawables.noteIcon);
                    viewHolder.noteView.setText(currentItem.getNote());
                } else {
                    // A recycled attachment row is turned back into a text row.
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.imageView.setVisibility(View.GONE);
                    viewHolder.noteView.setText("");
                    viewHolder.titleView.setText(currentItem.getTitle());
                }
                // Set on every bind so a recycled icon opens the entry at the current position,
                // not the one it was first bound to.
                viewHolder.imageView.setOnClickListener(v -> openItem(position, v));
            }
        } catch (Exception e) {
            // A failure while binding becomes a toast plus a stack-trace report instead of
            // crashing the list.
            Toast.makeText(activity, activity.getString(Strings.errorOccurred), Toast.LENGTH_LONG).show();
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ErrorReporter.report(activity, "getView",
                    errors.toString(), requestQueue);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, matching the 0 and 1 returned by getItemViewType.
        return 2;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // 200 is the request code openItem uses; other codes are ignored.
        if (requestCode == 200) {
            try {
                // Only the first result is checked: READ_MEDIA_IMAGES on API 33 and later,
                // WRITE_EXTERNAL_STORAGE on API 23 to 32.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    notifier.downloadAttachment(requestedItem.getRecordId(),
                            requestedItem.getNote());
                } else {
                    Toast.makeText(activity, Strings.permissionDenied, Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Throwable e) {
                // Throwable is caught, not just Exception, so errors raised in the callback are
                // reported rather than thrown.
                Toast.makeText(activity, activity.getString(Strings.errorOccurred), Toast.LENGTH_LONG).show();
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                ErrorReporter.report(activity,
                        "onRequestPermissionsResult", errors.toString(), requestQueue);
            }
        }
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    private static class ItemViewHolder {
        private final TextView titleView;
        private final TextView timeView;
        private final TextView noteView;
        private final ImageView imageView;
        private final LinearLayout container;

        public ItemViewHolder(View view) {
            titleView = view.findViewById(Ids.titleText);
            timeView = view.findViewById(Ids.timeText);
            noteView = view.findViewById(Ids.noteText);
            imageView = view.findViewById(Ids.itemImage);
            container = view.findViewById(Ids.itemContainer);
        }
    }

}
