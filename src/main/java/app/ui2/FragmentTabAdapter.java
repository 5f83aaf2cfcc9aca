/*
 * Supplies the pages of a HomePagerAdapter pager: a HistoryFragment at position 0 and an
 * ImageSlideFragment for every later position.
 */
package app.ui2;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.adapter.HomePagerAdapter;
import app.auth.ImageSlideFragment;
import app.auth.RegisterFragment2;
import app.fragment.HistoryFragment;

public class FragmentTabAdapter extends HomePagerAdapter {
    public FragmentTabAdapter(Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Before each slide page is built, RegisterFragment2's errors are cleared, and the page is
        // given its position, so position 2 yields new ImageSlideFragment(2).
        if (position > 0) {
            RegisterFragment2.clearErrors();
            return new ImageSlideFragment(position);
        } else {
            return new HistoryFragment();
        }
    }
}
