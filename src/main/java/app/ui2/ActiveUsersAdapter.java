/*
 * Shows a RecyclerView row for each online user with name, age and address, and opens a support
 * chat when that row's chat icon is tapped. onCreateViewHolder inflates the row layout and
 * ActiveUserHolder looks up its views once. onBindViewHolder fills them from the shared list and
 * sets the click listener that calls openChat. The viewer's own username is held from the
 * constructor and sent with every chat.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.briletro.amber.R;
import com.briletro.eupathylib.ui.support.SupportActivity;

import java.util.ArrayList;

import model.UserProfile;

public class ActiveUsersAdapter extends RecyclerView.Adapter<ActiveUsersAdapter.ActiveUserHolder> {

    /**
     * Used both as the Intent context and to start the chat activity.
     */
    private final Activity activity;
    private final String username;
    /**
     * Held by reference, so getItemCount reflects any later changes made by the caller.
     */
    private final ArrayList<UserProfile> users;

    public ActiveUsersAdapter(Activity activity, ArrayList<UserProfile> users, String username) {
        this.activity = activity;
        this.users = users;
        this.username = username;
    }

    /**
     * The view argument is not used; all of the chat data comes from the stored username and the
     * tapped user.
     */
    private void openChat(UserProfile user, View v) {
        // Open chat
        Intent chatIntent = new Intent(activity, SupportActivity.class);
        // The signed-in user's name goes under "username", and the tapped user's name and username
        // go under the therapist keys.
        chatIntent.putExtra("username", username);
        chatIntent.putExtra("therapist_username", user.getUsername());
        chatIntent.putExtra("therapist_name", user.getName());
        chatIntent.putExtra("participant", user.getName());
        // "online" is put as the string "true", not a boolean, so the receiver has to read it with
        // getStringExtra.
        chatIntent.putExtra("online", "true");
        chatIntent.putExtra("from", "therapist");
        activity.startActivity(chatIntent);
    }
    @Override
    public int getItemCount() {
        return users.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ActiveUserHolder holder, int position) {
        UserProfile user = users.get(position);
        // getName must not be null, or isEmpty throws. An empty name is shown as "Anonymous
        // (age)".
        if (!user.getName().isEmpty()) {
            holder.nameView.setText(user.getName() + " ("+user.getAge()+ ")");
        } else {
            holder.nameView.setText("Anonymous" + " ("+user.getAge()+ ")");
        }

        holder.addressView.setText(user.getAddress());

        // The listener is set again on every bind, so a recycled holder always opens a chat with
        // the user now shown at its position.
        holder.chatButton.setOnClickListener(v -> {
            // Open chat
            openChat(user, v);
        });

    }

    @NonNull
    @Override
    public ActiveUserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_active_users, parent, false);
        return new ActiveUserHolder(rowItem);
    }

    /**
     * This is an inner class rather than a static one, so each holder keeps a reference to its
     * adapter.
     */
    public class ActiveUserHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView addressView;
        private final ImageView chatButton;

        public ActiveUserHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txtUserName);
            addressView = itemView.findViewById(R.id.txtAddress);
            chatButton = itemView.findViewById(R.id.imgChat);
        }
    }
}
