/*
 * Shows users as "name (age)" rows inside a spinner-style ArrayAdapter. getView and
 * getDropDownView both go through bindUserView, so the closed selection and the open list use the
 * same layout and text.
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

public class UserDropdownAdapter extends ArrayAdapter<UserProfile> {
    public UserDropdownAdapter(Context context, ArrayList<UserProfile> users) {
        // The resource id is 0 because bindUserView inflates layout_user_list itself.
        super(context, 0, users);
    }

    @SuppressLint("SetTextI18n")
    private View bindUserView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_user_list, parent, false);
        }

        final TextView username = view.findViewById(R.id.txtUsernameAge);

        final UserProfile user = getItem(position);
        // When the item is null the text is left unset, so a recycled view keeps the text of its
        // earlier row.
        if (user != null) {
            username.setText(user.getName() + " (" + user.getAge() + ")");
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return bindUserView(position, convertView, parent);
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return bindUserView(position, convertView, parent);
    }
}
