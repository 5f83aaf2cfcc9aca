/*
 * Shows message threads with a read or unread state taken from ThreadStatus entries matched by
 * thread id, and gives each row a popup menu whose choice goes to the MenuItemListener with the
 * row position. The showMenu flag set at construction picks a full or a simple menu, and the full
 * menu hides its entry item when the thread has no status. The getLast methods scan the same list
 * and return the value of the last matching entry as text.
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

import model.ThreadItem;
import model.ThreadStatus;
import app.res.AppDrawables;
import app.res.AppMenus;
import app.res.SecondaryStringIds;
import app.res.ViewIds;
import util.MenuItemListener;

import java.util.List;

public class ThreadStatusAdapter extends ArrayAdapter<ThreadItem> {

   public ThreadStatusAdapter(Activity activity, int layout, List<ThreadItem> items, String therapistId, List<ThreadStatus> statuses,
                              MenuItemListener menuListener, boolean showMenu) {
      super(activity, layout, items);

      this.activity = activity;
      this.itemLayout = layout;
      this.items = items;
      this.statuses = statuses;
      this.menuListener = menuListener;
      this.showMenu = showMenu;
   }

   @Override
   public @NonNull View getView(int position, View view, @NonNull ViewGroup parent) {

      LayoutInflater inflater = LayoutInflater.from(activity);
      View convertView = inflater.inflate(itemLayout, null, false);

      TextView title = convertView.findViewById(ViewIds.threadTitleText);
      TextView subtitle = convertView.findViewById(ViewIds.threadStatusText);
      RelativeLayout row = convertView.findViewById(ViewIds.threadRow);
      LinearLayout menu = convertView.findViewById(ViewIds.threadMenuButton);

      ThreadItem item = items.get(position);

      title.setText(item.getTitle());
      subtitle.setText(item.getSubtitle());

      // Each matching status overwrites the styling set by the one before, so the last matching
      // entry decides read or unread; a thread with no status keeps its own subtitle and the
      // layout's background.
      for(int i = 0; i < statuses.size(); i++) {
         if(item.getId() == statuses.get(i).getThreadId())
         {
            if(statuses.get(i).isRead()) {
               row.setBackgroundResource(AppDrawables.rowBackgroundRead);
               subtitle.setText("   " + activity.getString(SecondaryStringIds.statusRead) + "  ");
            }
            else {
               row.setBackgroundResource(AppDrawables.rowBackgroundUnread);
               subtitle.setText(activity.getString(SecondaryStringIds.statusUnread));
            }
         }
      }

      menu.setOnClickListener(v -> showMenu(menu, position, v));

      return convertView;

   }

   /**
    * Returns the value of the last unread status for the row's thread, or an empty string when
    * there is none; unread entries with values 4 and then 9 give "9".
    */
   public String getLastUnread(int position) {
      ThreadItem item = items.get(position);
      String threadValue = "";
      for(int i = 0; i < this.statuses.size(); i++) {
         if(item.getId() == this.statuses.get(i).getThreadId() && !this.statuses.get(i).isRead())
         {
            threadValue = String.valueOf(this.statuses.get(i).getValue());
         }
      }

      return threadValue;
   }

   /**
    * Same scan as getLastUnread, but over read entries only.
    */
   public String getLastRead(int position) {
      ThreadItem item = items.get(position);
      String value = "";
      for(int i = 0; i < this.statuses.size(); i++) {
         if(item.getId() == this.statuses.get(i).getThreadId() && this.statuses.get(i).isRead())
         {
            value = String.valueOf(this.statuses.get(i).getValue());
         }
      }

      return value;
   }

   /**
    * Counts every status of the thread, read or not, so an empty result means the thread has no
    * status at all.
    */
   public String getLastValue(int position) {
      ThreadItem item = items.get(position);
      String value = "";
      for(int i = 0; i < this.statuses.size(); i++) {
         if(item.getId() == this.statuses.get(i).getThreadId())
         {
            value = String.valueOf(this.statuses.get(i).getValue());
         }
      }

      return value;
   }

   private void showMenu(LinearLayout menu, int position, View view) {

      PopupMenu popMenu = new PopupMenu(activity, menu);
      if(this.showMenu) {
         popMenu.getMenuInflater().inflate(AppMenus.threadFullMenu, popMenu.getMenu());

         // A thread with no status has no value, so its entry item is hidden; findItem relies on
         // threadFullMenu holding that id.
         if(getLastValue(position).equalsIgnoreCase("")) {
            popMenu.getMenu().findItem(ViewIds.entryMenuItem).setVisible(false);
         }

      }
      else popMenu.getMenuInflater().inflate(AppMenus.threadSimpleMenu, popMenu.getMenu());
      popMenu.setOnMenuItemClickListener(item -> onMenuItemClick(position, item));
      popMenu.show();

   }

   private boolean onMenuItemClick(int position, MenuItem item) {
      menuListener.onItemMenuClick(item, position);
      // Returns false after notifying the listener, so the click is not marked as consumed here.
      return false;
   }

   private final MenuItemListener menuListener;
   private final boolean showMenu;
   private final Activity activity;
   final List<ThreadItem> items;
   final int itemLayout;
   private final List<ThreadStatus> statuses;

}
