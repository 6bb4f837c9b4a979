/*
 * Handles incoming Firebase data messages for a logged-in user. A message whose data holds a JSON
 * notification string is dispatched on its numeric type field. Each wall event (likes, status and
 * photo updates, birthdays, friend requests, new friendships) adds a row to tb_mywall through
 * DBHelper and may update likes or friendship state. Some also show a wall notification, and each
 * then sets pref_load_data and broadcasts solvora_my_wall_refresh. Chat pushes go to IMHandler
 * only while its connection is down, and messages without JSON show a generic chat notification.
 */
package com.solvora.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solvora.R;
import com.solvora.SolvoraApplication;
import com.solvora.db.AppContactsData;
import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.model.MessageHistoryInfo;
import com.solvora.model.Profile;
import com.solvora.ui.ChatScreen;
import com.solvora.ui.CommentsActivity;
import com.solvora.ui.HomeScreen;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;

import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class GcmMessageListenerService extends FirebaseMessagingService {
    /**
     * Fixed notification ids: posting again with the same id replaces the visible notification, so
     * at most one chat and one wall notification are shown at a time, and the two kinds never
     * replace each other.
     */
    public static final int NOTIFICATION_CHAT = 2001;
    public static final int NOTIFICATION_MYWALL = 2002;

    /**
     * Tag values for showNotification: TYPE_COMMENT opens CommentsActivity and TYPE_FRIEND_JOINED
     * uses an empty Intent. Any other tag, such as the 0 passed for payload-less pushes, opens the
     * sender's chat thread.
     */
    private static final int TYPE_FRIEND_JOINED = 1002;
    private static final int TYPE_COMMENT = 1003;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.i("Received message");

        // Pushes arriving while the user-logged-in preference is false, which is also its default,
        // are dropped before anything is logged, stored or shown.
        if (!PreferenceUtils.getBooleanFromPrefs(getApplicationContext(),"user-logged-in", false)) {
            Logger.i("App not logged in. Returning");
            return;
        }

        // Logs every data key and value first; the Map overload returns early on null data, so it
        // can run before the null check below.
        parseNotification(remoteMessage.getData());
        if (remoteMessage.getData() != null) {
            String notification = remoteMessage.getData().get("notification");
            if (notification == null || notification.length() <= 0) {
                // No payload: show a generic chat notification for the sender's JID in "from"
                String from = remoteMessage.getData().get("from");
                String body = "";
                String tempEmail = "";
                if (from != null && from.contains("@chat.example")) {
                    tempEmail = from.substring(0, from.indexOf("@"));
                }
                // Tag 0 selects the chat-thread branch of showNotification with an empty body, and
                // the empty name lets the title fall back from the thread or user name to
                // tempEmail.
                showNotification(tempEmail, body, 0, "");
                return;
            }

            try {
                // JSON parse errors here, and any exception thrown in a handler below, land in the
                // catch at the end and are only printed, so the push is dropped.
                JSONObject job = new JSONObject(notification);
                String from = job.optString("from");
                String body = job.optString("message");
                String name = job.optString("name");

                // The type arrives as a string, e.g. "1010" parses to 1010 = PUSH_LIKE_STATUS and
                // is passed on as "1010" to be stored as notification_type. A missing type makes
                // optString return an empty string, parseInt throws, and nothing is handled. A
                // number matching no constant falls through every branch and does nothing.
                int type = Integer.parseInt(job.optString("type"));

                if (type == PUSH_LIKE_STATUS) {
                    handleStatusLikeByFriendPush(job, type + "");
                } else if (type == PUSH_PHOTO_UPDATE) {
                    handlePhotoUpdateByFriendPush(job, type + "");

                } else if (type == PUSH_STATUS_UPDATE) {
                    handleStatusUpdateByFriendPush(job, type + "");
                } else if (type == PUSH_LIKE_PHOTO) {
                    handlePhotoLikeByFriendPush(job, type + "");

                } else if (type == PUSH_BIRTHDAY) {
                    handleFriendBirthdayPush(job, type + "");
                } else if (type == PUSH_ADMIN_BIRTHDAY_WISH) {
                    handleAdminBirthdayWish(job, type + "");
                } else if (type == PUSH_BIRTHDAY_WISHES) {
                    handleFriendBirthdayWishesPush(job, type + "");

                } else if (type == PUSH_ADD_FRIEND) {
                    handleAddFriendRequestPush(job, type + "");
                } else if (type == PUSH_NOW_FRIEND) {
                    handleIsNowFriendPush(job, type + "");
                } else if (type == PUSH_CHAT) {
                    // Chat pushes are only handled here while the IM connection is down
                    if (!IMHandler.getInstance().isIMConnected()) {
                        // IMHandler builds a Message from the body text; when that message has no
                        // sender, the JSON from value is turned into a full JID with makeFullJid
                        // before the message is handed to onIncomingMessage.
                        Message message = IMHandler.getInstance().getMessagObject(body);
                        if (message.getFrom() == null) {
                            message.setFrom(IMHandler.getInstance().makeFullJid(from));
                        }

                        IMHandler.getInstance().onIncomingMessage(message, true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Falls back to the number itself when there is no profile or its name is null or empty, so
     * callers get either a non-empty profile name or the number they passed.
     */
    private String getNameFromProfile(String number) {
        String name = number;
        Profile p = DBHelper.getInstance().getProfile(number);
        if (p != null && p.getName() != null && p.getName().length() > 0) {
            name = p.getName();
        }
        return name;
    }

    /**
     * Handles PUSH_LIKE_STATUS: adds a tb_mywall row for the liker, passes the push's counter to
     * updateLikesCounterInDB, shows a wall notification and asks the wall to reload.
     */
    public void handleStatusLikeByFriendPush(JSONObject job, String type) {
        String from = job.optString("from");
        String status_msg = job.optString("status_msg");
        String body = job.optString("title");
        String notification_id = job.optString("notification_id");
        int counter = job.optInt("counter");

        DBHelper dbHelper = DBHelper.getInstance();
        ContentValues val = new ContentValues();

        // Display name order: the stored user's userName, then getNameFromProfile, which ends at
        // the raw from number.
        String name = dbHelper.getUser(from).userName;

        if (name == null || name.length() <= 0) {
            name = getNameFromProfile(from);
        }
        val.put("name", name);
        val.put("description", body);
        val.put("notification_type", type);
        val.put("photo_url", "");
        val.put("status", status_msg);
        val.put("readstatus", 0);

        val.put("user_number", from);
        // The new row's own counter is 0; the push's counter only goes to updateLikesCounterInDB,
        // keyed by notification_id together with the status-update and own-status type codes.
        val.put("counter", 0);
        val.put("notification_id", notification_id);

        // The datetime column holds the local receive time in milliseconds, not a time carried by
        // the push.
        long time = System.currentTimeMillis();
        val.put("datetime", time);

        dbHelper.updateLikesCounterInDB(notification_id, PUSH_STATUS_UPDATE, PUSH_OWN_STATUS, counter);

        dbHelper.insertInDB("tb_mywall", val);

        showMyWallNotifications(SolvoraApplication.context, name, body);
        // Setting pref_load_data before broadcasting solvora_my_wall_refresh means a receiver
        // reacting to the broadcast already sees the flag; every wall handler repeats this pair at
        // its end.
        PreferenceUtils.putBooleanInPrefs("pref_load_data", true);
        Intent intent = new Intent("solvora_my_wall_refresh");
        SolvoraApplication.context.sendBroadcast(intent);

    }

    /**
     * Handles PUSH_LIKE_PHOTO: same flow as the status like, but the row carries photo_url and an
     * empty status, and the likes counter is updated under the photo-update and own-photo type
     * codes.
     */
    public void handlePhotoLikeByFriendPush(JSONObject job, String type) {
        String from = job.optString("from");
        String photo_url = job.optString("photo_url");
        String body = job.optString("title");
        String notification_id = job.optString("notification_id");
        int counter = job.optInt("counter");

        DBHelper dbHelper = DBHelper.getInstance();

        String name = dbHelper.getUser(from).userName;

        if (name == null || name.length() <= 0) {
            name = getNameFromProfile(from);
        }

        ContentValues val = new ContentValues();
        val.put("name", name);
        val.put("description", body);
        val.put("notification_type", type);
        val.put("photo_url", photo_url);
        val.put("status", "");
        val.put("readstatus", 0);

        val.put("user_number", from);
        val.put("counter", 0);
        val.put("notification_id", notification_id);

        long time = System.currentTimeMillis();
        val.put("datetime", time);

        Logger.i("Inserting Chat Master:: " + val.toString());
        dbHelper.updateLikesCounterInDB(notification_id, PUSH_PHOTO_UPDATE, PUSH_OWN_PHOTO, counter);
        dbHelper.insertInDB("tb_mywall", val);

        showMyWallNotifications(SolvoraApplication.context, name, body);
        PreferenceUtils.putBooleanInPrefs("pref_load_data", true);
        Intent intent = new Intent("solvora_my_wall_refresh");
        SolvoraApplication.context.sendBroadcast(intent);

    }

    /**
     * Handles PUSH_STATUS_UPDATE: unlike the like handlers, the push's counter is stored in the
     * row itself and updateLikesCounterInDB is not called; afterwards the sender's status is
     * checked through IMHandler.
     */
    public void handleStatusUpdateByFriendPush(JSONObject job, String type) {
        String from = job.optString("from");
        String status_msg = job.optString("status_msg");
        String body = job.optString("title");
        String notification_id = job.optString("notification_id");
        int counter = job.optInt("counter");

        DBHelper dbHelper = DBHelper.getInstance();
        ContentValues val = new ContentValues();

        String name = dbHelper.getUser(from).userName;

        if (name == null || name.length() <= 0) {
            name = getNameFromProfile(from);
        }
        val.put("name", name);
        val.put("description", body);
        val.put("notification_type", type);
        val.put("photo_url", "");
        val.put("status", status_msg);
        val.put("readstatus", 0);

        val.put("user_number", from);
        val.put("counter", counter);
        val.put("notification_id", notification_id);

        long time = System.currentTimeMillis();
        val.put("datetime", time);

        dbHelper.insertInDB("tb_mywall", val);

        showMyWallNotifications(SolvoraApplication.context, name, body);
        PreferenceUtils.putBooleanInPrefs("pref_load_data", true);
        Intent intent = new Intent("solvora_my_wall_refresh");
        SolvoraApplication.context.sendBroadcast(intent);
        // checkUserStatusAsync gets the sender number and the current time in milliseconds as a
        // string, and runs only after the notification and broadcast.
        IMHandler.getInstance().checkUserStatusAsync(from, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Handles PUSH_PHOTO_UPDATE: mirrors the status-update handler with photo_url filled in and
     * status empty, storing the push's counter in the row.
     */
    public void handlePhotoUpdateByFriendPush(JSONObject job, String type) {
        String from = job.optString("from");
        String photo_url = job.optString("photo_url");
        String body = job.optString("title");
        String notification_id = job.optString("notification_id");
        int counter = job.optInt("counter");

        DBHelper dbHelper = DBHelper.getInstance();

        String name = dbHelper.getUser(from).userName;

        if (name == null || name.length() <= 0) {
            name = getNameFromProfile(from);
        }

        ContentValues val = new ContentValues();
        val.put("name", name);
        val.put("description", body);
        val.put("notification_type", type);
        val.put("photo_url", photo_url);
        val.put("status", "");
        val.put("readstatus", 0);

        val.put("user_number", from);
        val.put("counter", counter);
        val.put("notification_id", notification_id);

        long time = System.currentTimeMillis();
        val.put("datetime", time);

        Logger.i("Inserting Chat Master:: " + val.toString());

        dbHelper.insertInDB("tb_mywall", val);

        showMyWallNotifications(SolvoraApplication.context, name, body);
        PreferenceUtils.putBooleanInPrefs("pref_load_data", true);
        Intent intent = new Intent("solvora_my_wall_refresh");
        SolvoraApplication.context.sendBroadcast(intent);
        IMHandler.getInstance().checkUserStatusAsync(from, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Handles PUSH_ADMIN_BIRTHDAY_WISH: every field comes from the push with no DB name lookup;
     * the admin name and picture fill name and photo_url, bd_pic goes into the status column and
     * username into user_number.
     */
    public void handleAdminBirthdayWish(JSONObject job, String type) {
        String bd_pic = job.optString("bd_pic");
        String username = job.optString("username");
        String admin_name = job.optString("admin_name");
        String admin_pic = job.optString("admin_pic");
        String bd_msg = job.optString("bd_msg");

        String name = admin_name;
        DBHelper dbHelper = DBHelper.getInstance();
        ContentValues val = new ContentValues();

        long currentTime = System.currentTimeMillis();

        val.put("name", name);
        val.put("description", bd_msg);
        val.put("notification_type", type);
        val.put("photo_url", admin_pic);
        val.put("readstatus", 0);
        val.put("status", bd_pic);
        val.put("user_number", username);

        val.put("counter", 0);
        // The receive time doubles as notification_id, e.g. a time of 123456 ms is stored as the
        // string "123456".
        val.put("notification_id", String.valueOf(currentTime));

        val.put("datetime", currentTime);

        dbHelper.insertInDB("tb_mywall", val);

        showMyWallNotifications(SolvoraApplication.context, name, bd_msg);
        PreferenceUtils.putBooleanInPrefs("pref_load_data", true);
        Intent intent = new Intent("solvora_my_wall_refresh");
        SolvoraApplication.context.sendBroadcast(intent);

    }

    /**
     * Handles PUSH_BIRTHDAY for the friend given by username, resolving the display name the same
     * way as the like handlers before building the row.
     */
    public void handleFriendBirthdayPush(JSONObject job, String type) {
        String body = job.optString("title");
        String username = job.optString("username");

        DBHelper dbHelper = DBHelper.getInstance();
        ContentValues val = new ContentValues();

        String name = dbHelper.getUser(username).userName;

        if (name == null || name.length() <= 0) {
            name = getNameFromProfile(username);
        }
        long currentTime = System.currentTimeMillis();

        val.put("name", name);
        // The leading space is kept only in the stored description; the notification body below
        // uses the title without it.
        val.put("description", " " + body);
        val.put("notification_type", type);
        val.put("photo_url", "");
        val.put("readstatus", 0);
        val.put("status", "Send birthday wishes");
        val.put("user_number", username);

        val.put("counter", 0);
        val.put("notification_id", String.valueOf(currentTime));

        val.put("datetime", currentTime);

        dbHelper.insertInDB("tb_mywall", val);

        // The wall row stays; the notification only while ManageFriends' birthday alerts are on.
        if (PreferenceUtils.getBooleanFromPrefs(PreferenceUtils.PREF_FRIENDS_BIRTHDAY_ALERTS, true))
            showMyWallNotifications(SolvoraApplication.context, name, body);
        // The reload flag and broadcast run whether or not the birthday alert was shown.
        PreferenceUtils.putBooleanInPrefs("pref_load_data", true);
        Intent intent = new Intent("solvora_my_wall_refresh");
        SolvoraApplication.context.sendBroadcast(intent);

    }

    /**
     * Handles PUSH_BIRTHDAY_WISHES: stores a wall row and broadcasts a reload but shows no system
     * notification, and leaves counter out of the row.
     */
    public void handleFriendBirthdayWishesPush(JSONObject job, String type) {
        String username = job.optString("username");
        String status_msg = job.optString("status_msg");
        String body = job.optString("title");

        DBHelper dbHelper = DBHelper.getInstance();
        ContentValues val = new ContentValues();

        String name = dbHelper.getUser(username).userName;
        if (name == null || name.length() <= 0) {
            name = getNameFromProfile(username);
        }

        long currentTime = System.currentTimeMillis();

        val.put("name", name);
        // The description prefixes the resolved name, e.g. name "user1" and title "wished you"
        // give "user1 wished you"; when no name was found the prefix is the username itself.
        val.put("description", name + " " + body);
        val.put("notification_type", type);
        val.put("photo_url", "");
        val.put("readstatus", 0);
        val.put("status", status_msg);
        val.put("user_number", username);

        val.put("notification_id", String.valueOf(currentTime));

        val.put("datetime", currentTime);

        dbHelper.insertInDB("tb_mywall", val);

        PreferenceUtils.putBooleanInPrefs("pref_load_data", true);
        Intent intent = new Intent("solvora_my_wall_refresh");
        SolvoraApplication.context.sendBroadcast(intent);

    }

    /**
     * Handles PUSH_ADD_FRIEND: the name comes from the push and only an empty one triggers the
     * profile lookup; after the wall row, IMHandler records a received friend request under that
     * name.
     */
    public void handleAddFriendRequestPush(JSONObject job, String type) {
        String name = job.optString("name");
        String from = job.optString("from");
        String body = job.optString("message");

        DBHelper dbHelper = DBHelper.getInstance();

        if (name == null || name.length() <= 0) {
            name = getNameFromProfile(from);
        }

        long currentTime = System.currentTimeMillis();
        ContentValues val = new ContentValues();

        val.put("name", name);
        val.put("description", body);
        val.put("notification_type", type);
        val.put("photo_url", "");

        val.put("readstatus", 0);
        val.put("status", "");
        val.put("user_number", from);

        val.put("notification_id", String.valueOf(currentTime));

        val.put("datetime", currentTime);

        dbHelper.insertInDB("tb_mywall", val);

        // The wall row is inserted before the friend-request state is recorded; both use the same
        // from number.
        IMHandler.getInstance().addFriendRequestInDB(from, AppContactsData.FS_REQUEST_RECEIVED, name);

        PreferenceUtils.putBooleanInPrefs("pref_load_data", true);
        Intent intent = new Intent("solvora_my_wall_refresh");
        SolvoraApplication.context.sendBroadcast(intent);

    }

    /**
     * Handles PUSH_NOW_FRIEND: same row layout as the friend-request handler, then IMHandler marks
     * the sender with the FS_FRIEND state instead of adding a request.
     */
    public void handleIsNowFriendPush(JSONObject job, String type) {
        String name = job.optString("name");
        String from = job.optString("from");
        String body = job.optString("message");

        DBHelper dbHelper = DBHelper.getInstance();

        if (name == null || name.length() <= 0) {
            name = getNameFromProfile(from);
        }

        long currentTime = System.currentTimeMillis();
        ContentValues val = new ContentValues();

        val.put("name", name);
        val.put("description", body);
        val.put("notification_type", type);
        val.put("photo_url", "");

        val.put("readstatus", 0);
        val.put("status", "");
        val.put("user_number", from);

        val.put("notification_id", String.valueOf(currentTime));

        val.put("datetime", currentTime);

        dbHelper.insertInDB("tb_mywall", val);

        IMHandler.getInstance().isNowFriendInDB(from, AppContactsData.FS_FRIEND);

        PreferenceUtils.putBooleanInPrefs("pref_load_data", true);
        Intent intent = new Intent("solvora_my_wall_refresh");
        SolvoraApplication.context.sendBroadcast(intent);

    }

    /**
     * Logs each Bundle key with the value read through getString.
     */
    private void parseNotification(Bundle bundle) {
        Iterator<String> it = bundle.keySet().iterator();
        Logger.i("c2dm msg");
        while (it.hasNext()) {
            String key = it.next();
            String value = bundle.getString(key);
            Logger.i(key + "=" + value);
        }
    }

    /**
     * Logs every data entry as key = value before dispatching; null data is ignored.
     */
    private void parseNotification(Map<String, String> notificationData) {
        if (notificationData == null) {
            return;
        }
        Iterator<Map.Entry<String, String>> it = notificationData.entrySet().iterator();
        Logger.i("c2dm msg");
        while (it.hasNext()) {
            Map.Entry<String, String> element = it.next();
            Logger.i(element.getKey() + " = " + element.getValue());
        }
    }

    /**
     * Posts a chat-style notification under NOTIFICATION_CHAT, choosing the tap target from tag
     * and the title from a fallback chain; body is used as the text unchanged.
     */
    private void showNotification(String from, String body, int tag, String name) {
        String recName = "";
        MessageHistoryInfo thread = null;
        Intent intent;

        if (tag == TYPE_COMMENT) {
            intent = new Intent(getApplicationContext(), CommentsActivity.class);
            Bundle extras = new Bundle();
            extras.putString("key-post-id", "SolvoRa");
            extras.putBoolean("key-open-profile", false);
            intent.putExtras(extras);
            recName = "SolvoRa";
        } else if (tag == TYPE_FRIEND_JOINED) {
            intent = new Intent();
            recName = "SolvoRa";
        } else {
            DBHelper dbHelper = DBHelper.getInstance();
            // Any tag other than the two known ones opens ChatScreen with the sender's stored chat
            // thread passed as a serializable extra.
            thread = dbHelper.getChatThread(from);

            Bundle extras = new Bundle();
            extras.putSerializable(ChatScreen.KEY_THREAD, thread);
            intent = new Intent(getApplicationContext(), ChatScreen.class);

            intent.putExtras(extras);

            // The thread's recNames is the title only when it equals from ignoring case; otherwise
            // the stored user's userName replaces it.
            recName = thread.recNames;
            if (!thread.recNames.equalsIgnoreCase(from)) {
                recName = dbHelper.getUser(from).userName;
            }
        }
        // Title fallback: a non-empty name wins over from, e.g. with recName empty, name empty and
        // from "user1", the title becomes "user1".
        if (recName == null || recName.length() <= 0) {
            if (name != null && name.length() > 0) {
                recName = name;
            }
        }

        if (recName == null || recName.length() <= 0) {
            recName = from;
        }

        NotificationCompat.Builder builder = null;
        // With notify_alerts on (the default) the notification gets the bundled chat sound and
        // only default lights; with it off, the system default sound and lights are used instead.
        if (PreferenceUtils.getBooleanFromPrefs("notify_alerts", true)) {
            // The sound is addressed as an android.resource URI built from the package name and
            // the raw resource id.
            Uri soundUri = Uri.parse(
                    "android.resource://"
                            + getPackageName() + "/"
                            + R.raw.notification_outgoing_chat);

            Logger.i("Playing Custom Sound");
            Logger.i("URI:: " + soundUri.toString());

            builder = new NotificationCompat.Builder(
                    getApplicationContext())
                    .setSmallIcon(Methods.getApplicationIcon())
                    .setContentTitle(recName)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_LIGHTS);

            // On API 21 and later the content intent, custom sound and message category are set
            // and the notification is posted here with an early return; older versions only set
            // the sound and continue to the shared posting code below.
            if (Build.VERSION.SDK_INT >= 21) {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every chat
                // notification and replaces its extras with the latest intent's.
                builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                builder.setSound(soundUri, AudioManager.USE_DEFAULT_STREAM_TYPE);
                builder.setCategory(Notification.CATEGORY_MESSAGE);
                NotificationManager notificationManager =
                        (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(NOTIFICATION_CHAT, builder.build());
                return;
            } else {
                builder.setSound(soundUri, AudioManager.USE_DEFAULT_STREAM_TYPE);
            }

        } else {
            builder = new NotificationCompat.Builder(
                    getApplicationContext())
                    .setSmallIcon(Methods.getApplicationIcon())
                    .setContentTitle(recName)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        }
        // Reached on pre-21 devices with alerts on, or on any device with alerts off.
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_CHAT, builder.build());

    }

    /**
     * Push type codes compared against the JSON type field in onMessageReceived; PUSH_OWN_STATUS
     * and PUSH_OWN_PHOTO are instead passed to updateLikesCounterInDB alongside the update codes.
     */
    public final static int PUSH_CHAT = 1001;
    public final static int PUSH_LIKE_STATUS = 1010;
    public final static int PUSH_LIKE_PHOTO = 1012;

    public final static int PUSH_STATUS_UPDATE = 1013;
    public final static int PUSH_PHOTO_UPDATE = 1009;

    public final static int PUSH_BIRTHDAY = 1008;
    public final static int PUSH_BIRTHDAY_WISHES = 1014;
    public final static int PUSH_ADMIN_BIRTHDAY_WISH = 1015;

    public final static int PUSH_ADD_FRIEND = 1011;
    public final static int PUSH_NOW_FRIEND = 2016;

    public final static int PUSH_OWN_STATUS = 2014;

    public final static int PUSH_OWN_PHOTO = 2015;
    public final static int PUSH_NEW_USER_MSG = 2017;
    public final static int PUSH_RETURN_USER_MSG = 2018;

    public final static int PUSH_ADMIN_MESSAGE = 1016;

    /**
     * Static so the handlers can call it with the application context; it starts
     * ShortcutBadgerService before posting, and a tap opens HomeScreen with an empty extras
     * Bundle.
     */
    public static void showMyWallNotifications(Context context, String head, String body) {

        context.startService(new Intent(context, ShortcutBadgerService.class));


        Bundle extras = new Bundle();

        Intent intent = new Intent(context, HomeScreen.class);

        intent.putExtras(extras);

        NotificationCompat.Builder builder = null;
        // Same sound and API-level branching as showNotification, but with the wall sound
        // resource, the event category and NOTIFICATION_MYWALL as the id.
        if (PreferenceUtils.getBooleanFromPrefs("notify_alerts", true)) {
            Uri soundUri = Uri.parse(
                    "android.resource://"
                            + context.getPackageName() + "/"
                            + R.raw.notification_wall_default);

            Logger.i("Playing Custom Sound");
            Logger.i("URI:: " + soundUri.toString());

            builder = new NotificationCompat.Builder(
                    context)
                    .setSmallIcon(Methods.getApplicationIcon())
                    .setContentTitle(head)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_LIGHTS);


            if (Build.VERSION.SDK_INT >= 21) {
                builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                builder.setSound(soundUri, AudioManager.USE_DEFAULT_STREAM_TYPE);
                builder.setCategory(Notification.CATEGORY_EVENT);
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(NOTIFICATION_MYWALL, builder.build());
                return;
            } else {
                builder.setSound(soundUri, AudioManager.USE_DEFAULT_STREAM_TYPE);
            }

        } else {
            builder = new NotificationCompat.Builder(
                    context)
                    .setSmallIcon(Methods.getApplicationIcon())
                    .setContentTitle(head)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        }
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses the same id as the early-return path, so each new wall notification replaces the
        // previous one whichever path posted it.
        notificationManager.notify(NOTIFICATION_MYWALL, builder.build());
    }
}
