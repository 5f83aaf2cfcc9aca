package util;

import android.view.MenuItem;

/** A row's popup-menu choice. */
public interface MenuItemListener {
    void onItemMenuClick(MenuItem item, int position);
}
