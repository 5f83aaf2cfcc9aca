/*
 * Mirrors five view resource ids as constants, each field named exactly like the resource it
 * points to.
 */
package res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class Ids {
    public static final int itemContainer = R.id.itemContainer;
    public static final int itemImage = R.id.itemImage;
    public static final int noteText = R.id.noteText;
    public static final int timeText = R.id.timeText;
    public static final int titleText = R.id.titleText;
}
