/*
 * Supplies ViewPager2 pages: index 0 is a RegisterFragment2 and every later index is an
 * ImageSlideFragment built with that index.
 */
package app.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.auth.ImageSlideFragment;
import app.auth.RegisterFragment2;

public class HomePagerAdapter extends FragmentStateAdapter {

   public HomePagerAdapter(Fragment fragment) {
      super(fragment);
   }

   @NonNull
   @Override
   public Fragment createFragment(int index) {
      // Creating any slide first clears RegisterFragment2's static errors.
      if(index > 0) {
         RegisterFragment2.clearErrors();
         return new ImageSlideFragment(index);
      }
      return new RegisterFragment2();
   }

   @Override
   public int getItemCount() {
      return ImageSlideFragment.getCount();
   }

}
