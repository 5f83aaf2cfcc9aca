package app.ui2;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.auth.AuthPagerFragment;
import app.auth.LoginFragment;
import app.auth.RegisterFragment;
import app.auth.ResetPasswordFragment;

/**
 * The pages of the login screen: registration with the slides, login, the verification-code
 * request, and the new password. The "show login" extra moves one page on, the code request
 * one more, and a reset back two, to the login.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new AuthPagerFragment();
            case 1:
                return new LoginFragment();
            case 2:
                return new RegisterFragment();
            default:
                return new ResetPasswordFragment();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}
