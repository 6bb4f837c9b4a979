/*
 * Sends one HTTP GET through Volley to a given URL and passes the response body or the error
 * message to an ApiResultListener. It can show a progress dialog while the request runs, and
 * either callback dismisses it. Because the queue is stopped after the first answer, an instance
 * serves a single request.
 */
package com.solvora.location;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.solvora.listners.ApiResultListener;
import com.solvora.util.Logger;

public class AroundMeFetcher {

	private RequestQueue queue;
	private ProgressDialog dialog;
	private ApiResultListener apiResult;

	public AroundMeFetcher(Context context, boolean isDialog, String dialogMsg,
			final ApiResultListener apiResult) {
		// A null message falls back to "Please wait...". A dialog is created only when the context
		// is non-null and isDialog is true; otherwise every dialog call below is skipped.
		if (dialogMsg == null)
			dialogMsg = "Please wait...";
		if (context != null && isDialog) {
			dialog = new ProgressDialog(context);
			dialog.setMessage(dialogMsg);
		} else
			dialog = null;
		// Each instance builds its own request queue, stopped once its one answer is delivered.
		queue = Volley.newRequestQueue(context);
		this.apiResult = apiResult;
	}

	public void execute(String googAroundMe) {

		StringRequest request = new StringRequest(Method.GET, googAroundMe,
				new Listener<String>() {

					@Override
					public void onResponse(String result) {

						if (dialog != null)
							dialog.dismiss();
						queue.stop();
						Logger.d("Google Response:: " + result);

						apiResult.onApiResult(result);
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {

						if (dialog != null)
							dialog.dismiss();
						queue.stop();

						// A VolleyError may carry no message, so onError can receive null.
						apiResult.onError(e.getMessage());
					}
				});

		// The dialog is shown before the request is queued, so it is already visible when a
		// callback dismisses it.
		if (dialog != null)
			dialog.show();
		Logger.i("StringRequest:: " + request.toString());
		queue.add(request);
	}

}
