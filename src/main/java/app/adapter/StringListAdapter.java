/*
 * Binds plain strings to RecyclerView rows and marks one row, picked by a zero-based index at
 * construction, with blue text and the selected background. All other rows get grey text and no
 * background.
 */
package app.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.res.AppDrawables;
import app.res.LayoutIds;
import app.res.ViewIds;

import java.util.List;

public class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.StringViewHolder> {

   public StringListAdapter(List<String> items, int selected) {
      this.items = items;
      this.selectedIndex = selected;
   }

   @Override
   public int getItemCount() {
      return items.size();
   }

   @Override
   public void onBindViewHolder(@NonNull StringViewHolder holder, int position) {

      String item = items.get(position);

      // Unlike the day highlight list, this index is zero-based: 0 marks the first row, and -1 or
      // any value past the end marks none.
      if(position == this.selectedIndex) {
         holder.title.setText(item);
         holder.title.setTextColor(Color.parseColor("#0D53FC"));
         holder.container.setBackgroundResource(AppDrawables.itemBackgroundSelected);
      }
      else {
         holder.title.setText(item);
         holder.title.setTextColor(Color.parseColor("#8D8D8D"));
         // Resource id 0 clears the background, removing a selected look left on a recycled
         // holder.
         holder.container.setBackgroundResource(0);
      }

   }

   @NonNull
   @Override
   public StringViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View view = inflater.inflate(LayoutIds.stringListItem, parent, false);
      return new StringViewHolder(view);
   }

   /**
    * Holds the text and container views found once in the list item layout.
    */
   public static class StringViewHolder extends RecyclerView.ViewHolder {

      private final TextView title;
      private final LinearLayout container;

      public StringViewHolder(View view) {
         super(view);
         this.title = view.findViewById(ViewIds.listItemText);
         this.container = view.findViewById(ViewIds.listItemContainer);
      }
   }

   private final List<String> items;
   private final int selectedIndex;

}
