/*
 * Callback interface through which post views report a tapped profile picture, given as a contact
 * string, or a more-options tap.
 */
package com.solvora.ui;

import android.view.View;

import com.solvora.listners.EditPostCallback;
import com.solvora.model.Post;

public interface IPostCallback {

	public void onPostDpClicked(String contact);

	public void onPostMoreOptionsClicked(View view, Post post,
			EditPostCallback callback);

}
