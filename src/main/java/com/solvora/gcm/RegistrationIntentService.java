/*
 * Reads the current Firebase instance ID token and sends it to the server through NetworkHelper.
 * It sends only when storage permission is granted and a stored session id is longer than one
 * character, and it registers this object as the result listener. In every other case, including a
 * thrown exception, it writes false to "sentTokenToServer" in the default shared preferences. The
 * server's answer arrives later in onApiResult or onTimeOut, which write a separate flag,
 * "is-gcm-sent", through PreferenceUtils.
 */
package com.solvora.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solvora.SolvoraApplication;
import com.solvora.listners.ApiResultListener;
import com.solvora.network.NetworkHelper;
import com.solvora.network.Utils;
import com.solvora.util.Logger;
import com.solvora.util.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService implements ApiResultListener {

    private static final String TAG = "RegIntentService";

    protected void refreshToken(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SolvoraApplication.context);
        try {
            // In the (unlikely) event that multiple refresh operations occur simultaneously,
            // ensure that they are processed sequentially.

            synchronized (TAG) {
                // getToken may return null when no token has been issued yet; the check below
                // treats that as not sent.
                String token = FirebaseInstanceId.getInstance().getToken();
                Log.i(TAG, "GCM Registration Token: " + token);

                if(Utils.isExternalPermissionGranted()) {
                    String sessionId = PreferenceUtils.getFromPrefs("session-id",null);
                    Log.i(TAG,"sessionId present:"+(sessionId != null));
                    // A session id that is null, empty or one character long blocks the send. For
                    // example, "x" has length 1, so the flag is set to false.
                    if (token == null
                            || sessionId == null
                            || sessionId.length() <= 1)
                        sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                    else
                        sendRegistrationToServer(SolvoraApplication.context, token);
                } else
                    sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();

            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }


    }

    /**
     * Sends the registration token to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(Context context, String token) {
        Logger.i("Device registered: regId = " + token);
        Bundle bundle = new Bundle();
        bundle.putString("api", "registerpush");
        bundle.putString("token", token);
        bundle.putString("ostype", "android");
        // The token is stored under "pref_gcm_token" before the request is made, so it is kept
        // even when the request times out or fails.
        PreferenceUtils.putInPrefs(context, "pref_gcm_token", token);
        NetworkHelper.registerGCMToken(context, bundle, this);
    }

    @Override
    public void onApiResult(String response) {
        try {
            JSONObject jres = new JSONObject(response);
            // optInt returns 0 when "success" is missing or not numeric, so only an explicit 1
            // marks the token as sent. A response that is not JSON throws and leaves the flag as
            // it was.
            int success = jres.optInt("success");
            if (success == 1) {
                PreferenceUtils.putBooleanInPrefs(SolvoraApplication.context, "is-gcm-sent", true);
            } else {
                PreferenceUtils.putBooleanInPrefs(SolvoraApplication.context, "is-gcm-sent", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeOut() {
        PreferenceUtils.putBooleanInPrefs(SolvoraApplication.context, "is-gcm-sent", false);
    }

    @Override
    public void onError(String errorMessage) {

    }
}
