/*
 * Robolectric tests for work done outside any screen: push handling in GcmMessageListenerService,
 * push-token registration, the admin alarms set at boot, and location updates. Each test starts
 * from TestSupport.newPhone and logs in fresh numbers through TestSupport. TestSupport.api also
 * calls server APIs such as sendpush, and TestSupport.pushesTo reads the pushes queued for a
 * number. Results are checked in the app's SQLite tables, in preferences, and in Robolectric's
 * shadow notification, alarm and location managers. Steps that finish later are awaited with
 * TestSupport.waitFor on a named condition.
 */
package com.solvora;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.RemoteMessage;
import com.solvora.db.DBHelper;
import com.solvora.gcm.GCMListenerService;
import com.solvora.gcm.GcmMessageListenerService;
import com.solvora.gcm.ShortcutBadgerService;
import com.solvora.im.IMHandler;
import com.solvora.location.LocationHelper;
import com.solvora.location.LocationService;
import com.solvora.services.FetchAdminMessages;
import com.solvora.util.PreferenceUtils;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each test begins from the state that TestSupport.newPhone sets
     * up.
     */
    @Before
    public void newPhone() {
        TestSupport.newPhone();
    }

    /** Job 38: each push type leaves its wall row, wall notification, like counter and friend status. */
    @Test
    public void pushTypesReachWallNotificationsAndFriendStatus() throws Exception {
        String friend = TestSupport.newNumber();
        TestSupport.loginAs(friend, "Ann");
        // The friend's session id is read right after their login, before me logs in on the same
        // phone, because the phone ends up logged in as me.
        String friendSession = PreferenceUtils.getFromPrefs("session-id", null);
        String me = TestSupport.newNumber();
        TestSupport.loginAs(me, "Me");
        // The friend sends a real friend-request push, so the first row replays the payload the
        // server queued for me rather than hand-built JSON.
        TestSupport.api("api", "sendpush", "username", friend, "sessionid", friendSession, "friendid", me,
                "message", "Ann sent a friend request", "pushtype", "1011");
        // Each row holds the push type, the payload, the expected wall description, the expected
        // wall notification text (null when none may be posted) and the expected friend_status
        // (null skips that check). Rows run in order against the same database, so later rows
        // build on earlier ones.
        String[][] table = {
                {"1011", TestSupport.pushesTo(me).getJSONObject(0).getJSONObject("data").getString("notification"),
                        "Ann sent a friend request", null, "2"},
                {"2016", json("type", "2016", "from", friend, "name", "Ann", "message", "Ann is now your friend"),
                        "Ann is now your friend", null, "3"},
                {"1014", json("type", "1014", "username", friend, "title", "wished you", "status_msg", "Happy day"),
                        friend + " wished you", null, null},
                {"1008", json("type", "1008", "username", friend, "title", "Ann has a birthday today"),
                        " Ann has a birthday today", "Ann has a birthday today", null},
                {"1015", json("type", "1015", "username", me, "admin_name", "SolvoRa Team", "admin_pic", "a.png",
                        "bd_pic", "cake.png", "bd_msg", "Happy birthday!"), "Happy birthday!", "Happy birthday!", null},
                {"1013", json("type", "1013", "from", friend, "title", "Ann posted a status", "status_msg", "At sea",
                        "notification_id", "s1", "counter", "1"), "Ann posted a status", "Ann posted a status", null},
                {"1010", json("type", "1010", "from", friend, "title", "Ann likes your status", "notification_id", "s1",
                        "counter", "4"), "Ann likes your status", "Ann likes your status", null},
                {"1009", json("type", "1009", "from", friend, "title", "Ann has a new photo", "photo_url", "p.jpg",
                        "notification_id", "p1", "counter", "2"), "Ann has a new photo", "Ann has a new photo", null},
                {"1012", json("type", "1012", "from", friend, "title", "Ann likes your photo", "photo_url", "p.jpg",
                        "notification_id", "p1", "counter", "7"), "Ann likes your photo", "Ann likes your photo", null},
        };
        GcmMessageListenerService service = Robolectric.buildService(GcmMessageListenerService.class).create().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String[] row : table) {
            // Clearing first means a null expectation proves that this push posted no wall
            // notification, rather than passing or failing on one left over from an earlier row.
            notifications.cancelAll();
            service.onMessageReceived(push(row[1]));
            // Passing row[0] as the assertion message names the push type that failed.
            assertEquals(row[0], row[2], wall(row[0], "description"));
            assertEquals(row[0], row[3], text(GcmMessageListenerService.NOTIFICATION_MYWALL));
            if (row[4] != null) {
                assertEquals(row[0], row[4], one("select friend_status from tb_contact_data where contact_e_number=?", friend));
            }
        }
        // The like pushes reuse the posts' notification_id values. The rows of the post types are
        // expected to carry the like counters (4 and 7), not the counters the posts were sent with
        // (1 and 2).
        assertEquals("4", wall("1013", "counter"));
        assertEquals("7", wall("1009", "counter"));
    }

    /** Job 38: a chat push (1001) while XMPP is down is stored by IMHandler and notified, but not when logged out. */
    @Test
    public void chatPushWhileXmppIsDownIsStored() throws Exception {
        String friend = TestSupport.newNumber();
        TestSupport.loginAs(friend, "Ann");
        String friendSession = PreferenceUtils.getFromPrefs("session-id", null);
        String me = TestSupport.newNumber();
        TestSupport.loginAs(me, "Me");
        // Builds the XMPP message the friend would have sent. Its stanza id is the key used to
        // look up the stored chat row.
        Message stanza = new Message(me + "@chat.example", "Are you there?");
        stanza.setFrom(friend + "@chat.example/Smack");
        stanza.setStanzaId("push-" + me);
        // The stanza XML goes through pushmessage, and the payload the server queues for me is
        // then replayed into the service twice.
        TestSupport.api("api", "pushmessage", "username", friend, "sessionid", friendSession, "usertosend", me,
                "message", stanza.toXML().toString());
        String payload = TestSupport.pushesTo(me).getJSONObject(0).getJSONObject("data").getString("notification");
        GcmMessageListenerService service = Robolectric.buildService(GcmMessageListenerService.class).create().get();
        // While logged out, the push must leave no chat row; the same payload is then replayed
        // while logged in.
        PreferenceUtils.putBooleanInPrefs("user-logged-in", false);
        service.onMessageReceived(push(payload));
        assertNull(one("select user_message from chat_thread_details where message_id=?", "push-" + me));
        PreferenceUtils.putBooleanInPrefs("user-logged-in", true);
        service.onMessageReceived(push(payload));
        assertEquals(friend, one("select user_id from chat_thread_details where message_id=?", "push-" + me));
        assertEquals("Are you there?", one("select user_message from chat_thread_details where message_id=?", "push-" + me));
        assertEquals("Are you there?", text(GcmMessageListenerService.NOTIFICATION_CHAT));
        // A push that has only a from key and no notification payload still posts a chat
        // notification. Its title is the sender's number without the part after @.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("from", friend + "@chat.example")));
        Notification bare = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmMessageListenerService.NOTIFICATION_CHAT);
        assertEquals(friend, String.valueOf(bare.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    /** Job 39: a token refresh sends the Firebase token (api=registerpush) once there is a session, not before. */
    @Test
    public void tokenRefreshRegistersPushToken() throws Exception {
        Intent refresh = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT);
        // Before any login, a token refresh must neither mark the token as sent nor store it.
        Robolectric.buildService(GCMListenerService.class, refresh).create().get().onTokenRefresh();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", true));
        assertEquals("", PreferenceUtils.getFromPrefs("pref_gcm_token", ""));
        TestSupport.loginAs(TestSupport.newNumber(), "Me");
        // After login the service is started with a command, and the send completes later, so the
        // test waits for is-gcm-sent.
        Robolectric.buildService(GCMListenerService.class, refresh).create().startCommand(0, 1);
        TestSupport.waitFor("is-gcm-sent", () -> PreferenceUtils.getBooleanFromPrefs("is-gcm-sent", false));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), PreferenceUtils.getFromPrefs("pref_gcm_token", ""));
    }

    /**
     * Job 40: boot sets both admin alarms (every fifteen minutes, and the digest daily at 6 AM); a fired alarm
     * fetches the admin messages (api=getcampaings) onto the wall.
     */
    @Test
    public void bootAlarmsFetchAdminMessagesOntoWall() throws Exception {
        TestSupport.loginAs(TestSupport.newNumber(), "Me");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast and runs its handling before the
        // alarms are read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm digest = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The digest alarm is told apart by admin_id 2 in its saved intent; every other alarm
            // must repeat every fifteen minutes.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("admin_id", 0) == 2) {
                digest = alarm;
            } else {
                assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
            }
        }
        assertEquals(AlarmManager.INTERVAL_DAY, digest.getIntervalMs());
        Calendar digestTime = Calendar.getInstance();
        digestTime.setTimeInMillis(digest.getTriggerAtMs());
        // Only the hour and minute are compared, because the trigger day depends on when the test
        // runs.
        assertEquals("06:00", String.format("%02d:%02d", digestTime.get(Calendar.HOUR_OF_DAY), digestTime.get(Calendar.MINUTE)));
        // Firing the alarm only records a started service intent. The test then creates
        // FetchAdminMessages and starts it by hand with that intent.
        alarms.fireAlarm(digest);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FetchAdminMessages.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(FetchAdminMessages.class, started).create().startCommand(0, 1);
        // pref_load_data becoming true marks that the fetched messages were stored.
        TestSupport.waitFor("the admin messages stored", () -> PreferenceUtils.getBooleanFromPrefs("pref_load_data", false));
        int badges = 0;
        // Drains every recorded service start and counts the ShortcutBadgerService ones; exactly
        // one badge update is expected.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
            badges += service.getComponent().getClassName().equals(ShortcutBadgerService.class.getName()) ? 1 : 0;
        assertEquals(1, badges);
        // The fetched admin message must appear both as a wall row of type 1016 and as the wall
        // notification's text.
        assertEquals("Share a photo from your weekend with the people nearby.", wall("1016", "description"));
        assertEquals("admin_solvora_events.png", wall("1016", "photo_url"));
        assertEquals("Share a photo from your weekend with the people nearby.",
                text(GcmMessageListenerService.NOTIFICATION_MYWALL));
    }

    /** Job 41: LocationService stores the cached fix without sending it; a new fix is stored and sent (api=updatelocation). */
    @Test
    public void locationFixIsStoredAndSent() throws Exception {
        String other = TestSupport.newNumber();
        TestSupport.loginAs(other, "Bob");
        String otherSession = PreferenceUtils.getFromPrefs("session-id", null);
        String me = TestSupport.newNumber();
        TestSupport.loginAs(me, "Me");
        // Clearing the static instance makes LocationHelper be built again, against this test's
        // shadow location manager.
        ReflectionHelpers.setStaticField(LocationHelper.class, "instance", null);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The cached network fix is in place before the service starts, so its first read finds
        // it.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(51.5007, -0.1246));
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        assertEquals("51.5007", PreferenceUtils.getFromPrefs("latitude", ""));
        assertEquals("-0.1246", PreferenceUtils.getFromPrefs("longitude", ""));
        // A new fix is fed through the shadow. The other user's getnearby search close to that
        // point must list me, which shows the fix reached the server.
        locations.simulateLocation(fix(48.8584, 2.2945));
        TestSupport.waitFor("the fix found by getnearby", () -> TestSupport.api("api", "getnearby", "username", other,
                "sessionid", otherSession, "page_number", "0", "lat", "48.8600", "long", "2.2950").toString().contains(me));
        assertEquals("48.8584", PreferenceUtils.getFromPrefs("latitude", ""));
        assertEquals("2.2945", PreferenceUtils.getFromPrefs("longitude", ""));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Builds a JSON object from alternating key and value arguments. For example, json("type",
     * "2016") gives {"type":"2016"}, and an odd argument count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String json(String... pairs) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put(pairs[i], pairs[i + 1]);
        }
        return object.toString();
    }

    /**
     * Wraps a payload under the notification data key, the key that the replayed server payloads
     * arrive under.
     */
    private static RemoteMessage push(String notification) {
        return new RemoteMessage(Collections.singletonMap("notification", notification));
    }

    /**
     * Returns the text of the notification posted under that id, or null if none is posted.
     * Because of String.valueOf, a notification without EXTRA_TEXT gives the string "null".
     */
    private String text(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Reads the newest tb_mywall row of the type (highest _id). The column name is pasted into the
     * SQL, so callers pass only fixed column names.
     */
    private static String wall(String type, String column) {
        return one("select " + column + " from tb_mywall where notification_type=? order by _id desc", type);
    }

    /**
     * Returns the first column of the first row as a string, or null when there are no rows; the
     * cursor is closed either way.
     */
    private static String one(String sql, String arg) {
        Cursor cursor = DBHelper.getInstance().getReadableDatabase().rawQuery(sql, new String[]{arg});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
