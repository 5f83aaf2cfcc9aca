/*
 * Returns a value, or a fallback that must be non-null, through one static helper.
 */
package app.ui;

import java.util.Objects;

/**
 * Null-handling helpers.
 */

public final class ObjectUtils {

    /**
     * Returns val when it is non-null; otherwise returns defaultVal, and throws
     * NullPointerException with message "defaultObj" when both are null.
     */
    public static Object firstNonNull(Object val, Object defaultVal) {
        if(val != null) {
            return val;
        } else {
            return Objects.requireNonNull(defaultVal, "defaultObj");
        }

    }
}
