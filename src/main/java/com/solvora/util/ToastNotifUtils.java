/*
 * Shows a long toast from any thread: it shows directly on the main looper, posts to the
 * activity's UI thread otherwise, and ignores a null activity.
 */
package com.solvora.util;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

public class ToastNotifUtils {

	public static void showToastMessage(final Activity activity, final String message) {

		if (activity == null)
			return;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			return;
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
