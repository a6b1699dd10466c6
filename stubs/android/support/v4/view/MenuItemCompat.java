// Stand-in for the support library's MenuItemCompat, reached by its ProGuard letters:
// b expands a menu item's action view (the refresh progress), a collapses it.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
