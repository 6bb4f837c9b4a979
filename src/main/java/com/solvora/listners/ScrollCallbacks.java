/*
 * Callbacks asking a listener to hide or show the bottom menu.
 */
package com.solvora.listners;

public interface ScrollCallbacks {
    public void onHideBottomMenu();
    public void onShowBottomMenu();
}
