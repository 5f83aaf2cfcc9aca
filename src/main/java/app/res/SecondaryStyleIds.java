package app.res;

/**
 * Resource id constants.
 */
public final class SecondaryStyleIds {
    /**
     * Static-importing this beside another resourceId field fails to compile.
     */
    public static final int resourceId = 2131623936;
}
