/*
 * Holds one literal resource id and the dialog style id copied from R.style.
 */
package app.res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class SecondaryThemeIds {
    public static final int resourceId = 2131820786;
    public static final int dialogTheme = R.style.dialogTheme;
}
