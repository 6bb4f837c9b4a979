/*
 * Single-method callback fired once a post has been edited.
 */
package com.solvora.listners;

public interface EditPostCallback {
    public void onPostEdited();
}
