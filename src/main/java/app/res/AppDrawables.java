package app.res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class AppDrawables {
    public static final int image1 = R.drawable.image1;
    public static final int image2 = R.drawable.image2;
    public static final int image3 = R.drawable.image3;
    public static final int image4 = R.drawable.image4;
    public static final int image5 = R.drawable.image5;
    public static final int image6 = R.drawable.image6;
    public static final int image7 = R.drawable.image7;
}
