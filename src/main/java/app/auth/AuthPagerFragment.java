/*
 * Hosts a ViewPager2 that pages vertically, with pages from HomePagerAdapter. It also clears the
 * registration form's shared error state when its menu visibility changes while a fragment manager
 * is present.
 */
package app.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.HomePagerAdapter;
import app.res.LayoutIds;
import app.res.SecondaryViewIds;

public class AuthPagerFragment extends Fragment {

    /**
     * The fragment framework calls this when menu visibility toggles. clearErrors is static, so no
     * RegisterFragment2 instance is needed here.
     */
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        // When getFragmentManager() is non-null, the registration errors held in static fields are cleared.
        // clearErrors skips fields that were never assigned.
        super.setMenuVisibility(isVisibleToUser);
        if (getFragmentManager() != null) {
            RegisterFragment2.clearErrors();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_auth_pager, container, false);
        final ViewPager2 viewPager = view.findViewById(SecondaryViewIds.auth_pager);
        // Pages swipe up and down instead of sideways, and the pager opens on the first page,
        // index 0.
        viewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        viewPager.setAdapter(new HomePagerAdapter(this));
        viewPager.setCurrentItem(0);
        return view;
    }
}
