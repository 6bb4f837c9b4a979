/*
 * Robolectric tests that drive the home screen, the contacts lists, invites, friend requests and
 * profile screens against the backend and XMPP peers reached through TestSupport. Each test starts
 * from TestSupport.newPhone() and logs users in with loginAs, calling it for the phone's own user
 * last. It then builds activities, clicks views or menu items, and polls with waitFor for work
 * that finishes on other threads. The tests share the DBHelper and IMHandler singletons, the
 * preferences, and Robolectric's shadow package manager and toast record. The private helpers at
 * the end find rows in cursor-backed lists, open the home popup, read toolbar items and count
 * database rows.
 */
package com.solvora;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.solvora.model.MessageHistoryInfo;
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
import com.solvora.util.ActionUtils;
import com.solvora.util.ContactUtils;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static com.solvora.TestSupport.api;
import static com.solvora.TestSupport.loginAs;
import static com.solvora.TestSupport.newNumber;
import static com.solvora.TestSupport.peer;
import static com.solvora.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, contacts, friend requests and profiles: jobs 8 and 15-23 of JOBS.md. */
@RunWith(RobolectricTestRunner.class)
public class HomeContactsProfileTest {

    /**
     * Application context used to resolve the expected string resources and to reach the shadow
     * package manager in handles.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test begins from this call, so each test logs in its own fresh numbers instead of
        // reusing users from another test.
        TestSupport.newPhone();
    }

    /** Job 8: home's chat and wall tabs count a new message and a new wall item. */
    @Test
    public void homeTabsShowUnreadCounts() throws Exception {
        // The friend logs in first only to get a PIN for the XMPP peer connection; logging in the
        // own user afterwards leaves that user as the phone's own.
        String me = newNumber(), friend = newNumber(), friendPin = loginAs(friend, "Fran");
        loginAs(me, "Mia");
        loginXmpp();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // Both tabs must first show empty text rather than "0"; tab returns null while the strip
        // is absent, which keeps waitFor polling.
        waitFor("tabs", () -> "".equals(tab(home, 0)) && "".equals(tab(home, 1)));

        XMPPTCPConnection peer = peer(friend, friendPin);
        // A chat message from the friend over XMPP is what the chat tab is expected to count.
        peer.sendStanza(new Message(me + "@chat.example", "Hello Mia"));
        Map<String, String> push = new HashMap<>();
        // The push payload carries its fields as a JSON string under the single "notification"
        // key, the shape onMessageReceived gets from a data message.
        push.put("notification", new JSONObject().put("type", "1013").put("from", friend).put("status_msg", "On holiday")
                .put("title", "Fran's status").put("notification_id", "8").toString());
        // The listener service is built and called directly, so no real push delivery is involved.
        Robolectric.buildService(GcmMessageListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        // Each tab must reach exactly "1": one message and one wall item, each counted once.
        waitFor("counts", () -> "1".equals(tab(home, 0)) && "1".equals(tab(home, 1)));
        peer.disconnect();
    }

    /** Job 8: each entry of home's bottom bar and "more" popup opens its screen. */
    @Test
    public void homeOpensEachScreen() throws Exception {
        String me = newNumber();
        loginAs(me, "Nia");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // Pairs of menu id and expected screen class. Bottom-bar ids exist as views in the layout;
        // the popup ids do not, so findViewById returns null for them and the loop opens them
        // through more.
        Object[][] entries = {{R.id.home_nav_contacts, ContactsFragment.class}, {R.id.home_nav_notifications, NotificationsFragment.class},
                {R.id.home_nav_around_me, AroundMeFragment.class}, {R.id.home_nav_home, Dashboard.class},
                {R.id.home_menu_share_post, SharePostFragment.class}, {R.id.home_menu_all_contacts, AllContactsFragment.class},
                {R.id.home_menu_profile, ProfileScreen.class}, {R.id.home_menu_broadcast, ContactsSelectionScreen.class},
                {R.id.home_menu_settings, SettingScreen.class}, {R.id.home_menu_shop, Shop.class}};
        for (Object[] entry : entries) {
            View button = home.findViewById((Integer) entry[0]);
            if (button != null) {
                button.performClick();
                idle();
            } else {
                more(home, (Integer) entry[0]);
            }
            // An entry either starts an activity or swaps a fragment into frame_container; when no
            // activity was started, the fragment's class is compared instead.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), started != null ? started.getComponent().getClassName()
                    : home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getClass().getName());
            // Only the profile entry is checked further: the short-circuit skips other classes,
            // and the profile must be opened for the own number.
            assertTrue(entry[1] != ProfileScreen.class || me.equals(started.getStringExtra("user-number")));
        }
    }

