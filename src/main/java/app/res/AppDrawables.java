/*
 * Gives the drawable resources field names that other code reads instead of R.drawable; each field
 * holds one resource id unchanged.
 */
package app.res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class AppDrawables {
    /**
     * image1 to image7 map one to one, in order, onto the drawables of the same names.
     */
    public static final int image1 = R.drawable.image1;
    public static final int image2 = R.drawable.image2;
    public static final int image3 = R.drawable.image3;
    public static final int image4 = R.drawable.image4;
    public static final int image5 = R.drawable.image5;
    public static final int image6 = R.drawable.image6;
    public static final int image7 = R.drawable.image7;
    /**
     * From here on the fields put the resource name in camel case, so back_icon becomes backIcon;
     * a search by the snake-case name has to go through R.drawable.
     */
    public static final int backIcon = R.drawable.back_icon;
    public static final int fullscreenEnter = R.drawable.fullscreen_enter;
    public static final int fullscreenExit = R.drawable.fullscreen_exit;
    public static final int homeIcon = R.drawable.home_icon;
    public static final int homeIndicator = R.drawable.home_indicator;
    public static final int itemBackgroundDefault = R.drawable.item_background_default;
    public static final int itemBackgroundSelected = R.drawable.item_background_selected;
    public static final int offlineBackground = R.drawable.offline_background;
    public static final int rowBackgroundRead = R.drawable.row_background_read;
    public static final int rowBackgroundUnread = R.drawable.row_background_unread;
    public static final int unverifiedBackground = R.drawable.unverified_background;
}
