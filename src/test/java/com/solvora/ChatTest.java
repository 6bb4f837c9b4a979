/*
 * Robolectric tests that drive the chat screens, list fragments and file services against the XMPP
 * server and backend that TestSupport provides, while the friend is played through separate Smack
 * connections. Each test gets a fresh phone logged in as a new number. It builds activities and
 * services directly, reads what they started from the shadow application, and reads outcomes from
 * the chat_thread_details table by message id. A listener on each peer connection copies every
 * received message into an inbox list, so assertions can look for a body the app sent. Teardown
 * detaches the IMHandler listener, deletes the app's XMPP account when still connected, and
 * disconnects every tracked peer.
 */
package com.solvora;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.solvora.db.DBHelper;
import com.solvora.fragments.ChatHistory;
import com.solvora.gcm.ShortcutBadgerService;
import com.solvora.im.IMHandler;
import com.solvora.im.extensions.SeenReceipt;
import com.solvora.model.FileDeliveryStatus;
import com.solvora.model.MessageHistoryInfo;
import com.solvora.model.MessageType;
import com.solvora.services.DownloadService;
import com.solvora.services.UploadService;
import com.solvora.ui.BlockedContactsScreen;
import com.solvora.ui.BroadcastScreen;
import com.solvora.ui.ChatScreen;
import com.solvora.ui.ContactsScreen;
import com.solvora.ui.ContactsSelectionScreen;
import com.solvora.ui.HomeScreen;
import com.solvora.ui.InviteScreen;
import com.solvora.ui.ManageFriends;
import com.solvora.ui.ProfileScreen;
import com.solvora.ui.SelectContact;
import com.solvora.util.Methods;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.solvora.TestSupport.api;
import static com.solvora.TestSupport.lastPin;
import static com.solvora.TestSupport.loginAs;
import static com.solvora.TestSupport.newNumber;
import static com.solvora.TestSupport.pushesTo;
import static com.solvora.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * JUnit makes a new instance for each test method, so the field initialisers run again and every
 * test gets its own pair of numbers and an empty peer list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * shadowOf(app) is the queue of activities and services the code under test started; helpers
     * below pop entries from it one at a time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only connections opened through peer(String) land here and get disconnected in teardown.
     */
    private final List<XMPPTCPConnection> peers = new ArrayList<>();
    /**
     * Both numbers come from newNumber; me is the phone's own account, friend the other side of
     * every chat thread.
     */
    private final String me = newNumber(), friend = newNumber();

    /**
     * Runs before each test: TestSupport.newPhone first, then a login as me with the display name
     * Me.
     */
    @Before
    public void newPhone() throws Exception {
        TestSupport.newPhone();
        loginAs(me, "Me");
    }

    @After
    public void disconnect() {
        // The listener is cleared before the account is deleted.
        IMHandler.getInstance().setListener(null);
        // Tests that never call connectApp leave no connection, so account deletion is skipped for
        // them; @After runs even when the test failed, so cleanup still happens.
        if (IMHandler.getInstance().isIMConnected())
            IMHandler.getInstance().deleteAccount();
        // Covers every peer the test opened, including ones opened before a failed assertion.
        for (XMPPTCPConnection peer : peers)
            peer.disconnect();
    }

    /** Job 9: the chat list opens a thread, its profile, e-mails and deletes it; compose and empty-list buttons. */
    @Test
    public void chatListThreadActions() throws Exception {
        // setup() takes the activity through create, start and resume; chatHistory then waits
        // until the chat tab is resumed inside the dashboard fragment.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ChatHistory history = chatHistory(home);
        // started() pops the next recorded activity start, so each click must be followed by its
        // check in this order or the intents get matched to the wrong button.
        history.getView().findViewById(R.id.start_chat_button).performClick();
        started(ContactsScreen.class);
        history.getView().findViewById(R.id.invite_contact_button).performClick();
        started(InviteScreen.class);
        history.onOptionsItemSelected(new RoboMenuItem(R.id.id_ab_compose));
        started(SelectContact.class);

        ListView list = history.getView().findViewById(R.id.id_ch_lv_History);
        // The message is handed to IMHandler directly, without any connection; the thread row
        // shows up asynchronously, hence the wait.
        IMHandler.getInstance().onIncomingMessage(incoming("Hello from a push"), true);
        waitFor("thread listed", () -> position(list, "user_numbers", friend) >= 0);
        // The row index is found by matching the cursor's user_numbers column against friend; -1
        // would mean it is not listed.
        int at = position(list, "user_numbers", friend);
        // A profile with a picture is saved for friend, and the list is repopulated so the row can
        // pick it up.
        DBHelper.getInstance().saveProfile(Methods.ParseProfileResponse(new JSONObject("{\"img\":\"welcome_new_user.png\"}"), friend));
        history.populateChatViews(false);
        // This view is built fresh and then reused below as the convertView, the way a scrolling
        // list recycles rows.
        View recycled = row(list, at);
        ImageView picture = recycled.findViewById(R.id.id_iv_UserImage);
        Drawable shown = shown(picture, "welcome_new_user.png");
        // The second profile turns the picture off; rebinding the same recycled view must replace
        // the drawable, so the previous picture cannot linger on a reused row.
        DBHelper.getInstance().saveProfile(Methods.ParseProfileResponse(new JSONObject("{\"show_profile_pic\":0}"), friend));
        history.populateChatViews(false);
        list.getAdapter().getView(at, recycled, list);
        assertNotSame(shown, picture.getDrawable());
        // The ChatScreen intent carries the thread as a MessageHistoryInfo under KEY_THREAD; its
        // recNumbers must equal friend.
        list.performItemClick(null, at, 0);
        assertEquals(friend, ((MessageHistoryInfo) started(ChatScreen.class).getSerializableExtra(ChatScreen.KEY_THREAD)).recNumbers);
        // Context item ids 0, 1 and 2 are, as the checks that follow each one show, profile, mail
        // transcript and delete.
        history.onContextItemSelected(contextItem(history, 0, at));
        assertEquals(friend, started(ProfileScreen.class).getStringExtra("user-number"));
        history.onContextItemSelected(contextItem(history, 1, at));
        // The started intent wraps the mail intent in EXTRA_INTENT, and the transcript is read
        // back through the Uri in EXTRA_STREAM.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream transcript = app.getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // readAllBytes needs Java 9 or later; the transcript must contain the body injected
            // earlier.
            assertTrue(new String(transcript.readAllBytes(), "UTF-8").contains("Hello from a push"));
        }
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(friend));
        history.onContextItemSelected(contextItem(history, 2, at));
        // Deletion only happens after the confirmation dialog's positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getChatThread reports threadID "-1" once the thread is gone, which is what this wait
        // expects; only then is the list checked.
        waitFor("thread deleted", () -> "-1".equals(DBHelper.getInstance().getChatThread(friend).threadID));
        assertEquals(-1, position(list, "user_numbers", friend));
    }

    /** Job 10: a text sent reaches the friend, receipts mark it delivered and read; last seen, typing and reply show. */
    @Test
    public void chatTextReceiptsTypingAndLastSeen() throws Exception {
        // With receipts always on, the peer answers the app's text with a delivery receipt, which
        // moves the row to Delivered.
        XMPPTCPConnection peer = peer(friend);
        DeliveryReceiptManager.getInstanceFor(peer).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        // Enabled so the app's last-activity query to the friend gets an answer.
        LastActivityManager.getInstanceFor(peer).enable();
        // The inbox is registered before anything is sent, so no message from the app can arrive
        // unseen.
        List<Message> inbox = inbox(peer);
        connectApp();
        // The app adds friend to its roster, and the peer answers with a subscribed presence
        // addressed to me; after that the friend must be reported as not offline.
        IMHandler.getInstance().addInRoster(friend);
        Presence accept = new Presence(Presence.Type.subscribed);
        accept.setTo(jid(me));
        peer.sendStanza(accept);
        waitFor("friend online", () -> !IMHandler.getInstance().isOffline(friend));

        ChatScreen chat = openChat();
        // The action bar subtitle must show the online string before the text is sent.
        waitFor("last seen", () -> chat.getString(R.string.im_online).equals(subtitle(chat)));
        ((EditText) chat.findViewById(R.id.id_et_ChatText)).setText("Hello friend");
        chat.findViewById(R.id.id_tv_SendChat).performClick();
        waitFor("text at the friend", () -> find(inbox, "Hello friend") != null);
        // At least one received stanza carries a chat state extension, beside the text itself.
        assertTrue(inbox.stream().anyMatch(m -> m.getExtension(ChatStateExtension.NAMESPACE) != null));
        ListView list = chat.findViewById(R.id.id_chat_lv_ChatContainer);
        // Row 0 is the sent text; its status label changes once the peer's automatic receipt comes
        // back.
        waitFor("delivered", () -> chat.getString(R.string.lbl_Delivered).equals(text(row(list, 0), R.id.id_iv_MyChatStatus)));
        // A bodiless message whose SeenReceipt holds the stanza id of the received text; that id
        // ties the receipt to row 0, which then reads Read.
        send(peer, null, new SeenReceipt(find(inbox, "Hello friend").getStanzaId()));
        waitFor("read", () -> chat.getString(R.string.lbl_Read).equals(text(row(list, 0), R.id.id_iv_MyChatStatus)));

        // A composing chat state with no body must switch the subtitle to the typing string.
        send(peer, null, new ChatStateExtension(ChatState.composing));
        waitFor("typing", () -> chat.getString(R.string.chat_screen_typing).equals(subtitle(chat)));
        // The reply becomes row 1; the app is then expected to send a SeenReceipt back with the
        // reply's stanza id.
        Message reply = send(peer, "Hi back");
        waitFor("reply listed", () -> list.getAdapter().getCount() == 2
                && "Hi back".equals(text(row(list, 1), R.id.id_tv_UserMessage)));
        // getFrom is null for messages without the receipt, so it is checked before its id is
        // compared.
        waitFor("reply seen", () -> inbox.stream().anyMatch(m -> SeenReceipt.getFrom(m) != null
                && reply.getStanzaId().equals(SeenReceipt.getFrom(m).getId())));
    }

    /** Job 10: a text typed while XMPP is down stays pending when the chat is left and reopened; it goes out on reconnect. */
    @Test
    public void textTypedOfflineIsSentOnReconnect() throws Exception {
        // The peer is online but the app is not connected yet, so the text is typed while XMPP is
        // down.
        List<Message> inbox = inbox(peer(friend));
        ChatScreen chat = openChat();
        ((EditText) chat.findViewById(R.id.id_et_ChatText)).setText("Typed offline");
        chat.findViewById(R.id.id_tv_SendChat).performClick();
        // A second ChatScreen is built for the same thread before connecting, so the pending text
        // must survive leaving the first screen and still go out after connectApp.
        openChat();
        connectApp();
        waitFor("text at the friend", () -> find(inbox, "Typed offline") != null);
    }

    /** Job 11: a picked image goes up through UploadService to the friend; the friend's file comes down. */
    @Test
    public void imageSentAndFileReceived() throws Exception {
        // The app must be connected before the picture is picked, since the FILE message goes over
        // XMPP once the upload ends.
        XMPPTCPConnection peer = peer(friend);
        List<Message> inbox = inbox(peer);
        connectApp();
        ChatScreen chat = openChat();
        File picture = pickPicture(chat, "picked.png");
        // runService pops the service start the pick caused, checks it is UploadService and runs
        // it.
        runService(UploadService.class);
        waitFor("FILE message at the friend", () -> find(inbox, "FILE|") != null);
        Message sent = find(inbox, "FILE|");
        // split takes a regular expression, so the bar is escaped; an unescaped bar would match
        // the empty string. For "FILE|u|t|s", file[0] is "FILE", file[1] the URL "u", file[2] the
        // type "t".
        String[] file = sent.getBody().split("\\|");
        assertTrue(file[1].startsWith(TestSupport.BACKEND + "/media/"));
        assertEquals(String.valueOf(MessageType.TYPE_IMAGE), file[2]);
        // The sent row is found by the stanza id the friend received, so the app's stored message
        // id and the XMPP id must be the same.
        waitFor("sent row finished", () -> status(sent.getStanzaId()) == FileDeliveryStatus.FINISHED);

        // The reply reuses the uploaded URL and fourth field, so the download fetches the very
        // file that was sent.
        Message received = send(peer, "FILE|" + file[1] + "|1|" + file[3] + "|photo.png|noimage");
        runService(DownloadService.class);
        waitFor("download finished", () -> status(received.getStanzaId()) == FileDeliveryStatus.FINISHED);
        // file_url of the received row holds the local path; equal lengths show the downloaded
        // copy matches the picked picture.
        assertEquals(picture.length(), new File(column(received.getStanzaId(), "file_url")).length());
    }

    /** Job 11: an image the server refuses (HTTP 500), or that can't be sent while offline, ends FAILED. */
    @Test
    public void imageNotSentEndsFailed() throws Exception {
        // Port 0 lets the system choose a free port; every path answers 500 with no body, as -1 in
        // sendResponseHeaders means no response body.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        refusing.start();
        try {
            ChatScreen chat = openChat();
            pickPicture(chat, "refused.png");
            // nextService has already popped the intent, so its URL extra can be replaced to point
            // at the refusing server before the service is built by hand; the intent's UPLOADID
            // names the row to watch.
            Intent upload = nextService(UploadService.class)
                    .putExtra(UploadService.URL, "http://127.0.0.1:" + refusing.getAddress().getPort() + "/solvora/index.php");
            Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
            waitFor("refused upload failed", () -> status(upload.getStringExtra(UploadService.UPLOADID)) == FileDeliveryStatus.FAILED);
            // The app never connected in this test, so this second upload goes through the default
            // URL while XMPP is down.
            pickPicture(chat, "offline.png");
            Intent offline = runService(UploadService.class);
            waitFor("offline upload failed", () -> status(offline.getStringExtra(UploadService.UPLOADID)) == FileDeliveryStatus.FAILED);
        } finally {
            // The server is stopped in finally so its port is freed even when a wait throws.
            refusing.stop(0);
        }
    }

    /** Job 11: a download the server answers with an error (HTTP 404) ends FAILED and leaves no file. */
    @Test
    public void downloadAnsweredWithErrorFails() throws Exception {
        // No connection is made; the file message is injected directly and the resulting
        // DownloadService start is run.
        openChat();
        Message file = incoming("FILE|" + TestSupport.BACKEND + "/media/missing.png|1|2048|missing.png|noimage");
        IMHandler.getInstance().onIncomingMessage(file, true);
        // OUTPUTPATH is where the download would have been written; after FAILED nothing may exist
        // there.
        String out = runService(DownloadService.class).getStringExtra(DownloadService.OUTPUTPATH);
        waitFor("download failed", () -> status(file.getStanzaId()) == FileDeliveryStatus.FAILED);
        assertFalse(new File(out).exists());
    }

    /** Job 11 (issue 9 item 3): a failed download ends FAILED: the row offers it again and a tap retries. */
    @Test
    public void failedDownloadOffersRetry() throws Exception {
        ChatScreen chat = openChat();
        // The URL's host and port are set so the fetch cannot complete, and the test expects
        // FAILED.
        Message file = incoming("FILE|http://127.0.0.1:1/lost.png|1|2048|lost.png|noimage");
        IMHandler.getInstance().onIncomingMessage(file, true);
        runService(DownloadService.class);
        waitFor("download failed", () -> status(file.getStanzaId()) == FileDeliveryStatus.FAILED);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        ListView list = chat.findViewById(R.id.id_chat_lv_ChatContainer);
        View row = row(list, 0);
        // In the failed state the row hides its progress bar and shows the play icon, which is
        // what offers the retry.
        assertEquals(View.GONE, row.findViewById(R.id.id_pb_user).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.id_iv_UserPlayIcon).getVisibility());
        // The tap must start DownloadService again, and the status is DOWNLOADING right away,
        // checked without any wait.
        list.performItemClick(row, 0, 0);
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(FileDeliveryStatus.DOWNLOADING, status(file.getStanzaId()));
    }

    /** Job 12: a picked emoji goes into the text; a sticker is sent as STICKER|pack|file and shown. */
    @Test
    @Config(shadows = AssetFolders.class)
    public void emojiAndStickerInChat() throws Exception {
        // Peer and connection are set up first so the sticker message can reach the friend's
        // inbox.
        XMPPTCPConnection peer = peer(friend);
        List<Message> inbox = inbox(peer);
        connectApp();
        ChatScreen chat = openChat();
        chat.findViewById(R.id.id_iv_ShowSmiley).performClick();
        // The looper is idled for a second so the emoji popup is shown and laid out before its
        // views are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup popup = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        // The emoji grid is the first child of the popup content's first child; a change to that
        // layout breaks this lookup.
        GridView emoji = (GridView) ((ViewGroup) popup.getChildAt(0)).getChildAt(0);
        // Clicking the first emoji must place exactly that emoji's string in the empty text field.
        emoji.performItemClick(null, 0, 0);
        assertEquals(((Emojicon) emoji.getAdapter().getItem(0)).getEmoji(),
                ((EditText) chat.findViewById(R.id.id_et_ChatText)).getText().toString());

        ViewGroup tabs = popup.findViewById(github.ankushsachdeva.emojicon.R.id.stickers_tab);
        // Clicking the first pack tab fills the sticker grid; the first sticker view is then built
        // with no convertView and its image clicked.
        tabs.getChildAt(0).findViewById(github.ankushsachdeva.emojicon.R.id.img).performClick();
        GridView stickers = popup.findViewById(github.ankushsachdeva.emojicon.R.id.stickerGridView);
        stickers.getAdapter().getView(0, null, stickers).findViewById(github.ankushsachdeva.emojicon.R.id.sticker_image).performClick();
        waitFor("sticker at the friend", () -> find(inbox, "STICKER|") != null);
        Message sticker = find(inbox, "STICKER|");
        // Any pack id 1001 to 1003 is accepted, with file sticker_1.png; for example
        // "STICKER|1002|sticker_1.png" matches.
        assertTrue(sticker.getBody().matches("STICKER\\|100[123]\\|sticker_1\\.png"));
        ListView list = chat.findViewById(R.id.id_chat_lv_ChatContainer);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.id_iv_MyStickerPreview).getVisibility());
        // The friend's sticker becomes row 1, which shows the sticker preview and hides the image
        // preview.
        send(peer, "STICKER|1002|sticker_2.png");
        waitFor("sticker from the friend", () -> list.getCount() == 2);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.id_iv_UserStickerPreview).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.id_iv_UserPreview).getVisibility());
    }

    /** Job 13: blocking from the chat lists the friend and drops their messages; unblocking removes the row. */
    @Test
    public void blockFromChatAndUnblock() throws Exception {
        // friend is registered on the backend too, and its sessionid is kept for the push request
        // at the end.
        api("api", "sendsms", "username", friend);
        String session = api("api", "verifysms", "username", friend, "pin", lastPin(friend)).getString("sessionid");
        XMPPTCPConnection peer = peer(friend);
        connectApp();
        ChatScreen chat = openChat();
        // Blocking from the chat menu must toast the blocked string formatted with friend's
        // number.
        shadowOf(chat).clickMenuItem(R.id.chat_screen_action_block);
        assertEquals(chat.getString(R.string.chat_screen_blocked, friend), ShadowToast.getTextOfLatestToast());
        // Sent while blocked; it must never reach chat_thread_details.
        Message dropped = send(peer, "While blocked");
        // A second contact, Pat, gets a profile with a picture and is blocked from its own
        // ChatScreen, so the blocked list holds two rows.
        String pat = newNumber();
        DBHelper.getInstance().saveProfile(Methods.ParseProfileResponse(new JSONObject("{\"name\":\"Pat\",\"img\":\"welcome_new_user.png\"}"), pat));
        shadowOf(Robolectric.buildActivity(ChatScreen.class, new Intent(app, ChatScreen.class)
                .putExtra(ChatScreen.KEY_THREAD, DBHelper.getInstance().getChatThread(pat))).setup().get()).clickMenuItem(R.id.chat_screen_action_block);

        // onClickBlocked starts BlockedContactsScreen; the popped intent is then used to build
        // that screen.
        Robolectric.buildActivity(ManageFriends.class).setup().get().onClickBlocked(null);
        BlockedContactsScreen blocked = Robolectric.buildActivity(BlockedContactsScreen.class, started(BlockedContactsScreen.class)).setup().get();
        ListView list = blocked.findViewById(R.id.idlvContacts);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(friend, text(row(list, 0), R.id.tv_app_contact_name));
        // Row 1 is Pat with a picture; reusing that view for row 0 must drop Pat's picture.
        View recycled = row(list, 1);
        ImageView picture = recycled.findViewById(R.id.id_iv_dp);
        Drawable shown = shown(picture, "welcome_new_user.png");
        list.getAdapter().getView(0, recycled, list);
        assertNotSame(shown, picture.getDrawable());
        // Tapping row 0 and confirming unblocks friend, so the list shrinks to one row.
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("unblocked", () -> list.getAdapter().getCount() == 1);
        Message kept = send(peer, "After unblock");
        // The later message is stored first; both came over one stream in order, so by then the
        // blocked one would also have been stored had it been kept.
        waitFor("message after unblock", () -> column(kept.getStanzaId(), "user_message") != null);
        assertNull(column(dropped.getStanzaId(), "user_message"));
        // Each evaluation of this condition sends another push request from friend's session to
        // me; it holds once the backend has recorded a push to me.
        waitFor("backend unblocked", () -> api("api", "sendpush", "username", friend, "sessionid", session,
                "friendid", me, "message", "Hi", "pushtype", "1011") != null && pushesTo(me).length() > 0);
    }

    /** Job 14: friends picked, one text sent to each and stored; the offline one gets the push; none picked, none sent. */
    @Test
    public void broadcastToChosenFriends() throws Exception {
        // offline is registered on the backend but gets no XMPP peer, so only it needs the push;
        // one and two each get a peer and inbox.
        String one = newNumber(), two = newNumber(), offline = newNumber();
        api("api", "sendsms", "username", offline);
        api("api", "verifysms", "username", offline, "pin", lastPin(offline));
        List<Message> first = inbox(peer(one)), second = inbox(peer(two));
        connectApp();
        // The list wait below relies on these calls to put all three numbers into the selection
        // list.
        for (String friend : new String[]{one, two, offline})
            IMHandler.getInstance().isNowFriendInDB(friend, 3);
        ContactsSelectionScreen select = Robolectric.buildActivity(ContactsSelectionScreen.class).setup().get();
        ListView list = select.findViewById(R.id.list_favourite);
        waitFor("friends listed", () -> position(list, "contact_e_number", offline) >= 0);
        // With nothing picked, the done item toasts a warning and starts no activity.
        select.onOptionsItemSelected(new RoboMenuItem(R.id.id_select_all));
        assertEquals("Please select at least one contacts", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Each friend is picked by clicking its row, found through the contact_e_number column.
        for (String friend : new String[]{one, two, offline})
            list.performItemClick(null, position(list, "contact_e_number", friend), 0);
        // The same item, now with picks, starts BroadcastScreen.
        select.onOptionsItemSelected(new RoboMenuItem(R.id.id_select_all));

        BroadcastScreen broadcast = Robolectric.buildActivity(BroadcastScreen.class, started(BroadcastScreen.class)).setup().get();
        ((EditText) broadcast.findViewById(R.id.id_et_ChatText)).setText("To all of you");
        broadcast.findViewById(R.id.id_tv_SendChat).performClick();
        waitFor("text at both friends", () -> find(first, "To all of you") != null && find(second, "To all of you") != null);
        // All three threads, the offline one included, show the text as their last message.
        for (String friend : new String[]{one, two, offline})
            assertEquals("To all of you", DBHelper.getInstance().getChatThread(friend).lastMessage);
        // The stored row is found through the stanza id the first friend received.
        assertEquals("To all of you", column(find(first, "To all of you").getStanzaId(), "user_message"));
        waitFor("push to the offline friend", () -> pushesTo(offline).toString().contains("To all of you"));
    }

    /** Job 42: each start of ShortcutBadgerService counts one more; opening the chat list clears it. */
    @Test
    public void badgeCountsUntilChatListOpens() throws Exception {
        // The badge count lives in the MyBadgerCounter preferences under CounterKey.
        SharedPreferences counter = app.getSharedPreferences("MyBadgerCounter", Context.MODE_PRIVATE);
        // Two starts with start ids 1 and 2 must give a count of 2.
        Robolectric.buildService(ShortcutBadgerService.class).create().startCommand(0, 1);
        Robolectric.buildService(ShortcutBadgerService.class).create().startCommand(0, 2);
        assertEquals(2, counter.getInt("CounterKey", 0));
        chatHistory(Robolectric.buildActivity(HomeScreen.class).setup().get());
        // The default is -1 here, so reading 0 means the count was stored as 0 rather than
        // removed.
        assertEquals(0, counter.getInt("CounterKey", -1));
    }

    /** The host's part: Android lists an asset folder's own entries, Robolectric every file below it. */
    @Implements(AssetManager.class)
    public static class AssetFolders extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            return Arrays.stream(ShadowArscAssetManager10.nativeList(ptr, path)).map(name -> name.split("/")[0])
                    .distinct().toArray(String[]::new);
        }
    }

    private XMPPTCPConnection peer(String number) throws Exception {
        // The peer logs in with the password secret and is tracked for teardown.
        XMPPTCPConnection peer = TestSupport.peer(number, "secret");
        peers.add(peer);
        return peer;
    }

    private static List<Message> inbox(XMPPTCPConnection peer) {
        // The listener adds from Smack's threads while the test thread reads, so a copy-on-write
        // list is used; the cast holds because the filter passes only messages.
        List<Message> inbox = new CopyOnWriteArrayList<>();
        peer.addAsyncStanzaListener(stanza -> inbox.add((Message) stanza), StanzaTypeFilter.MESSAGE);
        return inbox;
    }

    private static Message find(List<Message> inbox, String bodyStart) {
        // Messages without a body, such as receipts and chat states, are skipped; returns the
        // first match or null, so it fits wait conditions.
        return inbox.stream().filter(m -> m.getBody() != null && m.getBody().startsWith(bodyStart)).findFirst().orElse(null);
    }

    private static String jid(String number) {
        // Every JID in these tests uses the fixed domain chat.example.
        return number + "@chat.example";
    }

    private Message send(XMPPTCPConnection peer, String body, ExtensionElement... extensions) throws Exception {
        // Addressed to me as a chat message; body may be null for extension-only stanzas, and an
        // empty varargs adds no extension.
        Message message = new Message(jid(me), Message.Type.chat);
        message.setBody(body);
        message.addExtensions(Arrays.asList(extensions));
        peer.sendStanza(message);
        // Returned so callers can match receipts and rows by its stanza id.
        return message;
    }

    private Message incoming(String body) {
        // Built for injection, not sent: from is friend with the resource phone, to is me.
        Message message = new Message(jid(me), Message.Type.chat);
        message.setFrom(jid(friend) + "/phone");
        message.setBody(body);
        return message;
    }

    private static void connectApp() throws Exception {
        // The login runs on its own thread while this thread waits until IMHandler reports it is
        // connected.
        new Thread(() -> IMHandler.getInstance().startXmppLogin(false, true)).start();
        waitFor("app logged in", () -> IMHandler.getInstance().isIMConnected());
    }

    private ChatScreen openChat() {
        // Each call builds a new ChatScreen for friend's thread as currently stored, through
        // create, start and resume.
        Intent intent = new Intent(app, ChatScreen.class).putExtra(ChatScreen.KEY_THREAD, DBHelper.getInstance().getChatThread(friend));
        return Robolectric.buildActivity(ChatScreen.class, intent).setup().get();
    }

    private static ChatHistory chatHistory(HomeScreen home) throws Exception {
        // A one-element array holds the result because the lambda can only capture effectively
        // final locals.
        ChatHistory[] found = new ChatHistory[1];
        waitFor("chat list", () -> {
            Fragment dashboard = home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
            // A missing dashboard gives an empty list; only a ChatHistory child that is already
            // resumed counts.
            for (Fragment tab : dashboard == null ? new ArrayList<Fragment>() : dashboard.getChildFragmentManager().getFragments())
                if (tab instanceof ChatHistory && tab.isResumed())
                    found[0] = (ChatHistory) tab;
            return found[0] != null;
        });
        return found[0];
    }

    private Intent started(Class<?> type) {
        // Each call consumes one recorded start; with none recorded, next is null and getComponent
        // throws.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private Intent nextService(Class<? extends Service> type) throws Exception {
        Intent[] intent = new Intent[1];
        // The assignment inside the condition keeps the popped intent; the wait ends once any
        // service start is recorded.
        waitFor(type.getSimpleName() + " started", () -> (intent[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    private Intent runService(Class<? extends Service> type) throws Exception {
        Intent intent = nextService(type);
        // Runs create, then startCommand with flags 0 and start id 1; the intent is returned so
        // callers can read its extras.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        return intent;
    }

    /** Taps the chat's file button and picks a copy of a wallpaper as the image. */
    private File pickPicture(ChatScreen chat, String name) throws IOException {
        // Files.copy throws when the target exists, so each call needs a new name.
        File picture = new File(app.getCacheDir(), name);
        try (InputStream in = app.getAssets().open("wallpapers/default_en.png")) {
            Files.copy(in, picture.toPath());
        }
        chat.findViewById(R.id.id_iv_SendFile).performClick();
        // The click starts an activity for result; answering it with RESULT_OK and the file's Uri
        // completes the pick.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        return picture;
    }

    private static View row(ListView list, int position) {
        // A null convertView gives a new row each call, built from the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    /** Waits until the image loader shows the backend's media picture of that name in the view. */
    private static Drawable shown(ImageView view, String name) throws Exception {
        // Holds only when the view shows a bitmap that the image loader's memory cache has under
        // the backend media URL for that name; the drawable is returned for identity checks.
        waitFor(name + " shown", () -> view.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(
                TestSupport.BACKEND + "/media/" + name, ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) view.getDrawable()).getBitmap()));
        return view.getDrawable();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String subtitle(ChatScreen chat) {
        // String.valueOf turns a null subtitle into "null", so comparisons never throw.
        return String.valueOf(chat.getSupportActionBar().getSubtitle());
    }

    private static int position(ListView list, String column, String value) {
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are read as cursors from the list; -1 when no row's column equals value.
            Cursor row = (Cursor) list.getItemAtPosition(i);
            if (value.equals(row.getString(row.getColumnIndex(column))))
                return i;
        }
        return -1;
    }

    private static int status(String messageId) {
        String status = column(messageId, "message_status");
        // -1 when the message has no row; otherwise the stored status, compared with
        // FileDeliveryStatus constants.
        return status == null ? -1 : Integer.parseInt(status);
    }

    private static String column(String messageId, String column) {
        // try-with-resources closes the cursor; only the first matching row is read, null when
        // none.
        try (Cursor row = DBHelper.getInstance().query("chat_thread_details", new String[]{column}, "message_id=?",
                new String[]{messageId}, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    private static MenuItem contextItem(ChatHistory history, int id, int position) {
        // getMenuInfo is overridden to carry the list position, as a real long-press would; target
        // view and id stay null and 0.
        RoboMenuItem item = new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
        // The group id is copied from the fragment's UNIQUE_MENU_GROUP_ID.
        item.setGroupId(history.UNIQUE_MENU_GROUP_ID);
        return item;
    }
}
