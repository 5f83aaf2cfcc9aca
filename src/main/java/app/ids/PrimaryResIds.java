package app.ids;

/**
 * Resource id constants.
 */
public final class PrimaryResIds {
    /**
     * A compile-time constant, so callers inline it and need recompiling after changes.
     */
    public static final int resourceId = 2131297293;
}
