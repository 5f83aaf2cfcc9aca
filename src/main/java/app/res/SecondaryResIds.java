package app.res;

/**
 * Resource id constants.
 */
public final class SecondaryResIds {
    /**
     * The name resourceId repeats across sibling classes, so qualify it with the class name.
     */
    public static final int resourceId = 2131099790;
}
