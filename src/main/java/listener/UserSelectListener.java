package listener;

import model.UserProfile;

/** Told which client was picked. */
public interface UserSelectListener {
    void onUserSelected(UserProfile user);
}
