/*
 * Signs a user in with a number and pin, then sets up the local session before opening the home
 * screen. The login button sends the trimmed fields through NetworkHelper with this activity as
 * listener, and onApiResult stores the returned profile and session in the database and
 * preferences. onLoginSuccessfull then marks the user logged in and registers for push and
 * location updates. It then either opens HomeScreen directly or first syncs contacts on a worker
 * thread. A forgot-password action asks the server for an SMS through a separate listener that
 * only shows the server's message.
 */
package com.solvora.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solvora.R;
import com.solvora.db.DBHelper;
import com.solvora.gcm.GCMRegistrar;
import com.solvora.im.IMHandler;
import com.solvora.listners.ApiResultListener;
import com.solvora.location.LocationHelper;
import com.solvora.model.Profile;
import com.solvora.network.Globals;
import com.solvora.network.NetworkHelper;
import com.solvora.util.ContactUtils;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreen extends AppCompatActivity implements
        ApiResultListener {
    private EditText et_userName, et_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        et_userName = (EditText) findViewById(R.id.id_login_et_username);
        et_password = (EditText) findViewById(R.id.id_login_et_password);

    }

    public void onClickRegister(View v) {
        startActivity(new Intent(getApplicationContext(), SignupScreen.class));
        finish();
    }

    /**
     * Both fields must pass Globals.validateNotNullNonEmpty after trimming, otherwise a toast is
     * shown and no request is made. The flag is set before the call so that onApiResult takes the
     * full login branch.
     */
    public void onClickLogin(View v) {
        String userNumber = et_userName.getText().toString().trim();
        String password = et_password.getText().toString().trim();
        if (Globals.validateNotNullNonEmpty(userNumber) && Globals.validateNotNullNonEmpty(password)) {
            isLoginCalling = true;
            Bundle params = new Bundle();
            params.putString("username", userNumber);
            params.putString("pin", password);
            params.putString("api", "login");
            NetworkHelper.loginAPI(this, params, this, true);
        } else {
            ToastNotifUtils.showToastMessage(this, getString(R.string.toast_username_or_password_empty));
        }
    }

    /**
     * An errorCode of 0 counts as success, and so does a response without that key, because optInt
     * defaults to 0. Any other value shows the server's errorDescription. Malformed JSON is only
     * printed.
     */
    @Override
    public void onApiResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int errorCode = jsonObject.optInt("errorCode");
            if (errorCode == 0) {
                if (isLoginCalling) {
                    String userNumber = et_userName.getText().toString().trim();
                    // When the typed number differs from the last stored "user-name", tables and
                    // preferences are cleared before anything is saved, so a different account
                    // starts from cleared storage.
                    if (!userNumber.equals(PreferenceUtils.getFromPrefs(getApplicationContext(), "user-name", ""))) {
                        DBHelper.getInstance().clearAllTables();
                        PreferenceUtils.clearAll();
                    }
                    JSONObject object = jsonObject.optJSONObject("User_Object");
                    String name = object.optString("name");
                    String image = object.optString("picture");
                    String sessionId = object.optString("sessionid");
                    Profile profile = Methods.ParseProfileResponse(object, userNumber);
                    DBHelper.getInstance().saveProfile(profile);
                    // Note the two similar keys: "username" holds the display name from the
                    // response, while "user-name" holds the typed number used by the comparison
                    // above.
                    PreferenceUtils.putInPrefs(getApplicationContext(), "session-id", sessionId);
                    PreferenceUtils.putInPrefs(getApplicationContext(), "username", name);
                    PreferenceUtils.putInPrefs(getApplicationContext(), "user-image", image);
                    PreferenceUtils.putInPrefs(getApplicationContext(), "user-name", userNumber);
                    PreferenceUtils.putInPrefs(getApplicationContext(), "pin", et_password.getText().toString().trim());
                    onLoginSuccessfull();
                } else {
                    startApp();
                }
            } else {
                String errorDescription = jsonObject.optString("errorDescription");
                Toast.makeText(getApplicationContext(), errorDescription, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeOut() {
        Toast.makeText(getApplicationContext(), "Time Out", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(String errorMessage) {

    }

    /**
     * Set on each login request; onApiResult reads it to choose between saving a fresh login and
     * going straight to HomeScreen.
     */
    private boolean isLoginCalling = true;

    /**
     * GCM registration is skipped once "is-gcm-sent" is true. The "contacts-synced" flag decides
     * whether the contact module must be set up before the home screen opens.
     */
    private void onLoginSuccessfull() {
        PreferenceUtils.putBooleanInPrefs(getApplicationContext(), "user-logged-in", true);
        boolean isGCMsent = PreferenceUtils.getBooleanFromPrefs(getApplicationContext(), "is-gcm-sent", false);
        if (isGCMsent == false) {
            GCMRegistrar.registerGCM(this);
        }
        LocationHelper.getInstance().registerForLocationUpdates(LocationHelper.LOC_STATE_ACTIVE);
        if (PreferenceUtils.getBooleanFromPrefs(getApplicationContext(), "contacts-synced", false)) {
            startApp();
        } else {
            syncContacts();
        }

    }

    /**
     * Runs contact setup and the XMPP login off the main thread while a progress dialog covers the
     * screen. After both calls return, the same thread dismisses the dialog and starts HomeScreen.
     */
    public void syncContacts() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "please wait...");
        new Thread() {
            @Override
            public void run() {
                super.run();
                ContactUtils.initializeContactModule();
                IMHandler.getInstance().startXmppLogin(false, false);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                startApp();
            }
        }.start();
    }

    /**
     * finish removes the login screen, so pressing back from HomeScreen does not return here.
     */
    private void startApp() {
        Intent intent = new Intent(getApplicationContext(), HomeScreen.class);
        startActivity(intent);
        finish();
    }

    /**
     * Only the number field is needed. The reply goes to smsResultListener rather than this
     * activity, so it never reaches the login handling in onApiResult.
     */
    public void onClickForgotPassword(View view) {
        String userId = et_userName.getText().toString().trim();
        if (Globals.validateNotNullNonEmpty(userId)) {
            Bundle param = new Bundle();
            param.putString("api", "sendsms");
            param.putString("username", userId);
            NetworkHelper.sendSMSAPI(this, param, smsResultListener, true);
        } else {
            ToastNotifUtils.showToastMessage(this, getString(R.string.toast_number_required));
        }
    }

    /**
     * Shows the server's errorDescription whatever the outcome, while timeouts and errors do
     * nothing.
     */
    ApiResultListener smsResultListener = new ApiResultListener() {
        @Override
        public void onTimeOut() {

        }

        @Override
        public void onError(String errorMessage) {

        }

        @Override
        public void onApiResult(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                jsonObject.optInt("success");
                String message = jsonObject.optString("errorDescription");
                ToastNotifUtils.showToastMessage(LoginScreen.this, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
