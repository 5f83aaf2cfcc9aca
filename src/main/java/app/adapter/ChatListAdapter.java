/*
 * Shows one row per chat with the participant's name, last message, time, an unread counter and a
 * network avatar, and opens the support chat screen when a row is tapped. getView reads the
 * constructor's list by position and uses the unreadCount field as scratch space, resetting it
 * before it returns. All rows share one ImageLoader, which getImageLoader creates on first use
 * from the given RequestQueue.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.briletro.eupathylib.ui.support.SupportActivity;

import model.ChatItem;
import app.res.SecondaryStringIds;
import app.res.ViewIds;
import app.util.BitmapCache;

import java.util.List;

public class ChatListAdapter extends ArrayAdapter<ChatItem> {

   public ChatListAdapter(Context context, int layout, List<ChatItem> items, String username, RequestQueue requestQueue) {
      super(context, layout, items);
      this.context = context;
      this.itemLayout = layout;
      this.items = items;
      this.username = username;
      this.requestQueue = requestQueue;
   }

   @SuppressLint("SetTextI18n")
   @NonNull
   @Override
   public View getView(int position, View view, @NonNull ViewGroup parent) {

      LayoutInflater inflater = LayoutInflater.from(this.context);
      View convertView = inflater.inflate(itemLayout, null, false);

      TextView title = convertView.findViewById(ViewIds.nameText);
      TextView subtitle = convertView.findViewById(ViewIds.lastMessageText);
      TextView time = convertView.findViewById(ViewIds.timeText);
      TextView count = convertView.findViewById(ViewIds.unreadCountText);
      LinearLayout row = convertView.findViewById(ViewIds.chatRow);
      NetworkImageView thumbnail = convertView.findViewById(ViewIds.chatAvatar);

      ChatItem chatItem = items.get(position);
      // A mapped non-empty name is shown, a mapped empty name shows Anonymous, and an id missing
      // from the names map is shown as it is; e.g. id "u7" with no map entry titles the row "u7".
      String participant;
      if(chatItem.getNames().containsKey(chatItem.getParticipantId())) {
         participant = chatItem.getNames().get(chatItem.getParticipantId());
         if(chatItem.getNames().get(chatItem.getParticipantId()).isEmpty()) {
            participant = "Anonymous";
         }
      } else participant = chatItem.getParticipantId();

      title.setText(participant);
      subtitle.setText(chatItem.getLastMessage());
      time.setText(chatItem.getTime());
      // readFlags and senders are read at the same index, so senders must hold at least as many
      // entries as readFlags; flags [false, true, false] with senders [Me, me, other] and username
      // "me" count 1.
      for(int i = 0; i < chatItem.getReadFlags().size(); i++) {
         if(!chatItem.getReadFlags().get(i) && chatItem.getSenders().get(i).equalsIgnoreCase(this.username)){
            unreadCount++;
         }
      }
      if(unreadCount > 0) {
         count.setVisibility(View.VISIBLE);
         count.setText(unreadCount + "");
      }
      else {
         count.setVisibility(View.INVISIBLE);
      }

      // The counter is kept as a field, so it is reset for the next row
      unreadCount = 0;

      ImageLoader image = getImageLoader();
      // The participant id is appended as a query value to the image URL resource, e.g. id "sam"
      // adds "?therapist_username=sam".
      thumbnail.setImageUrl(getContext().getString(SecondaryStringIds.therapistImageUrl) + "?therapist_username=" + chatItem.getParticipantId(), image);

      row.setOnClickListener(v -> openChat(chatItem, v));

      return convertView;

   }

   /**
    * The looked-up name goes out as both therapist_name and participant; for an id missing from
    * the map both are null, whereas the row title falls back to the id.
    */
   private void openChat(ChatItem item, View v) {

      Intent chat = new Intent(getContext(), SupportActivity.class);
      chat.putExtra("username", username);
      chat.putExtra("therapist_username", item.getTherapistUsername());
      chat.putExtra("therapist_name", item.getNames().get(item.getParticipantId()));
      chat.putExtra("participant", item.getNames().get(item.getParticipantId()));
      chat.putExtra("active", item.isActive());
      chat.putExtra("from", "chat");
      getContext().startActivity(chat);
   }

   /**
    * Builds the loader once with a new BitmapCache and returns that instance afterwards, so every
    * row shares one image cache.
    */
   public ImageLoader getImageLoader() {
      if(imageLoader == null) imageLoader =  new ImageLoader(requestQueue, new BitmapCache());
      return imageLoader;
   }

   final List<ChatItem> items;
   final int itemLayout;
   final String username;
   private int unreadCount = 0;
   private ImageLoader imageLoader;
   private final Context context;
   private final RequestQueue requestQueue;

}
