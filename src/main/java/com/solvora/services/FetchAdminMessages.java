/*
 * Fetches admin messages for an admin id and stores each one as a "my wall" notification. A
 * request carries the last fetch time saved for that admin. The reply arrives through the
 * ApiResultListener callback, which saves the new fetch time, inserts each message into tb_mywall,
 * shows it as a notification and sends a "solvora_my_wall_refresh" broadcast. Both the request and
 * the reply are handled on new background-priority threads, so onHandleIntent returns before the
 * network call finishes.
 */
package com.solvora.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.solvora.SolvoraApplication;
import com.solvora.db.DBHelper;
import com.solvora.gcm.GcmMessageListenerService;
import com.solvora.listners.ApiResultListener;
import com.solvora.network.NetworkHelper;
import com.solvora.util.Logger;
import com.solvora.util.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchAdminMessages extends IntentService implements ApiResultListener {

    public FetchAdminMessages() {
        super("FetchAdminMessages");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // The admin id defaults to 1; any id other than 1 shares the second saved
                // timestamp.
                int adminId = intent.getIntExtra("admin_id", 1);
                Logger.d("FetchAdminMessages:: Fetching Messages from Server for " + adminId);
                Bundle b = new Bundle();
                b.putString("api", "getcampaings");
                if (adminId == 1) {
                    b.putString("lastHitTime", String.valueOf(PreferenceUtils.getLong("last_fetch_time_1", 0L)));
                } else {
                    b.putString("lastHitTime", String.valueOf(PreferenceUtils.getLong("last_fetch_time_2", 0L)));
                }
                b.putString("admin_id", String.valueOf(adminId));
                // Passing this service as the listener routes the reply to onApiResult.
                NetworkHelper.getAdminMessages(null, b, FetchAdminMessages.this, false);
            }
        }).start();
    }

    @Override
    public void onApiResult(final String result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    Logger.d("FetchAdminMessages:: Response:: " + result);
                    JSONObject jsonResponse = new JSONObject(result);
                    // A reply without a numeric "success" field throws and is dropped; any value
                    // other than 1 is ignored and nothing is saved.
                    int success = jsonResponse.getInt("success");
                    if (success == 1) {
                        // The admin id comes from the reply, not the request; a missing field
                        // reads as 0 and updates last_fetch_time_2.
                        int adminId = jsonResponse.optInt("admin_id");
                        if (adminId == 1) {
                            // optInt reads lastHitTime as an int, defaulting to 0 when it is
                            // absent.
                            PreferenceUtils.putLong("last_fetch_time_1", jsonResponse.optInt("lastHitTime"));
                        } else {
                            PreferenceUtils.putLong("last_fetch_time_2", jsonResponse.optInt("lastHitTime"));
                        }
                        JSONArray messages = jsonResponse.getJSONArray("messages");
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject jsonObject = messages.getJSONObject(i);
                            // Each message waits 5 seconds first, so a reply with 4 messages takes
                            // at least 20 seconds; the wait also gives each row a different
                            // millisecond timestamp. An interrupt ends the loop and skips the
                            // refresh broadcast, but rows already inserted remain.
                            Thread.sleep(5000);
                            parseMessage(jsonObject);
                        }
                        PreferenceUtils.putBooleanInPrefs("pref_load_data", true);
                        Intent intent = new Intent("solvora_my_wall_refresh");
                        SolvoraApplication.context.sendBroadcast(intent);
                    }
                } catch (JSONException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * On a timeout or error nothing is saved, so the next run asks again from the same timestamp.
     */
    @Override
    public void onTimeOut() {

    }

    @Override
    public void onError(String error) {

    }

    /**
     * notification_id and datetime both come from the current time in milliseconds. The stored
     * user number gets a leading "+" when it is missing, so "123" becomes "+123". The message's
     * picture goes into the status column, and the admin picture goes into photo_url.
     */
    private void parseMessage(JSONObject jsonObject) {
        String description = jsonObject.optString("message");
        String photoUrl = jsonObject.optString("picture");
        String name = jsonObject.optString("name");
        String adminPhotoUrl = jsonObject.optString("admin_picture");


        String userNumber = PreferenceUtils.getFromPrefs(this, "user-name", null);
        if (!userNumber.startsWith("+")) {
            userNumber = "+" + userNumber;
        }
        DBHelper databaseHelper = DBHelper.getInstance();
        long notificationId = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("description", description);
        values.put("notification_type", GcmMessageListenerService.PUSH_ADMIN_MESSAGE);
        values.put("photo_url", adminPhotoUrl);
        values.put("readstatus", 0);
        values.put("status", photoUrl);
        values.put("user_number", userNumber);
        values.put("counter", 0);
        values.put("notification_id", String.valueOf(notificationId));
        values.put("datetime", notificationId);
        Logger.i("Inserting MY WALL Item:: " + values.toString());
        databaseHelper.insertInDB("tb_mywall", values);
        GcmMessageListenerService.showMyWallNotifications(SolvoraApplication.context, name, description);
    }
}
