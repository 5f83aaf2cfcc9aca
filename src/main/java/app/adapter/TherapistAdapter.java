/*
 * Shows one card per therapist with name, rating line, location, avatar and two fields the
 * AppointmentListener fills. Taps go to three screens: the details icon opens
 * TherapistDetailsActivity, the card opens BookTherapistAppointmentActivity and the chat icon
 * opens SupportActivity. The username passed in goes to the listener and to chat, while booking
 * reads the username from SessionManager. All avatars go through one ImageLoader created lazily
 * from the RequestQueue.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.briletro.eupathylib.ui.activity.BookTherapistAppointmentActivity;
import com.briletro.eupathylib.ui.activity.TherapistDetailsActivity;
import com.briletro.eupathylib.ui.support.SupportActivity;

import model.TherapistItem;
import app.res.AppDrawables;
import app.res.LayoutIds;
import app.res.SecondaryResIds;
import app.res.SecondaryStringIds;
import app.res.ViewIds;
import app.util.BitmapCache;
import util.AppointmentListener;
import util.SessionManager;

import java.util.ArrayList;

public class TherapistAdapter extends RecyclerView.Adapter<TherapistAdapter.TherapistViewHolder> {

   public TherapistAdapter(Activity activity, ArrayList<TherapistItem> therapists, String username, RequestQueue requestQueue,
                           AppointmentListener appointmentListener) {
      this.activity = activity;
      this.therapists = therapists;
      this.username = username;
      this.requestQueue = requestQueue;
      this.appointmentListener = appointmentListener;
   }

   @Override
   public void onBindViewHolder(TherapistViewHolder holder, int position) {

      TherapistItem item = therapists.get(position);
      // Names over 30 characters keep their first 30 plus "...", so a 35-character name shows as
      // 33 characters; a 30-character name is unchanged.
      if(item.getName().length() > 30) {
         holder.nameText.setText(item.getName().substring(0, 30).concat("..."));
      } else {
         holder.nameText.setText(item.getName());
      }

      // The verified flag is a string compared with "true" ignoring case; a verified therapist
      // with rate 4.5 and 12 reviews reads "Verified 4.5 (12 " plus the reviews string and ")".
      if(item.getVerified().equalsIgnoreCase("true")) {
         holder.verifiedText.setTextColor(activity.getResources().getColor(SecondaryResIds.verifiedColor));
         holder.verifiedText.setText("Verified " + item.getRate() + " (" + item.getReviewCount() + " " +
               activity.getString(SecondaryStringIds.reviews) + ")");
      } else {
         holder.verifiedText.setText(item.getRate() + " (" + item.getReviewCount() + " " +
               activity.getString(SecondaryStringIds.reviews) + ")");
      }

      holder.locationText.setText(item.getLocation());
      // Passes the price and rate views to the listener along with the session username and this
      // therapist's username; what they show is up to the listener.
      this.appointmentListener.loadNextAppointment(holder.priceText, holder.rateText, this.username, item.getUsername());

      // The cast means the layout must use a NetworkImageView for the avatar id.
      NetworkImageView image = (NetworkImageView) holder.avatarImage;
      ImageLoader imageLoader = getImageLoader();
      image.setImageUrl(activity.getString(SecondaryStringIds.therapistImageUrl) + "?therapist_username=" + item.getUsername(), imageLoader);

      holder.detailsButton.setOnClickListener(v -> openDetails(item, v));
      holder.card.setOnClickListener(v -> openBooking(item, v));
      holder.chatButton.setOnClickListener(v -> openChat(item, v));

      // Only unverified cards get their background replaced; verified ones keep the layout's
      // background.
      if(!item.getVerified().equalsIgnoreCase("true")) {
         holder.backgroundImage.setBackground(ContextCompat.getDrawable(activity, AppDrawables.unverifiedBackground));
      }
   }

   @NonNull
   @Override
   public TherapistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

      View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.therapistItem, parent, false);
      return new TherapistViewHolder(view);

   }

   private void openDetails(TherapistItem item, View view) {
      Intent details = new Intent(this.activity, TherapistDetailsActivity.class);
      details.putExtra("therapist_username", item.getUsername());
      details.putExtra("online", item.isOnline());
      this.activity.startActivity(details);
   }

   private void openBooking(TherapistItem item, View view) {

      Intent details = new Intent(this.activity, BookTherapistAppointmentActivity.class);
      details.putExtra("therapist_username", item.getUsername());
      // This username comes from the session store's "Username" entry, not from the username
      // field.
      details.putExtra("username", SessionManager.getInstance(activity).getString("Username"));
      this.activity.startActivity(details);

   }

   private void openChat(TherapistItem item, View view) {

      // Initialise the Intent
      Intent chat = new Intent(this.activity, SupportActivity.class);
      chat.putExtra("username", this.username);
      chat.putExtra("therapist_username", item.getUsername());
      chat.putExtra("therapist_name", item.getName());
      chat.putExtra("participant", item.getName());
      chat.putExtra("online", item.isOnline());
      // Marks the chat as opened from the therapist list; the chat list sends "chat" instead.
      chat.putExtra("from", "therapist");
      this.activity.startActivity(chat);

   }

   @Override
   public int getItemCount() {
      return therapists.size();
   }

   @Override
   public long getItemId(int i) {
      // The position itself serves as the item id.
      return i;
   }

   @Override
   public int getItemViewType(int position) {
      // Every position has its own view type, so RecyclerView reuses a holder only at the same
      // position and state set on it, such as the unverified background, never carries over to
      // another therapist.
      return position;
   }

   /**
    * Builds the loader on first call with a new BitmapCache and returns that instance afterwards,
    * so all cards share one image cache.
    */
   public ImageLoader getImageLoader() {
      if(imageLoader == null) imageLoader =  new ImageLoader(requestQueue, new BitmapCache());
      return imageLoader;
   }

   /**
    * Inner class that finds the card's views once, when the holder is created.
    */
   public class TherapistViewHolder extends RecyclerView.ViewHolder{

      private final TextView nameText;
      private final TextView verifiedText;
      private final TextView locationText;
      private final TextView priceText;
      private final TextView rateText;
      private final ImageView detailsButton;
      private final ImageView chatButton;
      private final ImageView avatarImage;
      private final ImageView backgroundImage;
      private final CardView card;

      public TherapistViewHolder(View view) {
         super(view);
         this.nameText = view.findViewById(ViewIds.nameText);
         this.verifiedText = view.findViewById(ViewIds.ratingText);
         this.locationText = view.findViewById(ViewIds.locationText);
         this.priceText = view.findViewById(ViewIds.priceText);
         this.rateText = view.findViewById(ViewIds.rateText);
         this.detailsButton = view.findViewById(ViewIds.detailsButton);
         this.chatButton = view.findViewById(ViewIds.chatButton);
         this.backgroundImage = view.findViewById(ViewIds.verifiedBackground);
         this.avatarImage = view.findViewById(ViewIds.avatarImage);
         this.card = view.findViewById(ViewIds.therapistCard);

      }

   }

   private final Activity activity;
   private ImageLoader imageLoader;
   private final String username;
   private final ArrayList<TherapistItem> therapists;
   private final RequestQueue requestQueue;
   private final AppointmentListener appointmentListener;

}
