/*
 * Runs one JSON request off the main thread and hands the outcome to a listener. A caller sets
 * request params with setParams, optionally a listener, then executes with the endpoint and an
 * optional file path and extra argument, which doInBackground passes to Utils.readJson. Back on
 * the main thread, handleResult closes the progress dialog and clears the shared
 * Utils.IS_API_IN_PROGRESS flag that onPreExecute set. It then checks the response for an invalid
 * session and finally calls the listener.
 */
package com.solvora.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.solvora.SolvoraApplication;
import com.solvora.listners.ApiResultListener;
import com.solvora.ui.SignupScreen;
import com.solvora.util.Logger;
import com.solvora.util.PreferenceUtils;

import org.json.JSONObject;

public class JsonFetcher extends AsyncTask<String, Void, String> {

	/**
	 * A progress dialog is built only when a context is given and showProgress is true; a null
	 * message becomes "Please wait...".
	 */
	public JsonFetcher(final Context context, boolean showProgress,
			String message) {
		if (message == null) {
			message = "Please wait...";
		}
		this.mContext = context;
		if (context != null && showProgress) {
			dialog = new ProgressDialog(context);
			dialog.setMessage(message);
		} else
			dialog = null;
	}

	private Context mContext;
	private ProgressDialog dialog;
	/**
	 * Request parameters passed to Utils.readJson and written to the log with each response.
	 */
	Bundle params = null;
	private ApiResultListener apiResult;

	/**
	 * Optional; with no listener, the result still goes through the session check and is then
	 * dropped.
	 */
	public void setOnApiListener(ApiResultListener apiResult) {
		this.apiResult = apiResult;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (dialog != null) {
			dialog.setCancelable(false);
			dialog.show();
		}

		// Stays true until handleResult runs for this task.
		Utils.IS_API_IN_PROGRESS = true;
	}

	protected String fetchJson(String... url) {
		// setParams must be called before execute, or this throws on the background thread.
		if (params == null)
			throw new NullPointerException("Params should not be null");

		String filePath = null;
		String reserved = null;

		// url[0] is the endpoint, url[1] is passed as filePath and url[2] as reserved; an
		// empty array fails on url[0].
		if (url.length > 1) {
			filePath = url[1];
			if (url.length > 2) {
				reserved = url[2];
			}
		}

		return Utils.readJson(url[0], params, filePath, reserved);
	}

	@Override
	protected String doInBackground(String... url) {
		return fetchJson(url);
	}

	/**
	 * A null read result is reported as onTimeOut; any other string, even an error body, goes
	 * through checkUserSession and then onApiResult.
	 */
	protected void handleResult(String s) {

		Utils.IS_API_IN_PROGRESS = false;
		try {
			// Dismiss errors are swallowed so the listener is still called.
			if (dialog != null)
				dialog.dismiss();

		} catch (Exception exception) {

		}

		if (s == null) {
			if (apiResult != null)
				apiResult.onTimeOut();
		} else {
			checkUserSession(s);
			if (apiResult != null)
				apiResult.onApiResult(s);
		}

	}

	@Override
	protected void onPostExecute(String s) {

		handleResult(s);

		super.onPostExecute(s);

	}

	private void checkUserSession(String response) {
		try {
			Logger.i("Response::params:: " + this.params + " \n" + response);
			// The literal "Invalid Request" body is not JSON, so parsing is skipped for it.
			if (!response.equalsIgnoreCase("Invalid Request")) {
				JSONObject jsonobj = new JSONObject(response);
				// optInt gives 0 when errorCode is missing, so only an explicit 1 with that exact
				// description, in any letter case, forces the logout.
				int errorCode = jsonobj.optInt("errorCode");
				String errorDescription = jsonobj
						.optString("errorDescription");
				if (errorCode == 1) {
					if (errorDescription
							.equalsIgnoreCase("User Session is not valid")) {
						// Clears all preferences, then starts SignupScreen as a new task and
						// clears the old one; CLEAR_TASK needs NEW_TASK. Background callers pass
						// no context, so the application context starts it for them.
						PreferenceUtils.clearAll();
						Context context = mContext != null ? mContext : SolvoraApplication.context;
						context.startActivity(new Intent(context,
								SignupScreen.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}
			}
		} catch (Exception e) {
			// Parse failures are only logged, never rethrown.
			e.printStackTrace();
		}

	}

	public void setParams(Bundle params) {
		this.params = params;
	}
}
