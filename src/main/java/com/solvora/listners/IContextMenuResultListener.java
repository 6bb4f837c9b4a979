/*
 * Callback that hands a selected context menu item to its listener.
 */
package com.solvora.listners;

import android.view.MenuItem;

public interface IContextMenuResultListener {
    void onContextMenu(MenuItem item);
}
