/*
 * Holds the resource id of the update-settings activity layout.
 */
package res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class SecondaryLayoutIds {
    public static final int activityUpdateSettings = R.layout.activity_update_settings;
}
