/*
 * Single-method callback notifying a listener of a wall update.
 */
package com.solvora.listners;

public interface IWallListener {

    void onWallUpdate();
}
