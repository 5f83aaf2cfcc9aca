/*
 * Holds one resource id written as an integer literal, plus two color ids copied from the
 * generated R.color class.
 */
package app.res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class SecondaryResIds {
    public static final int resourceId = 2131099790;
    public static final int successColor = R.color.successColor;
    public static final int verifiedColor = R.color.verifiedColor;
}
