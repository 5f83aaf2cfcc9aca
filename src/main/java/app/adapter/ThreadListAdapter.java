/*
 * Shows message threads as rows with a title and a subtitle, marks a thread read when any
 * ReadStatus in the supplied list carries its id, and gives each row a popup menu whose clicks go
 * to the MenuItemListener with the row position. getThreadValue and getThreadTime look up the same
 * statuses by thread id, so callers can read the value or the time that belongs to a row.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;

import model.ReadStatus;
import model.ThreadItem;
import app.res.AppDrawables;
import app.res.AppMenus;
import app.res.SecondaryStringIds;
import app.res.ViewIds;
import util.MenuItemListener;

import java.util.List;

public class ThreadListAdapter extends ArrayAdapter<ThreadItem> {

   public ThreadListAdapter(Activity activity, int layout, List<ThreadItem> items, String therapistId, List<ReadStatus> readStatuses,
                            MenuItemListener menuListener) {
      super(activity, layout, items);
      this.activity = activity;
      this.itemLayout = layout;
      this.items = items;
      this.readStatuses = readStatuses;
      this.menuListener = menuListener;
   }

   @NonNull
   @Override
   public View getView(int position, View view, @NonNull ViewGroup parent) {

      LayoutInflater inflater = LayoutInflater.from(activity);
      View convertView = inflater.inflate(itemLayout, null, false);

      TextView title = convertView.findViewById(ViewIds.threadTitleText);
      TextView subtitle = convertView.findViewById(ViewIds.threadStatusText);
      LinearLayout menu = convertView.findViewById(ViewIds.threadMenuButton);
      RelativeLayout row = convertView.findViewById(ViewIds.threadRow);

      ThreadItem item = items.get(position);

      title.setText(item.getTitle());
      subtitle.setText(item.getSubtitle());

      // Any matching status switches the row to the read background and replaces the subtitle with
      // the padded read label; with no match, the item's own subtitle stays.
      for(int i = 0; i < readStatuses.size(); i++) {
         if(item.getId() == readStatuses.get(i).getThreadId())
         {
            row.setBackgroundResource(AppDrawables.rowBackgroundRead);
            subtitle.setText("   " + activity.getString(SecondaryStringIds.statusRead) + "  ");
         }
      }

      menu.setOnClickListener(v -> showMenu(menu, position, v));

      return convertView;

   }

   /**
    * Scans every status and keeps the last whose thread id matches, so with duplicates the later
    * entry wins, and returns an empty string when none match; statuses for threads [5, 7, 5] with
    * values [1, 2, 3] give "3" for thread 5.
    */
   public String getThreadValue(int position) {
      ThreadItem item = items.get(position);
      String value = "";
      for(int i = 0; i < readStatuses.size(); i++) {
         if(item.getId() == readStatuses.get(i).getThreadId())
         {
            value = String.valueOf(readStatuses.get(i).getValue());
         }
      }

      return value;
   }

   /**
    * Same lookup as getThreadValue, but returns the matching status's time.
    */
   public String getThreadTime(int position) {
      ThreadItem item = items.get(position);
      String time = "";
      for(int i = 0; i < readStatuses.size(); i++) {
         if(item.getId() == readStatuses.get(i).getThreadId())
         {
            time = String.valueOf(readStatuses.get(i).getTime());
         }
      }

      return time;
   }

   private void showMenu(LinearLayout menu, int position, View view) {

      // The menu is anchored to the row's menu button and reports the position captured when the
      // row was built.
      PopupMenu popMenu = new PopupMenu(activity, menu);
      popMenu.getMenuInflater().inflate(AppMenus.threadMenu, popMenu.getMenu());
      popMenu.setOnMenuItemClickListener(item -> onMenuItemClick(position, item));
      popMenu.show();

   }

   private boolean onMenuItemClick(int position, MenuItem item) {
      menuListener.onItemMenuClick(item, position);
      // Returns false after notifying the listener, reporting the click as not consumed by this
      // callback.
      return false;
   }

   private final MenuItemListener menuListener;
   private final Activity activity;
   final List<ThreadItem> items;
   final int itemLayout;
   private final List<ReadStatus> readStatuses;

}