    /** Job 8: leaving home while the wall tab's count is still being read does not crash the app. */
    @Test
    public void homeLeftWhileWallCountRuns() throws Exception {
        loginAs(newNumber(), "Lea");
        // Collects exceptions thrown on any thread, since the wall count is read off the main
        // thread and its failure would not reach the test thread.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            DBHelper.getInstance().beginTransaction(); // the database is busy, as during a contacts sync
            // The whole lifecycle runs while the transaction is held on this thread, so the
            // activity is destroyed before the count query can finish.
            Robolectric.buildActivity(HomeScreen.class).setup().pause().stop().destroy();
            // Ending the transaction lets the pending read go on after the activity is gone.
            DBHelper.getInstance().endTransaction();
            // Gives background threads time to finish or fail before the handler is restored.
            Thread.sleep(1000);
        } finally {
            // Restored in finally so a failing test does not leave the collecting handler in place
            // for later tests.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Only crashes whose top frame is in Dashboard, including its nested and anonymous classes
        // through the name prefix, count; exceptions from unrelated threads are dropped.
        crashes.removeIf(e -> !e.getStackTrace()[0].getClassName().startsWith(Dashboard.class.getName()));
        assertEquals(Collections.emptyList(), crashes);
    }

    /** Job 15: the friends list, its search, and a re-sync of the phone's contacts without duplicates. */
    @Test
    public void contactsListSearchAndResync() throws Exception {
        String me = newNumber(), alice = newNumber(), bob = newNumber();
        loginAs(alice, "Alice");
        loginAs(me, "Mo");
        // Fakes the phone's contact book with two entries; only alice has logged in, so only she
        // is an app user.
        PhoneContacts.install().add("Alice Apple", alice).add("Bob Berry", bob);
        ActivityController<ContactsScreen> contacts = Robolectric.buildActivity(ContactsScreen.class).setup();
        ContactsScreen screen = contacts.get();
        ListView list = screen.findViewById(R.id.list_favourite);
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
        shadowOf(screen).clickMenuItem(R.id.id_ab_sync_contact);
        // The swipe indicator turning off marks the end of the sync.
        waitFor("sync", () -> !swipe.isRefreshing());
        assertTrue(rowOf(list, "contact_e_number", alice) >= 0);
        // bob is in the phone book but never registered, so the friends list must not show him.
        assertEquals(-1, rowOf(list, "contact_e_number", bob));
        contacts.pause().stop().restart().start().resume(); // left for another app and back
        // After the stop/restart round trip exactly one receiver may listen for the sync-complete
        // action; a count of two would mean the screen registered again on restart.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ActionUtils.ACTION_CONTACT_SYNC_PROCESS_COMPLETE)).size());

        SearchView search = (SearchView) MenuItemCompat.getActionView(menuItem(screen, R.id.action_search));
        search.setQuery("Bob", false);
        // "Bob" matches no listed friend, so the filtered adapter must become empty.
        waitFor("no match", () -> list.getAdapter().getCount() == 0);
        // A prefix of the phone-book name "Alice Apple" must still find her row.
        search.setQuery("Alice App", false);
        waitFor("match", () -> list.getAdapter().getCount() == 1);

        shadowOf(screen).clickMenuItem(R.id.id_ab_sync_contact);
        waitFor("re-sync", () -> !swipe.isRefreshing());
        // After the second sync each number is stored once, so two rows in total; a duplicated
        // sync would give four.
        assertEquals(2, count("tb_contact_data", "contact_e_number IN (?,?)", alice, bob));
        assertEquals(2, count("tb_contact_names", "contact_name IN (?,?)", "Alice Apple", "Bob Berry"));
        assertTrue(rowOf(list, "contact_e_number", alice) >= 0);
    }

