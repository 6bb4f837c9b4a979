/*
 * Verifies a phone number with the pin sent by SMS, then sets up the new session and opens
 * InitialSetupScreen. onCreate builds the full number from the country-code and number extras and
 * registers a receiver that fills in and submits the pin when the verification text arrives; the
 * user can also type the pin or request a new SMS. A successful verifysms reply saves the profile,
 * pin, number, country code and session. It also starts location and push registration, writes a
 * welcome wall item on a background thread, schedules admin-message and alarm work, and passes the
 * same extras on. The receiver lives from onCreate to onDestroy.
 */
package com.solvora.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvora.R;
import com.solvora.SolvoraApplication;
import com.solvora.db.DBHelper;
import com.solvora.gcm.GCMRegistrar;
import com.solvora.gcm.GcmMessageListenerService;
import com.solvora.listners.ApiResultListener;
import com.solvora.location.LocationService;
import com.solvora.model.Profile;
import com.solvora.network.NetworkHelper;
import com.solvora.network.Utils;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PinCodeScreen extends AppCompatActivity implements ApiResultListener {
    String fullNumber = "";
    String userNumber = "";
    /**
     * Extra keys read here and passed on unchanged to InitialSetupScreen.
     */
    public static String USER_NUMBER = "key-number";
    public static String COUNTRY_CODE = "key-cc";
    public static String ALREADY_USER = "key-already-user";
    String countryCode = "";
    String pinCode = "";
    EditText pinInput = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_verify_pin);
        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.nav_logo);

        // Maximum priority places this receiver ahead of lower-priority receivers for the SMS
        // broadcast.
        IntentFilter intent_filter_phone = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        intent_filter_phone.setPriority(Integer.MAX_VALUE);
        registerReceiver(regCodeReceiver, intent_filter_phone);
        pinInput = (EditText) findViewById(R.id.idetPinCode);

        // All three extras are required; getExtras is used without a null check.
        userNumber = getIntent().getExtras().getString(USER_NUMBER);
        countryCode = getIntent().getExtras().getString(COUNTRY_CODE);
        isAlreadyUser = getIntent().getExtras().getBoolean(ALREADY_USER);
        // For example, countryCode "44" and number "7700" give "447700", which becomes "+447700".
        // A country code that already starts with "+" is kept as is.
        fullNumber = countryCode + userNumber;
        if (!fullNumber.startsWith("+")) {
            fullNumber = "+" + fullNumber;
        }
        TextView userNo = (TextView) findViewById(R.id.idNumber);
        userNo.setText(fullNumber);
        ((TextView) findViewById(R.id.idetCountryCode)).setText(countryCode);
        ((TextView) findViewById(R.id.idetCountryNumber)).setText(userNumber);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(regCodeReceiver);
    }

    // Reads the verification SMS and submits the last four characters as the pin
    private BroadcastReceiver regCodeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Each PDU is one SMS part. Only bodies starting with the fixed prefix count, and
            // their last four characters become the pin: a body ending in "4821" puts "4821" in
            // the field and submits it at once through onClickNext with a null view.
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            for (Object pduObj : pdus) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pduObj);
                String msg = sms.getMessageBody();
                if (msg.startsWith("Your SolvoRa")) {
                    String verificationCode = msg.substring(
                            msg.length() - 4, msg.length());
                    pinInput.setText(verificationCode);
                    onClickNext(null);
                }
            }
        }
    };

    /**
     * Requests a new SMS for the full number. success 1 shows a confirmation, and success 0 with
     * ERROR_PIN_LIMIT shows the server's description. Any other reply shows nothing.
     */
    public void onClickResendPin(View view) {
        Bundle param = new Bundle();
        param.putString("api", "sendsms");
        param.putString("username", fullNumber);
        NetworkHelper.sendSMSAPI(this, param, new ApiResultListener() {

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
                    int success = jsonObject.optInt("success");
                    int errorCode = jsonObject.optInt("errorCode");
                    if (success == 1) {
                        ToastNotifUtils.showToastMessage(
                                PinCodeScreen.this,
                                getString(R.string.toast_sms_sent_successfully));
                    } else if (success == 0 && errorCode == Utils.ERROR_PIN_LIMIT) {
                        String message = jsonObject.optString("errorDescription");
                        ToastNotifUtils.showToastMessage(
                                PinCodeScreen.this, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, true);
    }

    /**
     * Any input of four or more characters is sent as typed; shorter input, including empty, only
     * raises a toast.
     */
    public void onClickNext(View v) {
        pinCode = pinInput.getText().toString();
        if (pinCode.length() < 4) {
            ToastNotifUtils.showToastMessage(this, getString(R.string.toast_pin_is_empty));
        } else {
            Bundle param = new Bundle();
            param.putString("api", "verifysms");
            param.putString("username", fullNumber);
            param.putString("pin", pinCode);
            NetworkHelper.doPost(this, param, this, true);
        }
    }

    /**
     * Only success 1 proceeds, and other values show an invalid-pin toast. If "profile" is
     * missing, getJSONObject throws, and the catch below skips every later step.
     */
    @Override
    public void onApiResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int success = jsonObject.optInt("success");
            if (success == 1) {
                JSONObject object = jsonObject.getJSONObject("profile");
                Profile profile = Methods.ParseProfileResponse(object, fullNumber);
                DBHelper.getInstance().saveProfile(profile);
                // "user-name" must be written before parseNUOrRUMsgs starts, because its thread
                // reads the number back from preferences.
                PreferenceUtils.putBooleanInPrefs("user-logged-in", true);
                PreferenceUtils.putInPrefs(this, "pin", pinCode);
                PreferenceUtils.putInPrefs(this, "user-name", fullNumber);
                parseNUOrRUMsgs(jsonObject, isAlreadyUser);
                PreferenceUtils.putInPrefs(this, "country-code", countryCode);
                // The session id may come under either key; "sessionid" wins when both exist.
                String session = jsonObject.has("sessionid") ? jsonObject
                        .optString("sessionid") : jsonObject
                        .optString("session_id");
                PreferenceUtils.putInPrefs(this, "session-id", session);
                startService(new Intent(this, LocationService.class));
                if (!PreferenceUtils.getBooleanFromPrefs(this, "is-gcm-sent", false)) {
                    GCMRegistrar.registerGCM(this);
                }
                // When the activity is already finishing, the message fetches, alarm scheduling
                // and navigation are all skipped.
                if (!isFinishing()) {
                    Bundle bdn = new Bundle();
                    bdn.putString(USER_NUMBER, userNumber);
                    bdn.putString(COUNTRY_CODE, countryCode);
                    bdn.putBoolean(ALREADY_USER, isAlreadyUser);
                    Logger.d("FetchAdminMessages:: Scheduling in PinCodeScreen");
                    Methods.fetchAdminMessages(this, 1);
                    Methods.fetchAdminMessages(this, 2);
                    Methods.scheduleAlarm(this);
                    Methods.scheduleDigestAlarm(this);
                    startActivity(new Intent(getApplicationContext(), InitialSetupScreen.class).putExtras(bdn));
                    finish();
                }

            } else {
                ToastNotifUtils.showToastMessage(this, getString(R.string.tw_lbl_invalid_pin));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeOut() {

    }

    @Override
    public void onError(String errorMessage) {

    }

    /**
     * Filled from the ALREADY_USER extra in onCreate; it selects the returning-user or new-user
     * welcome message.
     */
    private boolean isAlreadyUser = false;

    /**
     * Builds one wall row from the welcome message and inserts it on a background-priority thread,
     * so the insert does not block the verification flow.
     */
    private void parseNUOrRUMsgs(final JSONObject response, final boolean alreadyUser) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                JSONObject object;
                int msgType;
                try {
                    // Returning users read "ru_message" with PUSH_RETURN_USER_MSG, and new users
                    // read "nu_message" with PUSH_NEW_USER_MSG. If the chosen object is absent,
                    // getJSONObject throws and nothing is inserted.
                    if (alreadyUser) {
                        object = response.getJSONObject("ru_message");
                        msgType = GcmMessageListenerService.PUSH_RETURN_USER_MSG;
                    }
                    else {
                        object = response.getJSONObject("nu_message");
                        msgType = GcmMessageListenerService.PUSH_NEW_USER_MSG;
                    }
                    String desc = object.optString("message");
                    // The message's "picture" value is what goes into the row's status column.
                    String status = object.optString("picture");
                    String name = object.optString("name");
                    String adminPicUrl = object.optString("admin_picture");
                    String userNo = PreferenceUtils.getFromPrefs(PinCodeScreen.this, "user-name", null);
                    // Adds the "+" so the stored number has the same form as fullNumber.
                    if (!userNo.startsWith("+")) {
                        userNo = "+" + userNo;
                    }
                    DBHelper dbHelper = DBHelper.getInstance();
                    // One timestamp serves as both the notification_id, as text, and the datetime,
                    // so each row's id equals its time.
                    long timeStamp = System.currentTimeMillis();
                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    values.put("description", desc);
                    values.put("notification_type", msgType);
                    values.put("photo_url", adminPicUrl);
                    // The row starts unread with its counter at 0.
                    values.put("readstatus", 0);
                    values.put("status", status);
                    values.put("user_number", userNo);
                    values.put("counter", 0);
                    values.put("notification_id", String.valueOf(timeStamp));
                    values.put("datetime", timeStamp);
                    Logger.i("Inserting MY WALL Item:: " + values.toString());
                    dbHelper.insertInDB("tb_mywall", values);
                    // After the insert, the load flag is set and a refresh broadcast is sent so
                    // any wall screen listening for it can reload.
                    PreferenceUtils.putBooleanInPrefs("pref_load_data", true);
                    SolvoraApplication.context.sendBroadcast(new Intent("solvora_my_wall_refresh"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();


    }
}
