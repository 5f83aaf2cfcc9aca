/*
 * Shows each user in a ListView as one "name (age)" text row, inflating layout_user_list only when
 * no view is passed in to reuse.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briletro.amber.R;

import java.util.ArrayList;

import model.UserProfile;

public class UserListAdapter extends ArrayAdapter<UserProfile> {
    public UserListAdapter(Context context, ArrayList<UserProfile> users) {
        // The resource id is 0 because getView inflates its own layout.
        super(context, 0, users);
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        UserProfile user = getItem(position);

        if (view == null) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_user_list, parent, false);
        }

        TextView username = view.findViewById(R.id.txtUsernameAge);
        // There is no null check here, so every entry must be a non-null UserProfile. A reused
        // view has its text overwritten on every call.
        username.setText(user.getName() + " ("+user.getAge()+ ")");

        return view;
    }
}
