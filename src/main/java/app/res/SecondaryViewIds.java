package app.res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class SecondaryViewIds {
    public static final int expiredMessage = R.id.expiredMessage;
    public static final int subscribeButton = R.id.subscribeButton;
}
