/*
 * Binds DayItem entries to highlight rows in a RecyclerView, drawing one day as selected with a
 * blue subtitle and the selected background and the rest in grey. The selected day is fixed at
 * construction and compared with each bound position, and each holder caches its title, subtitle
 * and container views when its row is inflated.
 */
package app.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import model.DayItem;
import app.res.AppDrawables;
import app.res.LayoutIds;
import app.res.ViewIds;

import java.util.List;

public class HighlightListAdapter extends RecyclerView.Adapter<HighlightListAdapter.HighlightViewHolder> {

   public HighlightListAdapter(List<DayItem> items, int selected) {
      this.items = items;
      this.selectedDay = selected;
   }

   @Override
   public int getItemCount() {
      return items.size();
   }

   @Override
   public void onBindViewHolder(@NonNull HighlightViewHolder holder, int position) {

      DayItem item = items.get(position);
      // The selected value is 1-based
      if(position == this.selectedDay - 1) {
         // E.g. selectedDay 3 highlights position 2, while 0 or any value above the item count
         // highlights no row.
         holder.title.setText(item.getTitle());
         holder.subtitle.setText(item.getSubtitle());
         holder.title.setTextColor(Color.parseColor("#AAAAAA"));
         holder.subtitle.setTextColor(Color.parseColor("#0D53FC"));
         holder.container.setBackgroundResource(AppDrawables.itemBackgroundSelected);
      } else {
         // Both branches set text, colours and background, so a recycled holder drops the selected
         // look of its previous position.
         holder.title.setText(item.getTitle());
         holder.subtitle.setText(item.getSubtitle());
         holder.title.setTextColor(Color.parseColor("#AAAAAA"));
         holder.subtitle.setTextColor(Color.parseColor("#AAAAAA"));
         holder.container.setBackgroundResource(AppDrawables.itemBackgroundDefault);
      }

   }

   @NonNull
   @Override
   public HighlightViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View view = inflater.inflate(LayoutIds.highlightItem, parent, false);
      return new HighlightViewHolder(view);
   }

   @Override
   public void onViewRecycled(HighlightViewHolder holder) {
      // Adds one for each holder that RecyclerView recycles.
      this.recycleCount++;
   }


   /**
    * Finds the three child views once per inflated row, so binding does no view lookups.
    */
   public static class HighlightViewHolder extends RecyclerView.ViewHolder{

      private final TextView title;
      private final TextView subtitle;
      private final RelativeLayout container;

      public HighlightViewHolder(View view) {
         super(view);
         this.title = view.findViewById(ViewIds.highlightTitle);
         this.subtitle = view.findViewById(ViewIds.highlightSubtitle);
         this.container = view.findViewById(ViewIds.highlightContainer);
      }
   }

   private final List<DayItem> items;
   private final int selectedDay;
   private int recycleCount = 0;

}