    /** Job 9 (issue 6): SelectContact lists the friends; a tap opens that chat and closes the picker. */
    @Test
    public void selectContactOpensChat() throws Exception {
        String friend = newNumber();
        loginAs(newNumber(), "Sel");
        // Puts the friend into the local database directly, without any XMPP exchange; the
        // picker's list is expected to include the number afterwards.
        IMHandler.getInstance().isNowFriendInDB(friend, 3);
        SelectContact select = Robolectric.buildActivity(SelectContact.class).setup().get();
        ListView list = select.findViewById(R.id.list_favourite);
        click(list, rowOf(list, "contact_e_number", friend));
        assertEquals(friend, chatOpened(select));
        assertTrue(select.isFinishing());
    }

    /** Job 16: all contacts from home; an app user's row opens the chat, anyone else's sends an SMS invite. */
    @Test
    public void allContactsChatOrInvite() throws Exception {
        String me = newNumber(), alice = newNumber(), bob = newNumber();
        loginAs(alice, "Alice");
        loginAs(me, "Ada");
        PhoneContacts.install().add("Alice", alice).add("Bob", bob);
        // The contact sync runs on its own thread; the preference flag polled next is set when it
        // completes.
        new Thread(ContactUtils::initializeContactModule).start();
        waitFor("contacts synced", () -> PreferenceUtils.getBooleanFromPrefs("contacts-synced", false));
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        more(home, R.id.home_menu_all_contacts);
        ListView list = home.findViewById(R.id.id_lv_AllContacts);
        // The header shows the formatted count of both phone-book contacts, app user or not.
        assertEquals(app.getString(R.string.hf_lbl_x_contacts, "2"), text(home, R.id.id_frag_tv_ContactCount));
        for (String number : new String[]{alice, bob}) {
            int row = rowOf(list, "contact_e_number", number);
            Cursor contact = (Cursor) list.getItemAtPosition(row);
            // Each row's list id must equal the cursor's _id column, so item ids are the database
            // ids of the contacts.
            assertEquals(contact.getLong(contact.getColumnIndex("_id")), list.getItemIdAtPosition(row));
        }

        click(list, rowOf(list, "contact_e_number", alice));
        assertEquals(alice, chatOpened(home));
        click(list, rowOf(list, "contact_e_number", bob));
        // The backend's SMS record for bob must hold exactly one message, the invite.
        waitFor("invite", () -> TestSupport.smsTo(bob).length() == 1);
        assertTrue(TestSupport.smsTo(bob).getJSONObject(0).getString("text").startsWith("Ada invites you"));
        // alice must have exactly one SMS on record, so tapping her row sent no invite.
        assertEquals(1, TestSupport.smsTo(alice).length());
        waitFor("toast", () -> app.getString(R.string.hf_invitation_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 17: AddContact (from all contacts) saves the phone contact and syncs it; not without a name. */
    @Test
    public void addContactSavesAndSyncs() throws Exception {
        String carol = newNumber();
        loginAs(carol, "Carol");
        loginAs(newNumber(), "Abe");
        PhoneContacts phone = PhoneContacts.install();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        more(home, R.id.home_menu_all_contacts);
        shadowOf(home).clickMenuItem(R.id.id_ab_add_contact);
        // AddContact is built from the intent the home screen started, so its extras reach the
        // activity as in the app.
        AddContact add = Robolectric.buildActivity(AddContact.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.id_addcontact_et_CountryCode)).setText("+1");
        ((EditText) add.findViewById(R.id.id_addcontact_et_Number)).setText(carol.substring(2));
        // Saving with no name must stop at the toast and write nothing to the phone book.
        add.onClickSave(null);
        assertEquals(app.getString(R.string.toast_name_required), ShadowToast.getTextOfLatestToast());
        assertFalse(ContactUtils.numberExistInNativeContacts(add, carol));

        ((EditText) add.findViewById(R.id.id_et_NewContactName)).setText("Carol C");
        add.onClickSave(null);
        assertTrue(ContactUtils.numberExistInNativeContacts(add, carol));
        // The first phone row written must link to the name typed in the form.
        assertEquals("Carol C", phone.names.get(phone.phones.get(0)[1]));
        // The profile stored locally takes the name carol registered with, "Carol", not the
        // phone-book name "Carol C".
        waitFor("synced", () -> "Carol".equals(DBHelper.getInstance().getProfile(carol).getName()));
        // Reopens all contacts on each poll, since the list only shows the new contact when the
        // screen is entered again.
        waitFor("listed on return", () -> {
            more(home, R.id.home_menu_all_contacts);
            return rowOf(home.findViewById(R.id.id_lv_AllContacts), "contact_e_number", carol) >= 0;
        });
    }

    /** Job 18: InviteScreen by SMS and e-mail (when an app takes them) and Google+; Facebook and Twitter refuse. */
    @Test
    public void inviteBySmsEmailAndRefusedSignIns() throws Exception {
        loginAs(newNumber(), "Ivy");
        InviteScreen invite = Robolectric.buildActivity(InviteScreen.class).setup().get();
        invite.onSendSMS(null);
        // With no app able to take an smsto intent, onSendSMS starts nothing.
        assertNull(shadowOf(invite).getNextStartedActivity());

        // Registers fake composer activities so intents for both schemes resolve.
        handles("smsto");
        handles("mailto");
        invite.onSendSMS(null);
        Intent sms = shadowOf(invite).getNextStartedActivity();
        // The SMS intent carries no recipient, only the scheme.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(app.getString(R.string.invite_text), sms.getStringExtra("sms_body"));
        invite.onSendEmail(null);
        Intent mail = shadowOf(invite).getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertEquals(app.getString(R.string.invite_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        invite.onSendGPlus(null);
        assertEquals(app.getString(R.string.invite_text), shadowOf(invite).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The two sign-in paths must start no activity: the session ends closed and the stored
        // account is an empty string.
        invite.onSendFB(null);
        assertTrue(Session.getActiveSession().isClosed());
        invite.onSendTwitter(null);
        assertEquals("", PreferenceUtils.getFromPrefs("account_twitter", null));
        assertNull(shadowOf(invite).getNextStartedActivity());
    }

    /** Job 19: a friend request over XMPP is listed (on refresh, named); accepting makes a friend. */
    @Test
    public void friendRequestListedAndAccepted() throws Exception {
        String me = newNumber(), fred = newNumber(), fredPin = loginAs(fred, "Fred");
        loginAs(me, "Meg");
        loginXmpp();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.findViewById(R.id.home_nav_notifications).performClick();
        idle();
        ListView list = home.findViewById(R.id.list_notifications);

        XMPPTCPConnection peer = peer(fred, fredPin);
        List<Presence.Type> answers = Collections.synchronizedList(new ArrayList<>());
        // Records the type of every presence fred receives, so the acceptance can be checked at
        // the end.
        peer.addAsyncStanzaListener(stanza -> answers.add(((Presence) stanza).getType()), StanzaTypeFilter.PRESENCE);
        // The subscribe presence from fred's connection is the friend request.
        peer.sendStanza(presence(Presence.Type.subscribe, me + "@chat.example"));
        // Waits for exactly one contact row for fred with friend_status 2 before refreshing the
        // list.
        waitFor("request stored", () -> count("tb_contact_data", "contact_e_number=? AND friend_status=2", fred) == 1);
        // The list only picks up the request when the toolbar's loader icon is tapped; the icon
        // sits inside the menu item's action view.
        MenuItemCompat.getActionView(menuItem(home, R.id.id_menu_loader)).findViewById(R.id.ivABLoader).performClick();
        // Looked up by user_name, so the row must show the resolved name "Fred", not just the
        // number.
        waitFor("Fred listed", () -> rowOf(list, "user_name", "Fred") >= 0);
        // getView builds the row so its add button can be clicked.
        list.getAdapter().getView(rowOf(list, "user_name", "Fred"), null, list).findViewById(R.id.tv_notif_add).performClick();

        assertTrue(DBHelper.getInstance().isFriend(fred));
        // Once accepted, fred's request no longer appears in the notifications list.
        assertEquals(-1, rowOf(list, "contact_e_number", fred));
        // A fresh contacts screen must list fred under his name.
        ListView friends = Robolectric.buildActivity(ContactsScreen.class).setup().get().findViewById(R.id.list_favourite);
        assertEquals("Fred", ((TextView) friends.getAdapter().getView(rowOf(friends, "contact_e_number", fred), null, friends)
                .findViewById(R.id.tv_id_name)).getText().toString());
        // Accepting must also answer fred over XMPP with a subscribed presence.
        waitFor("accepted", () -> answers.contains(Presence.Type.subscribed));
        peer.disconnect();
    }

    /** Job 20: a friend request from a stranger's profile goes out once as a push (api=sendpush). */
    @Test
    public void friendRequestFromProfile() throws Exception {
        String me = newNumber(), sam = newNumber();
        loginAs(sam, "Sam");
        loginAs(me, "Max");
        ProfileScreen profile = profileOf(sam);
        waitFor("profile", () -> "Sam".equals(text(profile, R.id.tv_name)));
        // The add-friend block is visible because sam is not a friend.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ll_add_friend).getVisibility());

        profile.findViewById(R.id.iv_add).performClick();
        assertEquals(app.getString(R.string.toast_request_sent), ShadowToast.getTextOfLatestToast());
        waitFor("push", () -> TestSupport.pushesTo(sam).length() == 1);
        // The push record holds the notification as a JSON string inside "data", so it is parsed a
        // second time.
        JSONObject sent = new JSONObject(TestSupport.pushesTo(sam).getJSONObject(0).getJSONObject("data").getString("notification"));
        assertEquals("1011", sent.getString("type"));
        assertEquals(me, sent.getString("from"));
        profile.findViewById(R.id.iv_add).performClick();
        // A second tap only shows the already-sent toast.
        assertEquals(app.getString(R.string.toast_request_already_sent), ShadowToast.getTextOfLatestToast());
        // Gives any stray second push time to reach the backend before the count is checked again.
        Thread.sleep(500);
        assertEquals(1, TestSupport.pushesTo(sam).length());
    }

    /** Job 21: the own profile (with its edit item) and a friend's profile with the friend's last seen. */
    @Test
    public void ownAndFriendsProfileWithLastSeen() throws Exception {
        String me = newNumber(), fay = newNumber(), fayPin = loginAs(fay, "Fay");
        // At this point the session-id preference belongs to fay, who logged in last, so this sets
        // her status.
        api("api", "saveprofile", "username", fay, "sessionid", PreferenceUtils.getFromPrefs("session-id", ""), "user_status", "Gone fishing");
        loginAs(me, "Moe");
        loginXmpp();
        XMPPTCPConnection peer = peer(fay, fayPin);
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // Accepts every subscribe from the phone's user by answering subscribed, and records who
        // asked.
        peer.addAsyncStanzaListener(stanza -> {
            peer.sendStanza(presence(Presence.Type.subscribed, stanza.getFrom()));
            asked.add(stanza.getFrom());
        }, stanza -> stanza instanceof Presence && ((Presence) stanza).getType() == Presence.Type.subscribe);
        IMHandler.getInstance().isNowFriendInDB(fay, 3);
        // Adding fay to the roster sends the subscribe that the listener above accepts.
        IMHandler.getInstance().addInRoster(fay);
        waitFor("friend accepted", () -> !asked.isEmpty());
        peer.disconnect();
        // fay goes offline after the disconnect; the pause gives that time to take effect before
        // her last seen is read.
        Thread.sleep(2000);

        // Stores the own profile from the backend locally before opening it, so the own profile
        // can show it.
        DBHelper.getInstance().saveProfile(Methods.ParseProfileResponse(ownProfileOnBackend(me), me));
        ProfileScreen own = profileOf(me);
        // Opening a profile also looks up fay; her stored name must become "Fay".
        waitFor("friend looked up", () -> "Fay".equals(DBHelper.getInstance().getProfile(fay).getName()));
        assertEquals("Moe", text(own, R.id.tv_name));
        assertNotNull(menuItem(own, R.id.action_edit_profile));

        ProfileScreen friend = profileOf(fay);
        waitFor("friend's profile", () -> "Gone fishing".equals(text(friend, R.id.tv_status)));
        assertEquals("Fay", friend.getSupportActionBar().getTitle());
        // For a friend the add-friend block is hidden and the edit item is absent.
        assertEquals(View.GONE, friend.findViewById(R.id.ll_add_friend).getVisibility());
        assertNull(menuItem(friend, R.id.action_edit_profile));
        // The subtitle is the formatted last-seen text; fay left only seconds ago, so it reads
        // "Just Now".
        waitFor("last seen", () -> app.getString(R.string.im_last_seen, "Just Now").equals(String.valueOf(friend.getSupportActionBar().getSubtitle())));
    }

    /**
     * Job 21: the last-seen thread reads a profile while profiles are being stored in a transaction (as
     * a userinfo result is): the store ends, as does the read.
     */
    @Test
    public void profileReadWhileProfilesStored() throws Exception {
        String me = newNumber();
        loginAs(me, "Moe");
        DBHelper db = DBHelper.getInstance();
        // Lets the reader start only after the transaction has begun on the store thread.
        CountDownLatch inTransaction = new CountDownLatch(1);
        Thread store = new Thread(() -> {
            db.beginTransaction();
            inTransaction.countDown();
            try {
                // Holds the transaction open while the reader starts; if interrupted, the thread
                // returns without ending the transaction.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("user_status", "Busy");
            // The update runs inside the still-open transaction, as a batch of stored profiles
            // would.
            db.updateInDB("tb_friend_profiles", values, "user_profile_number", me);
            db.setTransaction();
            db.endTransaction();
        });
        store.start();
        inTransaction.await();
        // The read runs on a third thread so the test thread stays free to time out.
        Thread read = new Thread(() -> db.getProfile(me));
        read.start();
        // Each join is bounded at 5 seconds, so a thread stuck waiting for the other fails the
        // test instead of hanging it.
        store.join(5000);
        read.join(5000);
        assertFalse("store blocked", store.isAlive());
        assertFalse("read blocked", read.isAlive());
    }

    /** Job 22: a status picked in StatusUpdateScreen (from the own profile) is saved and shown; not an empty one. */
    @Test
    public void statusUpdateSavedAndShown() throws Exception {
        String me = newNumber();
        loginAs(me, "Sue");
        ProfileScreen profile = profileOf(me);
        waitFor("profile", () -> "Sue".equals(text(profile, R.id.tv_name)));
        profile.findViewById(R.id.imgEditStatus).performClick();
        StatusUpdateScreen status = Robolectric.buildActivity(StatusUpdateScreen.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        // Saving with nothing picked shows the empty-status toast and leaves the screen open.
        status.onClickSave(null);
        assertEquals(app.getString(R.string.status_update_empty), ShadowToast.getTextOfLatestToast());

        // Picks the second preset, which the backend check below expects to be "Busy".
        click(status.findViewById(R.id.status_update_lv_presets), 1);
        status.onClickSave(null);
        waitFor("saved", status::isFinishing);
        assertEquals("Busy", ownProfileOnBackend(me).getString("user_status"));
        // The profile that opened the picker must then show the new status.
        waitFor("shown", () -> "Busy".equals(text(profile, R.id.tv_status)));
    }

    /** Job 23: EditProfileScreen (own profile's menu) saves the name, which the profile shows, also for a number typed with a space; not one letter. */
    @Test
    public void editProfileSaved() throws Exception {
        // Inserts spaces into the number, so a number starting "+1555" becomes "+1 555 " followed
        // by the rest, to test saving for a number typed with spaces.
        String me = newNumber().replace("+1555", "+1 555 ");
        loginAs(me, "Tim");
        // Stores the other profile fields with only the session id, so the edit screen starts with
        // values it must keep.
        api("api", "saveprofile", "sessionid", PreferenceUtils.getFromPrefs("session-id", ""),
                "about", "Baker", "likes", "Jazz", "hates", "Rain", "age", "30");
        ProfileScreen profile = profileOf(me);
        waitFor("profile", () -> "Tim".equals(text(profile, R.id.tv_name)));
        shadowOf(profile).clickMenuItem(R.id.action_edit_profile);
        Intent started = shadowOf(profile).getNextStartedActivity();
        EditProfileScreen edit = Robolectric.buildActivity(EditProfileScreen.class, started).setup().get();
        waitFor("stored likes shown", () -> "Jazz".equals(text(edit, R.id.et_likes)));
        EditText name = edit.findViewById(R.id.et_Name);
        // A one-letter name is refused with a toast.
        name.setText("T");
        shadowOf(edit).clickMenuItem(R.id.action_save_profile);
        assertEquals(app.getString(R.string.toast_name_not_valid), ShadowToast.getTextOfLatestToast());

        name.setText("Tim Tam");
        shadowOf(edit).clickMenuItem(R.id.action_save_profile);
        waitFor("saved", edit::isFinishing);
        JSONObject saved = ownProfileOnBackend(me);
        assertEquals("Tim Tam", saved.getString("name"));
        // The fields not edited must keep their stored values.
        assertEquals("Baker Jazz Rain 30", String.join(" ", saved.getString("about"), saved.getString("likes"),
                saved.getString("hates"), saved.getString("age")));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Activities built separately are not linked by Robolectric, so the result is handed to
        // the profile by hand.
        shadowOf(profile).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("Tim Tam", text(profile, R.id.tv_name));
    }

    /**
     * Starts the XMPP login off the test thread and waits until IMHandler reports the connection.
     */
    private static void loginXmpp() throws Exception {
        new Thread(() -> IMHandler.getInstance().startXmppLogin(false, true)).start();
        waitFor("XMPP login", () -> IMHandler.getInstance().isIMConnected());
    }

    /**
     * Runs the tasks queued on the main looper, such as fragment changes posted by a click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a presence of the given type addressed to one user.
     */
    private static Presence presence(Presence.Type type, String to) {
        Presence presence = new Presence(type);
        presence.setTo(to);
        return presence;
    }


    /**
     * Opens the home screen's popup and runs one of its items by id; idle lets the fragment change
     * or activity start finish.
     */
    private static void more(HomeScreen home, int item) {
        home.findViewById(R.id.home_nav_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Counts the rows matching a where clause in one table; the cursor is closed before returning.
     */
    private static int count(String table, String where, String... args) {
        Cursor rows = DBHelper.getInstance().query(table, null, where, args, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    /**
     * Opens the profile screen for a number through the "user-number" extra it reads.
     */
    private ProfileScreen profileOf(String number) {
        return Robolectric.buildActivity(ProfileScreen.class, new Intent(app, ProfileScreen.class).putExtra("user-number", number)).setup().get();
    }

    /**
     * Fetches the own profile from the backend with the session of the user logged in last,
     * passing the own number as friend_username.
     */
    private static JSONObject ownProfileOnBackend(String me) throws Exception {
        return api("api", "getprofile", "username", me, "sessionid", PreferenceUtils.getFromPrefs("session-id", ""), "friend_username", me);
    }

    /**
     * Asserts the next started activity is the chat screen and returns the numbers of the chat
     * thread passed to it.
     */
    private static String chatOpened(Activity from) {
        Intent chat = shadowOf(from).getNextStartedActivity();
        assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
        return ((MessageHistoryInfo) chat.getSerializableExtra(ChatScreen.KEY_THREAD)).recNumbers;
    }

    /**
     * Reads the text of one tab: the strip's first child holds the tabs in order. Returns null
     * while the strip is missing.
     */
    private static String tab(HomeScreen home, int index) {
        ViewGroup strip = home.findViewById(R.id.tabs);
        return strip == null ? null : ((TextView) ((ViewGroup) strip.getChildAt(0)).getChildAt(index)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so the toolbar's menu is inflated; findItem returns null for an item the screen
     * does not show.
     */
    private static MenuItem menuItem(Activity activity, int id) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.actionToolar)).getMenu().findItem(id);
    }

    /**
     * Returns the position of the first cursor row whose column equals the value, or -1. The
     * adapter is re-read each pass, and a missing adapter also gives -1.
     */
    private static int rowOf(ListView list, String column, String value) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Cursor && value.equals(((Cursor) item).getString(((Cursor) item).getColumnIndex(column)))) {
                return i;
            }
        }
        return -1;
    }

    private static void click(ListView list, int position) {
        // Builds the row's view and passes the row's item id, as a tap on the list would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /**
     * Registers a fake activity whose filter takes SENDTO for the scheme, so intents with that
     * scheme resolve to it.
     */
    private void handles(String scheme) {
        ComponentName composer = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(composer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(composer, filter);
    }
}
