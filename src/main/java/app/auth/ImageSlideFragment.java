/*
 * Shows one page of the activity's ViewPager2 image slides. Each instance carries a position, kept
 * both in a field and in its argument bundle, and onCreateView maps that position to a drawable
 * from a fixed eight-entry list. A position below 1 shows no image and sends the activity's
 * slidePager back to item 0. Any other position loads the drawable one index lower and sets this
 * fragment as the image's click listener.
 */
package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.res.AppDrawables;
import app.res.LayoutIds;
import app.res.SecondaryViewIds;

import java.util.Arrays;
import java.util.List;

public class ImageSlideFragment extends Fragment implements View.OnClickListener {
    /**
     * The list of visual content
     */
    private final static List<Integer> imageIds= Arrays.asList(
            AppDrawables.image1,
            AppDrawables.image2,
            AppDrawables.image3,
            AppDrawables.image4,
            AppDrawables.image5,
            AppDrawables.image6,
            AppDrawables.image7,
            AppDrawables.image1
    );

    /**
     * The position in the image collection
     */
    private int position;

    public ImageSlideFragment(){}

    public ImageSlideFragment(int pos){
        this.position = pos;
        // Kept in the arguments, which survive the fragment being recreated with no arguments
        Bundle arguments = new Bundle();
        arguments.putInt("position", pos);
        setArguments(arguments);
    }

    /**
     * Returns 8, the size of imageIds, where image1 appears both first and last; positions 1 to 8
     * are the ones onCreateView can map to an image.
     */
    public static int getCount(){
        return imageIds.size();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Reading the position back from the arguments means a fragment rebuilt through the
        // no-argument constructor still gets the value the other constructor stored; with no
        // arguments the field keeps its value, 0 for that constructor.
        if (getArguments() != null)
            position = getArguments().getInt("position");
        final View rootView = inflater.inflate(LayoutIds.fragmentImageSlide, container, false);
        final ImageView imageView = rootView.findViewById(SecondaryViewIds.slideImage);
        if(position<1) {
            // The activity must contain the slidePager view, otherwise findViewById returns null
            // and setCurrentItem throws.
            final ViewPager2 viewPager = getActivity().
                    findViewById(SecondaryViewIds.slidePager);
            viewPager.setCurrentItem(0);
        }else {
            // Position p shows entry p - 1: 3 shows image3 and 8 shows image1; a position above 8
            // makes List.get throw IndexOutOfBoundsException.
            imageView.setImageResource(imageIds.get(position - 1 ));
            imageView.setOnClickListener(this);
        }
        return rootView;
    }
}
