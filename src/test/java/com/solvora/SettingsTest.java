package com.solvora;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.solvora.db.DBHelper;
import com.solvora.gcm.GcmMessageListenerService;
import com.solvora.im.IMHandler;
import com.solvora.model.Profile;
import com.solvora.ui.AccountSettings;
import com.solvora.ui.BlockedContactsScreen;
import com.solvora.ui.ChatSettings;
import com.solvora.ui.HelpSettings;
import com.solvora.ui.HomeScreen;
import com.solvora.ui.ManageFriends;
import com.solvora.ui.NotificationSettings;
import com.solvora.ui.PrivacySettings;
import com.solvora.ui.SelectChatHistory;
import com.solvora.ui.SelectWallpaperScreen;
import com.solvora.ui.SettingScreen;
import com.solvora.ui.Shop;
import com.solvora.ui.SignupScreen;
import com.solvora.util.PreferenceUtils;
import com.solvora.widgets.AutoScrollViewPager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Scanner;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application context, used for system services, accounts, local broadcasts, assets and
     * the cache directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void online() {
        // Runs before every test, so each test starts from the state TestSupport.newPhone sets up
        // rather than one left by an earlier test.
        TestSupport.newPhone();
    }

    /** Job 30: HomeScreen's menu opens SettingScreen; its entries open each section; Help shows the version. */
    @Test
    public void settingsHubOpensEachSectionAndHelpShowsVersion() throws Exception {
        TestSupport.loginAs(TestSupport.newNumber(), "Hub");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.onMenuItemClick(new RoboMenuItem(R.id.home_menu_settings));
        // next both checks that the menu started SettingScreen and supplies that intent, so the
        // screen is built exactly as HomeScreen launched it.
        SettingScreen settings = Robolectric.buildActivity(SettingScreen.class, next(home, SettingScreen.class)).setup().get();
        // The handlers are called directly with a null view. Each next call right after a click
        // takes that click's intent, which pairs every entry with its target screen.
        settings.onClickAccount(null);
        next(settings, AccountSettings.class);
        settings.onClickPrivacy(null);
        next(settings, PrivacySettings.class);
        settings.onClickNotification(null);
        next(settings, NotificationSettings.class);
        settings.onClickChatSettings(null);
        next(settings, ChatSettings.class);
        settings.onClickFriends(null);
        next(settings, ManageFriends.class);
        settings.onClickHelp(null);
        HelpSettings help = Robolectric.buildActivity(HelpSettings.class, next(settings, HelpSettings.class)).setup().get();
        // The version line is expected to be the help_settings_version format filled with "1.0".
        assertEquals(help.getString(R.string.help_settings_version, "1.0"), text(help, R.id.help_settings_tv_version));
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before
        // checking that SettingScreen reacted to the broadcast by finishing.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("kill_yourself"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
    }

    /** Job 31: AccountSettings shows the account, unlinks Facebook and deletes the account everywhere. */
    @Test
    public void accountShownUnlinkedAndDeleted() throws Exception {
        String me = TestSupport.newNumber();
        String pin = TestSupport.loginAs(me, "Ada");
        // The session is read before deletion so that the later getprofile call uses the deleted
        // account's own session.
        String session = PreferenceUtils.getFromPrefs("session-id", "");
        saveProfile(me, "Ada");
        PreferenceUtils.putInPrefs("account_fb_email", "ada@fb.example");
        // A Google account on the shadow AccountManager is what the screen shows as the e-mail.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ada@mail.example", "com.google"));
        xmppLogin(me);
        // This baseline proves the PIN works beforehand, so the later false comes from the
        // deletion.
        assertTrue(canLogIn(me, pin));

        AccountSettings account = Robolectric.buildActivity(AccountSettings.class).setup().get();
        assertEquals("Ada", text(account, R.id.tv_name_handler));
        assertEquals(me, text(account, R.id.tv_registered_number));
        assertEquals("ada@mail.example", text(account, R.id.tv_email));
        assertEquals("ada@fb.example", text(account, R.id.tv_facebook));
        account.onLinkFBAccount(null);
        confirm();
        assertEquals(account.getString(R.string.lbl_link_account), text(account, R.id.tv_facebook));

        account.onClickDeleteAccount(null);
        confirm();
        // Deletion completes asynchronously, so the test polls until the screen finishes.
        TestSupport.waitFor("account deleted", account::isFinishing);
        Intent home = next(account, HomeScreen.class);
        assertTrue(home.getBooleanExtra("delete_account", false));
        // HomeScreen built with the delete_account extra must go straight on to SignupScreen.
        next(Robolectric.buildActivity(HomeScreen.class, home).setup().get(), SignupScreen.class);
        // An errorCode of 1 from getprofile is taken as the backend no longer knowing the user.
        assertEquals(1, TestSupport.api("api", "getprofile", "username", me, "sessionid", session,
                "friend_username", me).getInt("errorCode"));
        assertFalse(canLogIn(me, pin));
        assertFalse(PreferenceUtils.getBooleanFromPrefs("user-logged-in", false));
        assertEquals(0, count("tb_friend_profiles"));
    }

    /** Job 32: privacy flags reach the backend and last seen is hidden from a friend's client. */
    @Test
    public void privacyFlagsSavedAndLastSeenHidden() throws Exception {
        String me = TestSupport.newNumber();
        TestSupport.loginAs(me, "Pia");
        xmppLogin(me);
        XMPPTCPConnection friend = TestSupport.peer(TestSupport.newNumber(), "secret");
        // This is the full JID with the resource the app logs in with. The friend reads last
        // activity for it before any change, so later failures come from the privacy switch.
        String myJid = me + "@chat.example/solvora";
        assertNotNull(LastActivityManager.getInstanceFor(friend).getLastActivity(myJid));

        PrivacySettings privacy = Robolectric.buildActivity(PrivacySettings.class).setup().get();
        // The parent row is clicked, as a user taps the row, and the switch is expected to act at
        // once on the server.
        row(privacy, R.id.chklastseen).performClick();
        row(privacy, R.id.chknearby).performClick();
        // With last seen hidden, the server must refuse with not_acceptable. A normal answer fails
        // the test.
        try {
            LastActivityManager.getInstanceFor(friend).getLastActivity(myJid);
            fail("last seen still answered");
        } catch (XMPPException.XMPPErrorException hidden) {
            assertEquals(XMPPError.Condition.not_acceptable, hidden.getXMPPError().getCondition());
        }
        // The done item saves to the backend and finishes asynchronously, hence the wait.
        privacy.onOptionsItemSelected(new RoboMenuItem(R.id.action_id_done));
        TestSupport.waitFor("privacy saved", privacy::isFinishing);
        JSONObject profile = TestSupport.api("api", "getprofile", "username", me,
                "sessionid", PreferenceUtils.getFromPrefs("session-id", ""), "friend_username", me);
        assertEquals(0, profile.getInt("show_last"));
        assertEquals(0, profile.getInt("show_nearby"));
        // Profile picture was not touched, so it must stay at 1.
        assertEquals(1, profile.getInt("show_profile_pic"));
        // The default passed is the opposite of the expected value, so a key that was never
        // written fails the check. The same holds for the other preference checks.
        assertFalse(PreferenceUtils.getBooleanFromPrefs("privacy_last_seen", true));
        // A fresh activity shows whether the saved state is read back. chkBD was never clicked and
        // stays on.
        PrivacySettings again = Robolectric.buildActivity(PrivacySettings.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.chknearby)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.chkBD)).isChecked());
        // Turning last seen back on must restore the answer without pressing done.
        row(again, R.id.chklastseen).performClick();
        assertNotNull(LastActivityManager.getInstanceFor(friend).getLastActivity(myJid));
        friend.disconnect();
    }

    /** Job 33: notification toggles are kept; with alerts off a chat notification takes the default sound. */
    @Test
    public void notificationTogglesKeptAndAlertsOffUsesDefaultSound() throws Exception {
        NotificationSettings settings = Robolectric.buildActivity(NotificationSettings.class).setup().get();
        // No login is needed because the toggles are kept as soon as the rows are clicked.
        row(settings, R.id.chkconversation).performClick();
        row(settings, R.id.chkalert).performClick();
        NotificationSettings again = Robolectric.buildActivity(NotificationSettings.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.chkconversation)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.chkalert)).isChecked());
        incoming(TestSupport.newNumber(), "quiet please");
        Notification chat = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmMessageListenerService.NOTIFICATION_CHAT);
        // With alerts off, no custom sound is set, and the default-sound bit of the defaults mask
        // must be on instead.
        assertNull(chat.sound);
        assertTrue((chat.defaults & Notification.DEFAULT_SOUND) != 0);
    }

    /** Job 34: enter-to-send and auto-download saved; a chat picked in SelectChatHistory is e-mailed as a file. */
    @Test
    public void chatTogglesAndEmailConversation() throws Exception {
        TestSupport.loginAs(TestSupport.newNumber(), "Mo");
        String friend = TestSupport.newNumber();
        // The incoming message creates the chat that SelectChatHistory later lists at position 0.
        incoming(friend, "See you at noon");
        ChatSettings settings = Robolectric.buildActivity(ChatSettings.class).setup().get();
        row(settings, R.id.chksend).performClick();
        row(settings, R.id.chkdownload).performClick();
        assertTrue(PreferenceUtils.getBooleanFromPrefs("chat_enter_send", false));
        assertFalse(PreferenceUtils.getBooleanFromPrefs("chat_auto_media", true));

        settings.onClickEmailConversation(null);
        Intent pick = next(settings, SelectChatHistory.class);
        SelectChatHistory select = Robolectric.buildActivity(SelectChatHistory.class, pick).setup().get();
        ListView list = (ListView) select.findViewById(R.id.id_ch_lv_History);
        // The clicked item view is taken from the adapter for row 0, as a real tap would supply
        // it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        assertTrue(select.isFinishing());
        ShadowActivity shadowSelect = shadowOf(select);
        // Robolectric does not route results between activities by itself. This passes
        // SelectChatHistory's result to settings under the original pick intent so the request
        // matches.
        shadowOf(settings).receiveResult(pick, shadowSelect.getResultCode(), shadowSelect.getResultIntent());
        // The result leads settings to start a chooser wrapping the mail intent, whose stream is
        // the exported chat file.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(friend));
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The \A delimiter makes the whole stream one token, so next() reads the full file.
        Scanner scanner = new Scanner(settings.getContentResolver().openInputStream(file), "UTF-8").useDelimiter("\\A");
        String text = scanner.next();
        // Each exported line is expected to contain " - <sender>: <body>".
        assertTrue(text, text.contains(" - " + friend + ": See you at noon"));
    }

    /** Job 34: clear chat history keeps the threads, delete all conversations removes them too. */
    @Test
    public void clearHistoryKeepsThreadsDeleteAllRemovesThem() throws Exception {
        incoming(TestSupport.newNumber(), "one");
        ChatSettings settings = Robolectric.buildActivity(ChatSettings.class).setup().get();
        // The thread count is taken after the incoming message, so it includes that chat.
        int threads = count("chat_threads");
        settings.onClickClearChatHistory(null);
        confirm();
        // Clearing history must empty the message details while leaving chat_threads at its
        // earlier count.
        assertEquals(0, count("chat_thread_details"));
        assertEquals(threads, count("chat_threads"));
        settings.onClickDeleteAllConversations(null);
        confirm();
        assertEquals(0, count("chat_threads"));
    }

    /** Job 35: the chat wallpaper is picked from the assets and from the gallery (chooser type 291). */
    @Test
    public void wallpaperFromAssetsAndGallery() throws Exception {
        SelectWallpaperScreen screen = Robolectric.buildActivity(SelectWallpaperScreen.class).setup().get();
        // The first child of the layout is a row of pictures, and item2 is its second one.
        View row = ((ViewGroup) screen.findViewById(R.id.wallpaper_items_layout)).getChildAt(0);
        ImageView second = (ImageView) row.findViewById(R.id.item2);
        second.performClick();
        String asset = PreferenceUtils.getFromPrefs("pref_selected_wallpaper", "");
        // The picture's tag holds its asset path, which is what the click stores.
        assertEquals(second.getTag(), asset);
        assertTrue(asset, asset.startsWith("wallpapers/") && !asset.equals("wallpapers/default_en.png"));
        // Opening the asset throws IOException if the stored path is not a real asset.
        app.getAssets().open(asset).close();

        screen.onGalleryClicked(null);
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        // The gallery is opened for a result with request code 291. The same code comes back
        // through receiveResult.
        assertEquals(291, gallery.requestCode);
        File picked = new File(app.getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Four bytes are written so the stored file can be recognised by its length.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String stored = PreferenceUtils.getFromPrefs("pref_selected_wallpaper", "");
        // The stored value must be the path of a .png file holding those four bytes.
        assertTrue(stored, stored.endsWith(".png") && new File(stored).length() == 4);
    }

    /** Job 36: the friends' birthday alert switch is kept; the blocked list opens from ManageFriends. */
    @Test
    public void friendsBirthdayAlertsKept() {
        ManageFriends friends = Robolectric.buildActivity(ManageFriends.class).setup().get();
        row(friends, R.id.chkBD).performClick();
        // Clicking the row must write false to the friends' birthday preference at once.
        assertFalse(PreferenceUtils.getBooleanFromPrefs(PreferenceUtils.PREF_FRIENDS_BIRTHDAY_ALERTS, true));
        ManageFriends again = Robolectric.buildActivity(ManageFriends.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.chkBD)).isChecked());
        // The logged-in flag is set directly, without TestSupport.loginAs, before the push is
        // handed to the service.
        PreferenceUtils.putBooleanInPrefs("user-logged-in", true);
        // A push of type 1008 is wrapped as JSON under the "notification" key. It must be stored
        // in tb_mywall, while with birthday alerts off no wall notification is posted.
        Robolectric.buildService(GcmMessageListenerService.class).create().get().onMessageReceived(new RemoteMessage(
                Collections.singletonMap("notification", "{\"type\":\"1008\",\"username\":\"+15550000001\",\"title\":\"A birthday\"}")));
        assertEquals(1, count("tb_mywall"));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmMessageListenerService.NOTIFICATION_MYWALL));
        again.onClickBlocked(null);
        next(again, BlockedContactsScreen.class);
    }

    /** Job 37: the shop from HomeScreen's menu shows its four pictures and moves on by itself. */
    @Test
    public void shopCarouselTurns() throws Exception {
        TestSupport.loginAs(TestSupport.newNumber(), "Sam");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.onMenuItemClick(new RoboMenuItem(R.id.home_menu_shop));
        Shop shop = Robolectric.buildActivity(Shop.class, next(home, Shop.class)).setup().get();
        AutoScrollViewPager pager = (AutoScrollViewPager) shop.findViewById(R.id.id_vp_favourites);
        // The pager is expected to hold four pages and to start on the first.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // Advancing the main looper's clock four seconds runs the pager's scheduled move to page
        // 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(pager.getChildAt(0).findViewById(R.id.tourimage).getBackground());
        pager.stopAutoScrolling();
        // After auto-scroll is stopped, a drag from x 300 to x 100 at y 90 is sent as down, move
        // and up. It moves the pager by hand, and the page reached is recorded.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 100}})
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], 90, 0));
        int swiped = pager.getCurrentItem();
        // After four more seconds the page must be unchanged, which shows the automatic turning
        // has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(swiped, pager.getCurrentItem());
    }

    /**
     * Takes the oldest intent not yet taken from the activity's started queue and checks it
     * targets the expected class. It fails, naming the source activity, if nothing was started.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the checkbox's parent row. The tests click this row rather than the checkbox itself.
     */
    private static View row(Activity activity, int checkBoxId) {
        return (View) activity.findViewById(checkBoxId).getParent();
    }

    /**
     * Presses the positive button of the most recently shown dialog, then idles the main looper so
     * work posted by the click runs before the next assertion.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The table name is joined into the SQL as given. The cursor is closed by try-with-resources
     * after its rows are counted.
     */
    private static int count(String table) {
        try (Cursor rows = DBHelper.getInstance().getCursorForQuery("select * from " + table)) {
            return rows.getCount();
        }
    }

    /**
     * Stores a profile with this number and name in the local database. The account test expects
     * AccountSettings to show that name.
     */
    private static void saveProfile(String number, String name) {
        Profile profile = new Profile();
        profile.setNumber(number);
        profile.setName(name);
        DBHelper.getInstance().saveProfile(profile);
    }

    /** A chat message from the number, handed to the app as its push service hands one over. */
    private static void incoming(String from, String body) {
        // The message is addressed to the logged-in user from the preferences and comes from the
        // sender's number with resource phone. It is passed straight to IMHandler rather than sent
        // through the server.
        Message message = new Message(PreferenceUtils.getFromPrefs("user-name", "") + "@chat.example", Message.Type.chat);
        message.setFrom(from + "@chat.example/phone");
        message.setBody(body);
        IMHandler.getInstance().onIncomingMessage(message, true);
    }

    private static void xmppLogin(String number) throws Exception {
        // The login runs on its own thread, and the test polls until that thread ends. The
        // connection is then required to be up.
        Thread login = new Thread(() -> IMHandler.getInstance().startXmppLogin(false, true));
        login.start();
        TestSupport.waitFor("XMPP login of " + number, () -> !login.isAlive());
        assertTrue(IMHandler.getInstance().isIMConnected());
    }

    /**
     * A separate connection with TLS disabled checks the credentials against the local server. A
     * failed login returns false, but a failed connect throws instead. The connection is closed in
     * every case.
     */
    private static boolean canLogIn(String number, String pin) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(5222).setServiceName("chat.example").setResource("check")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        connection.connect();
        try {
            connection.login(number, pin);
            return true;
        } catch (Exception refused) {
            return false;
        } finally {
            connection.disconnect();
        }
    }
}
