package com.solvora;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.firebase.messaging.RemoteMessage;
import com.solvora.db.DBHelper;
import com.solvora.fragments.AllContactsFragment;
import com.solvora.fragments.AroundMeFragment;
import com.solvora.fragments.ContactsFragment;
import com.solvora.fragments.Dashboard;
import com.solvora.fragments.NotificationsFragment;
import com.solvora.fragments.SharePostFragment;
import com.solvora.gcm.GcmMessageListenerService;
import com.solvora.im.IMHandler;
import com.solvora.ui.AddContact;
import com.solvora.ui.ChatScreen;
import com.solvora.ui.ContactsScreen;
import com.solvora.ui.ContactsSelectionScreen;
import com.solvora.ui.EditProfileScreen;
import com.solvora.ui.HomeScreen;
import com.solvora.ui.InviteScreen;
import com.solvora.ui.ProfileScreen;
import com.solvora.ui.SelectContact;
import com.solvora.ui.SettingScreen;
import com.solvora.ui.Shop;
import com.solvora.ui.StatusUpdateScreen;
import com.solvora.util.ContactUtils;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home, contacts, friend requests and profiles (jobs 8, 15-23 of JOBS.md), each from its real
 * starter against the backend replacement and Prosody.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeContactsProfileTest {

    @Before
    public void phoneOnWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ReflectionHelpers.setStaticField(DBHelper.class, "dbHelper", null);
        endXmppSession();
    }

    @After
    public void endXmppSession() throws Exception {
        // IMHandler is one per process and keeps its session; each test is a new phone.
        XMPPTCPConnection connection = ReflectionHelpers.getField(IMHandler.getInstance(), "connection");
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** Job 8: home shows the chat and wall tabs with the unread counts of a new message and wall item. */
    @Test
    public void homeTabsShowUnreadCounts() throws Exception {
        String me = TestSupport.newNumber(), friend = TestSupport.newNumber();
        String friendPin = TestSupport.loginAs(friend, "Fran");
        TestSupport.loginAs(me, "Mia");
        loginXmpp();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        TestSupport.waitFor("tabs", () -> tab(home, 1) != null);
        int chats = DBHelper.getInstance().getUnreadMessages(), wall = DBHelper.getInstance().getUnreadCount();

        XMPPTCPConnection peer = TestSupport.peer(friend, friendPin);
        Message hello = new Message(me + "@chat.example", "Hello Mia");
        hello.setType(Message.Type.chat);
        peer.sendStanza(hello);
        Map<String, String> push = new HashMap<>();
        push.put("notification", new JSONObject().put("type", "1013").put("from", friend)
                .put("status_msg", "On holiday").put("title", "Fran updated her status").put("notification_id", "8").toString());
        Robolectric.buildService(GcmMessageListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));

        TestSupport.waitFor("chat count", () -> String.valueOf(chats + 1).equals(tab(home, 0)));
        TestSupport.waitFor("wall count", () -> String.valueOf(wall + 1).equals(tab(home, 1)));
        peer.disconnect();
    }

    /** Job 8: each entry of home's bottom bar and "more" popup opens its screen or fragment. */
    @Test
    public void homeOpensEachScreen() throws Exception {
        String me = TestSupport.newNumber();
        TestSupport.loginAs(me, "Nia");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        Object[][] bar = {{R.id.home_nav_contacts, ContactsFragment.class}, {R.id.home_nav_notifications, NotificationsFragment.class},
                {R.id.home_nav_around_me, AroundMeFragment.class}, {R.id.home_nav_home, Dashboard.class}};
        for (Object[] entry : bar) {
            home.findViewById((Integer) entry[0]).performClick();
            assertTrue(((Class<?>) entry[1]).isInstance(shown(home)));
        }
        Object[][] more = {{R.id.home_menu_share_post, SharePostFragment.class}, {R.id.home_menu_all_contacts, AllContactsFragment.class},
                {R.id.home_menu_profile, ProfileScreen.class}, {R.id.home_menu_broadcast, ContactsSelectionScreen.class},
                {R.id.home_menu_settings, SettingScreen.class}, {R.id.home_menu_shop, Shop.class}};
        for (Object[] entry : more) {
            home.findViewById(R.id.home_nav_more).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction((Integer) entry[0], 0);
            if (Fragment.class.isAssignableFrom((Class<?>) entry[1])) {
                assertTrue(((Class<?>) entry[1]).isInstance(shown(home)));
            } else {
                Intent started = shadowOf(home).getNextStartedActivity();
                assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
                if (entry[1] == ProfileScreen.class) {
                    assertEquals(me, started.getStringExtra("user-number"));
                } else if (entry[1] == SettingScreen.class) {
                    assertNotNull(started.getExtras());
                }
            }
        }
    }

    /** Job 15: the friends list, its search, and a re-sync of the phone's contacts without duplicates. */
    @Test
    public void contactsListSearchAndResync() throws Exception {
        String me = TestSupport.newNumber(), alice = TestSupport.newNumber(), bob = TestSupport.newNumber();
        TestSupport.loginAs(alice, "Alice");
        TestSupport.loginAs(me, "Mo");
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        phone.add("Alice Apple", alice);
        phone.add("Bob Berry", bob);
        ContactsScreen screen = Robolectric.buildActivity(ContactsScreen.class).setup().get();
        ListView list = screen.findViewById(R.id.list_favourite);
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);

        shadowOf(screen).clickMenuItem(R.id.id_ab_sync_contact);
        TestSupport.waitFor("sync", () -> !swipe.isRefreshing());
        assertTrue(rowOf(list, "contact_e_number", alice) >= 0);
        assertEquals(-1, rowOf(list, "contact_e_number", bob));

        SearchView search = (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) screen.findViewById(R.id.actionToolar)).getMenu().findItem(R.id.action_search));
        search.setQuery("Bob", false);
        TestSupport.waitFor("no match", () -> list.getAdapter().getCount() == 0);
        search.setQuery("Alice App", false);
        TestSupport.waitFor("match", () -> list.getAdapter().getCount() == 1);

        shadowOf(screen).clickMenuItem(R.id.id_ab_sync_contact);
        TestSupport.waitFor("re-sync", () -> !swipe.isRefreshing());
        assertEquals(2, count("tb_contact_data", "contact_e_number IN (?,?)", alice, bob));
        assertTrue(rowOf(list, "contact_e_number", alice) >= 0);
    }

    /** Job 9 (issue 6): SelectContact lists the friends; a tap opens that chat and closes the picker. */
    @Test
    public void selectContactOpensChat() throws Exception {
        String me = TestSupport.newNumber(), friend = TestSupport.newNumber();
        TestSupport.loginAs(me, "Sel");
        IMHandler.getInstance().isNowFriendInDB(friend, 3);
        SelectContact select = Robolectric.buildActivity(SelectContact.class).setup().get();
        ListView list = select.findViewById(R.id.list_favourite);
        int row = rowOf(list, "contact_e_number", friend);

        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        Intent chat = shadowOf(select).getNextStartedActivity();
        assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend, ((com.solvora.model.MessageHistoryInfo) chat.getSerializableExtra(ChatScreen.KEY_THREAD)).recNumbers);
        assertTrue(select.isFinishing());
    }

    /** Job 16: all contacts from home; an app user's row opens the chat, anyone else's sends an SMS invite. */
    @Test
    public void allContactsChatOrInvite() throws Exception {
        String me = TestSupport.newNumber(), alice = TestSupport.newNumber(), bob = TestSupport.newNumber();
        TestSupport.loginAs(alice, "Alice");
        TestSupport.loginAs(me, "Ada");
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        phone.add("Alice", alice);
        phone.add("Bob", bob);
        syncPhoneContacts();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.home_nav_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.home_menu_all_contacts, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = home.findViewById(R.id.id_lv_AllContacts);

        click(list, rowOf(list, "contact_e_number", alice));
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals(alice, ((com.solvora.model.MessageHistoryInfo) chat.getSerializableExtra(ChatScreen.KEY_THREAD)).recNumbers);

        click(list, rowOf(list, "contact_e_number", bob));
        TestSupport.waitFor("invite", () -> TestSupport.smsTo(bob).length() == 1);
        assertTrue(TestSupport.smsTo(bob).getJSONObject(0).getString("text").startsWith("Ada invites you"));
        assertEquals(1, TestSupport.smsTo(alice).length());
        TestSupport.waitFor("toast", () -> home.getString(R.string.hf_invitation_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 17: AddContact (from all contacts) saves the phone contact and syncs it; a missing name saves nothing. */
    @Test
    public void addContactSavesAndSyncs() throws Exception {
        String me = TestSupport.newNumber(), carol = TestSupport.newNumber();
        TestSupport.loginAs(carol, "Carol");
        TestSupport.loginAs(me, "Abe");
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.home_nav_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.home_menu_all_contacts, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).clickMenuItem(R.id.id_ab_add_contact);
        Intent started = shadowOf(home).getNextStartedActivity();
        AddContact add = Robolectric.buildActivity(AddContact.class, started).setup().get();

        ((EditText) add.findViewById(R.id.id_addcontact_et_CountryCode)).setText("+1");
        ((EditText) add.findViewById(R.id.id_addcontact_et_Number)).setText(carol.substring(2));
        add.onClickSave(null);
        assertEquals(add.getString(R.string.toast_name_required), ShadowToast.getTextOfLatestToast());
        assertFalse(ContactUtils.numberExistInNativeContacts(add, carol));

        ((EditText) add.findViewById(R.id.id_et_NewContactName)).setText("Carol C");
        add.onClickSave(null);
        assertTrue(ContactUtils.numberExistInNativeContacts(add, carol));
        TestSupport.waitFor("synced", () -> "Carol".equals(DBHelper.getInstance().getProfile(carol).getName()));
        assertEquals(1, phone.phones.size());
    }

    /** Job 18: InviteScreen by SMS and e-mail (when an app takes them), Google+; Facebook and Twitter refuse. */
    @Test
    public void inviteBySmsEmailAndRefusedSignIns() throws Exception {
        TestSupport.loginAs(TestSupport.newNumber(), "Ivy");
        InviteScreen invite = Robolectric.buildActivity(InviteScreen.class).setup().get();
        invite.onSendSMS(null);
        assertNull(shadowOf(invite).getNextStartedActivity());

        handles(Intent.ACTION_SENDTO, "smsto");
        handles(Intent.ACTION_SENDTO, "mailto");
        invite.onSendSMS(null);
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertEquals(invite.getString(R.string.invite_text), sms.getStringExtra("sms_body"));
        invite.onSendEmail(null);
        Intent mail = shadowOf(invite).getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertEquals(invite.getString(R.string.invite_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        invite.onSendGPlus(null);
        assertEquals(invite.getString(R.string.invite_text),
                shadowOf(invite).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        invite.onSendFB(null);
        assertTrue(Session.getActiveSession().isClosed());
        invite.onSendTwitter(null);
        assertEquals("", PreferenceUtils.getFromPrefs("account_twitter", null));
        assertNull(shadowOf(invite).getNextStartedActivity());
    }

    /** Job 19: a friend request over XMPP is listed in notifications; accepting makes a friend and empties the list. */
    @Test
    public void friendRequestListedAndAccepted() throws Exception {
        String me = TestSupport.newNumber(), fred = TestSupport.newNumber();
        String fredPin = TestSupport.loginAs(fred, "Fred");
        TestSupport.loginAs(me, "Meg");
        loginXmpp();
        XMPPTCPConnection peer = TestSupport.peer(fred, fredPin);
        List<Presence.Type> answers = Collections.synchronizedList(new ArrayList<Presence.Type>());
        peer.addAsyncStanzaListener(stanza -> answers.add(((Presence) stanza).getType()), StanzaTypeFilter.PRESENCE);
        Presence request = new Presence(Presence.Type.subscribe);
        request.setTo(me + "@chat.example");
        peer.sendStanza(request);
        TestSupport.waitFor("request stored", () -> count("tb_contact_data", "contact_e_number=? AND friend_status=2", fred) == 1);

        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.home_nav_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = home.findViewById(R.id.list_notifications);
        TestSupport.waitFor("Fred listed", () -> rowOf(list, "user_name", "Fred") >= 0);
        View row = list.getAdapter().getView(rowOf(list, "user_name", "Fred"), null, list);
        row.findViewById(R.id.tv_notif_add).performClick();

        assertTrue(DBHelper.getInstance().isFriend(fred));
        assertEquals(-1, rowOf(list, "contact_e_number", fred));
        TestSupport.waitFor("accepted", () -> answers.contains(Presence.Type.subscribed));
        peer.disconnect();
    }

    /** Job 20: a friend request from a stranger's profile goes out as a push (api=sendpush) once. */
    @Test
    public void friendRequestFromProfile() throws Exception {
        String me = TestSupport.newNumber(), sam = TestSupport.newNumber();
        TestSupport.loginAs(sam, "Sam");
        TestSupport.loginAs(me, "Max");
        ProfileScreen profile = profileOf(sam);
        TestSupport.waitFor("profile", () -> "Sam".equals(text(profile, R.id.tv_name)));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ll_add_friend).getVisibility());

        profile.findViewById(R.id.iv_add).performClick();
        assertEquals(profile.getString(R.string.toast_request_sent), ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor("push", () -> TestSupport.pushesTo(sam).length() == 1);
        JSONObject sent = new JSONObject(TestSupport.pushesTo(sam).getJSONObject(0).getJSONObject("data").getString("notification"));
        assertEquals("1011", sent.getString("type"));
        assertEquals(me, sent.getString("from"));

        profile.findViewById(R.id.iv_add).performClick();
        assertEquals(profile.getString(R.string.toast_request_already_sent), ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        assertEquals(1, TestSupport.pushesTo(sam).length());
    }

    /** Job 21: the own profile (with its edit item) and a friend's profile with the friend's last seen. */
    @Test
    public void ownAndFriendsProfileWithLastSeen() throws Exception {
        String me = TestSupport.newNumber(), fay = TestSupport.newNumber();
        String fayPin = TestSupport.loginAs(fay, "Fay");
        TestSupport.api("api", "saveprofile", "username", fay, "sessionid", PreferenceUtils.getFromPrefs("session-id", ""),
                "user_status", "Gone fishing");
        TestSupport.loginAs(me, "Moe");
        loginXmpp();
        XMPPTCPConnection peer = TestSupport.peer(fay, fayPin);
        AtomicBoolean accepted = new AtomicBoolean();
        peer.addAsyncStanzaListener(stanza -> {
            Presence answer = new Presence(Presence.Type.subscribed);
            answer.setTo(stanza.getFrom());
            peer.sendStanza(answer);
            accepted.set(true);
        }, stanza -> stanza instanceof Presence && ((Presence) stanza).getType() == Presence.Type.subscribe);
        IMHandler.getInstance().isNowFriendInDB(fay, 3);
        IMHandler.getInstance().addInRoster(fay);
        TestSupport.waitFor("friend accepted", accepted::get);
        peer.disconnect();
        Thread.sleep(2000);

        DBHelper.getInstance().saveProfile(Methods.ParseProfileResponse(ownProfileOnBackend(me), me)); // as PinCodeScreen stores it
        ProfileScreen own = profileOf(me);
        TestSupport.waitFor("friend looked up", () -> "Fay".equals(DBHelper.getInstance().getProfile(fay).getName()));
        assertEquals("Moe", text(own, R.id.tv_name));
        assertNotNull(menuItem(own, R.id.action_edit_profile));

        ProfileScreen friend = profileOf(fay);
        TestSupport.waitFor("friend's profile", () -> "Gone fishing".equals(text(friend, R.id.tv_status)));
        assertEquals("Fay", friend.getSupportActionBar().getTitle());
        assertEquals(View.GONE, friend.findViewById(R.id.ll_add_friend).getVisibility());
        assertNull(menuItem(friend, R.id.action_edit_profile));
        TestSupport.waitFor("last seen", () -> friend.getString(R.string.im_last_seen, "Just Now")
                .equals(String.valueOf(friend.getSupportActionBar().getSubtitle())));
    }

    /** Job 22: a status picked in StatusUpdateScreen (from the own profile) is saved and shown; an empty one is refused. */
    @Test
    public void statusUpdateSavedAndShown() throws Exception {
        String me = TestSupport.newNumber();
        TestSupport.loginAs(me, "Sue");
        ProfileScreen profile = profileOf(me);
        TestSupport.waitFor("profile", () -> "Sue".equals(text(profile, R.id.tv_name)));
        profile.findViewById(R.id.imgEditStatus).performClick();
        StatusUpdateScreen status = Robolectric.buildActivity(StatusUpdateScreen.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();

        status.onClickSave(null);
        assertEquals(status.getString(R.string.status_update_empty), ShadowToast.getTextOfLatestToast());
        ListView presets = status.findViewById(R.id.status_update_lv_presets);
        presets.performItemClick(presets.getAdapter().getView(1, null, presets), 1, 1);
        status.onClickSave(null);
        TestSupport.waitFor("saved", status::isFinishing);
        assertEquals("Busy", ownProfileOnBackend(me).getString("user_status"));
        TestSupport.waitFor("shown", () -> "Busy".equals(text(profile, R.id.tv_status)));
    }

    /** Job 23: EditProfileScreen from the own profile's menu saves the name, which the profile then shows; a one-letter name is refused. */
    @Test
    public void editProfileSaved() throws Exception {
        String me = TestSupport.newNumber();
        TestSupport.loginAs(me, "Tim");
        ProfileScreen profile = profileOf(me);
        TestSupport.waitFor("profile", () -> "Tim".equals(text(profile, R.id.tv_name)));
        shadowOf(profile).clickMenuItem(R.id.action_edit_profile);
        Intent started = shadowOf(profile).getNextStartedActivity();
        EditProfileScreen edit = Robolectric.buildActivity(EditProfileScreen.class, started).setup().get();
        EditText name = edit.findViewById(R.id.et_Name);

        name.setText("T");
        shadowOf(edit).clickMenuItem(R.id.action_save_profile);
        assertEquals(edit.getString(R.string.toast_name_not_valid), ShadowToast.getTextOfLatestToast());
        name.setText("Tim Tam");
        shadowOf(edit).clickMenuItem(R.id.action_save_profile);
        TestSupport.waitFor("saved", edit::isFinishing);
        assertEquals("Tim Tam", ownProfileOnBackend(me).getString("name"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        shadowOf(profile).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("Tim Tam", text(profile, R.id.tv_name));
    }

    private static void loginXmpp() throws Exception {
        new Thread(() -> IMHandler.getInstance().startXmppLogin(false, true)).start();
        TestSupport.waitFor("XMPP login", () -> IMHandler.getInstance().isIMConnected());
    }

    /** Copies and syncs the phone's contacts as first-run setup does. */
    private static void syncPhoneContacts() throws Exception {
        new Thread(ContactUtils::initializeContactModule).start();
        TestSupport.waitFor("contacts synced", () -> PreferenceUtils.getBooleanFromPrefs("contacts-synced", false));
    }

    private static int count(String table, String where, String... args) {
        Cursor rows = DBHelper.getInstance().query(table, null, where, args, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    private static ProfileScreen profileOf(String number) {
        return Robolectric.buildActivity(ProfileScreen.class, new Intent(RuntimeEnvironment.getApplication(), ProfileScreen.class)
                .putExtra("user-number", number)).setup().get();
    }

    private static JSONObject ownProfileOnBackend(String me) throws Exception {
        return TestSupport.api("api", "getprofile", "username", me, "sessionid", PreferenceUtils.getFromPrefs("session-id", ""),
                "friend_username", me);
    }

    private static Fragment shown(HomeScreen home) {
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static String tab(HomeScreen home, int index) {
        ViewGroup strip = home.findViewById(R.id.tabs);
        return strip == null ? null : ((TextView) ((ViewGroup) strip.getChildAt(0)).getChildAt(index)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static android.view.MenuItem menuItem(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.actionToolar)).getMenu().findItem(id);
    }

    /** The list position of the row whose column holds value, or -1. */
    private static int rowOf(ListView list, String column, String value) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Cursor && value.equals(((Cursor) item).getString(((Cursor) item).getColumnIndex(column)))) {
                return i;
            }
        }
        return -1;
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** An app on the phone that takes the action for the URI scheme. */
    private static void handles(String action, String scheme) {
        ComponentName app = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Compose");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The phone's contacts as ContactsContract serves them to ContactUtils: phone rows, and a new contact's inserts. */
    public static class PhoneContacts extends ContentProvider {
        private long nextId = 1;
        final Map<Long, String> names = new HashMap<>();
        final List<Object[]> phones = new ArrayList<>(); // data id, contact id, number

        void add(String name, String number) {
            long contact = nextId++;
            names.put(contact, name);
            phones.add(new Object[]{nextId++, contact, number});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] phone : phones) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    row[i] = column.equals(Data._ID) ? phone[0] : column.equals(Data.DISPLAY_NAME) ? names.get(phone[1])
                            : column.equals(Phone.NUMBER) ? phone[2] : column.equals(Phone.TYPE) ? Phone.TYPE_MOBILE
                            : column.equals(Data.MIMETYPE) ? Phone.CONTENT_ITEM_TYPE : phone[1];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = nextId++;
            if (!uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
                long contact = values.getAsLong(Data.RAW_CONTACT_ID);
                if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
                    phones.add(new Object[]{id, contact, values.getAsString(Phone.NUMBER)});
                } else {
                    names.put(contact, values.getAsString(StructuredName.DISPLAY_NAME));
                }
            }
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
