/*
 * Gives the six menu resources in R.menu camel-case field names, one field each, holding each
 * resource id unchanged.
 */
package app.res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class AppMenus {
    public static final int chatMenu = R.menu.chat_menu;
    public static final int reminders = R.menu.reminders;
    public static final int supportMenu = R.menu.support_menu;
    public static final int threadFullMenu = R.menu.thread_full_menu;
    public static final int threadMenu = R.menu.thread_menu;
    public static final int threadSimpleMenu = R.menu.thread_simple_menu;
}
