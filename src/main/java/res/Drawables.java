/*
 * Exposes the note icon drawable's resource id as a constant.
 */
package res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class Drawables {
    public static final int noteIcon = R.drawable.note_icon;
}
