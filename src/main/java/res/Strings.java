/*
 * Holds resource ids of the error and permission-denied message strings.
 */
package res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class Strings {
    public static final int errorOccurred = R.string.errorOccurred;
    public static final int permissionDenied = R.string.permissionDenied;
}
