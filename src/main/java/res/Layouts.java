/*
 * Holds resource ids of the own and other row layouts.
 */
package res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class Layouts {
    public static final int otherItem = R.layout.other_item;
    public static final int ownItem = R.layout.own_item;
}
