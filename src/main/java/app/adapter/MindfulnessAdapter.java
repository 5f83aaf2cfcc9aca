/*
 * Fills a RecyclerView with mindfulness items that each show a title and a thumbnail, and opens a
 * CastPlayerDialog for the item's URL when its play button is pressed. The list may be null, which
 * gives an empty adapter; the activity and RequestQueue are passed on to thumbnail loading and to
 * the dialog.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.briletro.eupathylib.ui.activity.MindfulnessListActivity;

import model.MindfulnessItem;
import model.MindfulnessViewHolder;
import app.res.LayoutIds;
import app.ui.CastPlayerDialog;

import java.util.List;

public class MindfulnessAdapter extends RecyclerView.Adapter<MindfulnessViewHolder> {

   public MindfulnessAdapter(MindfulnessListActivity activity, List<MindfulnessItem> items, RequestQueue requestQueue) {
      this.items = items;
      this.activity = activity;
      this.requestQueue = requestQueue;
   }

   @Override
   public int getItemCount() {
      // A null list reports zero rows, so binding is never asked for a position in it.
      return items != null ? items.size() : 0;
   }

   @Override
   public void onBindViewHolder(@NonNull MindfulnessViewHolder holder, int position) {

      if(items != null) {

         MindfulnessItem item = items.get(position);

         if (item != null) {

            holder.getTitleView().setText(item.getTitle());
            // Thumbnail loading goes through a static helper on MindfulnessListActivity, with the
            // activity as context.
            MindfulnessListActivity.loadThumbnail(holder.getThumbnailView(), item.getThumbnailUrl(), activity);
            holder.getPlayButton().setOnClickListener(v -> openItem(holder, v));

         }
      }

   }

   @NonNull
   @Override
   public MindfulnessViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View view = inflater.inflate(LayoutIds.mindfulnessItem, parent, false);
      return new MindfulnessViewHolder(view);

   }

   private void openItem(MindfulnessViewHolder viewHolder, View view) {

      // The position is read at click time rather than bind time, so the item followed is the one
      // now at that holder; a null entry there opens nothing.
      MindfulnessItem item = items.get(viewHolder.getAdapterPosition());
      if (item != null)
         new CastPlayerDialog(activity, item.getUrl(), this.requestQueue);

   }

   private final List<MindfulnessItem> items;
   private final MindfulnessListActivity activity;
   private final RequestQueue requestQueue;

}
