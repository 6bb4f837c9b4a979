package com.solvora.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.solvora.R;
import com.solvora.SolvoraApplication;
import com.solvora.db.DBHelper;
import com.solvora.gcm.GcmMessageListenerService;
import com.solvora.im.extensions.BlockUserStatus;
import com.solvora.im.extensions.BroadcastExtension;
import com.solvora.im.extensions.BroadcastExtensionProvider;
import com.solvora.im.extensions.SeenReceipt;
import com.solvora.listners.ApiResultListener;
import com.solvora.listners.IMConnectionListener;
import com.solvora.model.FileDeliveryStatus;
import com.solvora.model.IMType;
import com.solvora.model.MessageDirection;
import com.solvora.model.MessageHistoryInfo;
import com.solvora.model.MessagePrefixes;
import com.solvora.model.MessageStatus;
import com.solvora.model.MessageType;
import com.solvora.model.Profile;
import com.solvora.model.StructUser;
import com.solvora.network.NetworkHelper;
import com.solvora.ui.ChatScreen;
import com.solvora.util.ActionUtils;
import com.solvora.util.ImageUtils;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.NetworkUtils;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.TimeFormatUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

/**
 * The XMPP client (Smack 4.1) for the server named by the settings R.string.xmpp_host,
 * R.integer.xmpp_port and R.string.xmpp_service. The user is the pref "user-name" (the number
 * with '+', used as the JID localpart: number@service), the password the pref "pin". Incoming
 * messages, receipts, presences and friend requests are written through DBHelper, and the
 * screens are told through IMConnectionListener and local broadcasts.
 */
public class IMHandler {

    private static final String TAG = "IMHandler:: ";
    private static final String RESOURCE = "solvora";
    private static final String PREFIX_SUBSCRIPTION = "subscription->";
    /** tb_contact_data.friend_status: request sent, request received, friend. */
    private static final int FS_SENT = 1, FS_RECEIVED = 2, FS_FRIEND = 3;

    private static IMHandler instance;

    static {
        ProviderManager.addExtensionProvider(SeenReceipt.ELEMENT_SEEN, SeenReceipt.NAMESPACE,
                new SeenReceipt.Provider());
        ProviderManager.addExtensionProvider(BlockUserStatus.ELEMENT_BLOCK, BlockUserStatus.NAMESPACE,
                new BlockUserStatus.Provider());
        ProviderManager.addExtensionProvider(BroadcastExtension.ELEMENT, BroadcastExtension.NAMESPACE,
                new BroadcastExtensionProvider());
        AccountManager.sensitiveOperationOverInsecureConnectionDefault(true);
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
    }

    private final Object loginLock = new Object();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile XMPPTCPConnection connection;
    private volatile IMConnectionListener listener;
    private String connectedUser, connectedPin;
    private volatile boolean showLastActivity;
    /** Set while logged in, so only the end of a session is told to the listener. */
    private volatile boolean loggedIn;

    private IMHandler() {
        showLastActivity = PreferenceUtils.getBooleanFromPrefs("privacy_last_seen", true);
    }

    public static synchronized IMHandler getInstance() {
        if (instance == null)
            instance = new IMHandler();
        return instance;
    }

    public void setListener(IMConnectionListener listener) {
        this.listener = listener;
    }

    public boolean isIMConnected() {
        XMPPTCPConnection c = connection;
        return c != null && c.isConnected() && c.isAuthenticated();
    }

    // ------------------------------------------------------------------ login and account

    /**
     * Connects and logs in. inBackground: run on a worker thread and return at once; otherwise
     * return only when done. createAccount: register the account in band first (an existing one
     * is kept).
     */
    public void startXmppLogin(boolean inBackground, final boolean createAccount) {
        if (!inBackground) {
            login(createAccount);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                login(createAccount);
            }
        });
    }

    private void login(boolean createAccount) {
        synchronized (loginLock) {
            String user = getOwnNumber();
            String pin = PreferenceUtils.getFromPrefs("pin", "");
            // Connected as an earlier user (another number signed in since) counts as not logged in.
            if (isIMConnected() && user.equals(connectedUser) && pin.equals(connectedPin))
                return;
            if (user.length() <= 1 || pin.length() == 0) {
                Logger.x(TAG + "no user or pin yet, not logging in");
                return;
            }
            try {
                if (connection == null || !user.equals(connectedUser) || !pin.equals(connectedPin)) {
                    if (connection != null)
                        connection.disconnect();
                    connection = createConnection(user, pin);
                    connectedUser = user;
                    connectedPin = pin;
                }
                if (!connection.isConnected())
                    connection.connect();
                if (createAccount)
                    createAccount(user, pin);
                if (!connection.isAuthenticated())
                    connection.login();
                Logger.x(TAG + "logged in as " + connection.getUser());
            } catch (Exception e) {
                Logger.x(TAG + "login failed: " + e);
                // A failed attempt starts over with a new connection next time.
                if (!connection.isAuthenticated()) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }
    }

    private void createAccount(String user, String pin) throws Exception {
        try {
            AccountManager.getInstance(connection).createAccount(user, pin);
            Logger.x(TAG + "account created for " + user);
        } catch (XMPPException.XMPPErrorException e) {
            if (e.getXMPPError().getCondition() != XMPPError.Condition.conflict)
                throw e;
            Logger.x(TAG + "account exists already: " + user);
        }
    }

    private XMPPTCPConnection createConnection(String user, String pin) {
        Resources res = SolvoraApplication.context.getResources();
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, pin)
                .setServiceName(res.getString(R.string.xmpp_service))
                .setHost(res.getString(R.string.xmpp_host))
                .setPort(res.getInteger(R.integer.xmpp_port))
                .setResource(RESOURCE)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                // The own presence (with the profile time) goes out in connectionListener.
                .setSendPresence(false)
                .build();
        XMPPTCPConnection c = new XMPPTCPConnection(config);
        Roster roster = Roster.getInstanceFor(c);
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        roster.addRosterListener(rosterListener);
        c.addConnectionListener(connectionListener);
        c.addSyncStanzaListener(messageListener, StanzaTypeFilter.MESSAGE);
        c.addSyncStanzaListener(subscriptionListener, StanzaTypeFilter.PRESENCE);
        DeliveryReceiptManager receipts = DeliveryReceiptManager.getInstanceFor(c);
        receipts.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        receipts.addReceiptReceivedListener(new ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {
                updateSeenState(receiptId, MessageStatus.STATE_DELIVERED, 3);
            }
        });
        applyLastActivityStatus(c);
        ReconnectionManager.getInstanceFor(c).enableAutomaticReconnection();
        return c;
    }

    /**
     * Removes the own account from the server (logging in first if needed). Runs in the caller's
     * thread.
     */
    public boolean deleteAccount() {
        synchronized (loginLock) {
            login(false);
            XMPPTCPConnection c = connection;
            if (!isIMConnected())
                return false;
            boolean deleted = false;
            // The server ends the stream after the account is gone; no reconnection to it.
            ReconnectionManager.getInstanceFor(c).disableAutomaticReconnection();
            try {
                AccountManager.getInstance(c).deleteAccount();
                deleted = true;
                Logger.x(TAG + "account deleted");
            } catch (Exception e) {
                Logger.x(TAG + "account not deleted: " + e);
            }
            connection = null;
            connectedUser = connectedPin = null;
            c.disconnect();
            return deleted;
        }
    }

    private final AbstractConnectionListener connectionListener = new AbstractConnectionListener() {
        @Override
        public void authenticated(XMPPConnection c, boolean resumed) {
            // Also after an automatic reconnection: the presence makes the server deliver what
            // was stored offline.
            long lastUpdated = PreferenceUtils.getLong("pref_last_updated", -1);
            Presence presence = new Presence(Presence.Type.available);
            if (lastUpdated > 0)
                presence.setStatus(String.valueOf(lastUpdated));
            try {
                c.sendStanza(presence);
            } catch (SmackException.NotConnectedException e) {
                Logger.x(TAG + "initial presence not sent");
            }
            loggedIn = true;
            notifyConnection(true, null);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    resendPendingMessages();
                }
            });
        }

        @Override
        public void connectionClosed() {
            onDisconnected(null);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            onDisconnected(e);
        }
    };

    /**
     * A stream that was never logged in (failed login) is not told to the listener: ChatScreen
     * would start the next login at once.
     */
    private void onDisconnected(Exception e) {
        Logger.x(TAG + "disconnected " + (e == null ? "" : e.toString()));
        if (!loggedIn)
            return;
        loggedIn = false;
        DBHelper.getInstance().makeAllOffline();
        sendLocalBroadcast(ActionUtils.ACTION_UPDATE_PRESENCE);
        notifyConnection(false, e);
    }

    private void notifyConnection(boolean connected, Exception e) {
        IMConnectionListener l = listener;
        if (l != null)
            l.onConnectionStateChange(connected, e);
    }

    /** Sends the own messages that were stored while offline or that failed. */
    private void resendPendingMessages() {
        XMPPTCPConnection c = connection;
        if (c == null)
            return;
        DBHelper db = DBHelper.getInstance();
        Cursor cr = db.getFailedOrPendingMessages();
        int sent = 0;
        try {
            while (cr.moveToNext() && isIMConnected()) {
                int type = cr.getInt(cr.getColumnIndex("message_type"));
                if (cr.getInt(cr.getColumnIndex("message_direction")) != MessageDirection.SENT
                        || (type != MessageType.TYPE_TEXT && type != MessageType.TYPE_STICKER))
                    continue;
                Message message = buildMessage(cr.getString(cr.getColumnIndex("user_id")),
                        cr.getString(cr.getColumnIndex("user_message")), null, true);
                String id = cr.getString(cr.getColumnIndex("message_id"));
                if (id != null && id.length() > 0)
                    message.setStanzaId(id);
                c.sendStanza(message);
                ContentValues cv = new ContentValues();
                cv.put("message_id", message.getStanzaId());
                cv.put("message_seen", MessageStatus.STATE_SENT_RECEIVED);
                db.updateInDB("chat_thread_details", cv, cr.getString(cr.getColumnIndex("_id")));
                sent++;
            }
        } catch (SmackException.NotConnectedException e) {
            Logger.x(TAG + "resend stopped: " + e);
        } finally {
            cr.close();
        }
        if (sent > 0) {
            Logger.x(TAG + "resent " + sent + " messages");
            notifyListUpdate();
        }
    }

    // ------------------------------------------------------------------ sending

    /**
     * Sends a chat message to the number. broadcastTo, when not null, marks it as part of a
     * broadcast; requestReceipt asks for a delivery receipt. The caller stores the row.
     */
    public Message sendMessage(String toNumber, String body, ArrayList<String> broadcastTo,
                               boolean requestReceipt) throws SmackException.NotConnectedException {
        XMPPTCPConnection c = connection;
        if (c == null || !c.isAuthenticated())
            throw new SmackException.NotConnectedException();
        Message message = buildMessage(toNumber, body, broadcastTo, requestReceipt);
        c.sendStanza(message);
        Logger.x(TAG + "sent " + message.getStanzaId() + " to " + message.getTo());
        return message;
    }

    private Message buildMessage(String toNumber, String body, ArrayList<String> broadcastTo,
                                 boolean requestReceipt) {
        Message message = new Message(makeFullJid(toNumber), Message.Type.chat);
        message.setBody(body);
        String thread = DBHelper.getInstance().getChatThread(toNumber).xmppThreadID;
        message.setThread(thread != null && thread.length() > 0 ? thread : UUID.randomUUID().toString());
        if (broadcastTo != null)
            message.addExtension(new BroadcastExtension());
        if (requestReceipt)
            DeliveryReceiptManager.addDeliveryReceiptRequest(message);
        return message;
    }

    /** Tells the number the given chat state, e.g. composing. False when nothing was sent. */
    public boolean sendComposingPacket(ChatState state, String toNumber) {
        if (toNumber == null || toNumber.length() == 0 || !isIMConnected())
            return false;
        Message message = new Message(makeFullJid(toNumber), Message.Type.chat);
        message.addExtension(new ChatStateExtension(state));
        return sendQuietly(message);
    }

    /**
     * Marks the received message seen at once and sends the SeenReceipt on the worker thread,
     * so it can be called from the UI thread.
     */
    public void sendSeenPacket(String messageId, final String friendNumber) {
        if (messageId == null || friendNumber == null)
            return;
        ContentValues cv = new ContentValues();
        cv.put("message_seen", MessageStatus.STATE_SEEN);
        DBHelper.getInstance().updateInDB("chat_thread_details", cv, "message_id", messageId);
        final Message message = new Message(makeFullJid(friendNumber), Message.Type.chat);
        message.addExtension(new SeenReceipt(messageId));
        worker.execute(new Runnable() {
            @Override
            public void run() {
                sendQuietly(message);
            }
        });
    }

    /** Available presence carrying the profile's last-updated time, so friends re-fetch it. */
    public void sendPresencePacket(long lastUpdatedMillis) {
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(String.valueOf(lastUpdatedMillis));
        sendQuietly(presence);
    }

    /** E.g. subscribe (friend request) or subscribed (accepting one). */
    public void sendPresencePacket(String number, Presence.Type type) {
        Presence presence = new Presence(type);
        presence.setTo(makeFullJid(number));
        sendQuietly(presence);
    }

    private boolean sendQuietly(Stanza stanza) {
        XMPPTCPConnection c = connection;
        try {
            if (c != null && c.isAuthenticated()) {
                c.sendStanza(stanza);
                return true;
            }
        } catch (SmackException.NotConnectedException e) {
            Logger.x(TAG + "not sent: " + e);
        }
        Logger.x(TAG + "not connected, dropped " + stanza.getClass().getSimpleName() + " to " + stanza.getTo());
        return false;
    }

    // ------------------------------------------------------------------ roster and presence

    /** Adds the number to the roster and asks for its presence. Blocks for the server's answer. */
    public void addInRoster(String number) {
        XMPPTCPConnection c = connection;
        if (!isIMConnected() || number == null || number.equals(getOwnNumber()))
            return;
        try {
            Roster.getInstanceFor(c).createEntry(makeFullJid(number), getName(number), null);
        } catch (Exception e) {
            Logger.x(TAG + "roster add failed for " + number + ": " + e);
        }
    }

    /** True unless the number has an available presence. */
    public boolean isOffline(String number) {
        XMPPTCPConnection c = connection;
        return !isIMConnected() || number == null
                || !Roster.getInstanceFor(c).getPresence(makeFullJid(number)).isAvailable();
    }

    private final RosterListener rosterListener = new RosterListener() {
        @Override
        public void presenceChanged(Presence presence) {
            XMPPTCPConnection c = connection;
            if (c == null)
                return;
            String from = presence.getFrom();
            String number = getNumber(from);
            boolean available = Roster.getInstanceFor(c)
                    .getPresence(XmppStringUtils.parseBareJid(from)).isAvailable();
            String resource = XmppStringUtils.parseResource(from);
            ContentValues cv = new ContentValues();
            cv.put("friend_presence", available ? 1 : 0);
            cv.put("friend_resource", resource == null || resource.length() == 0 ? RESOURCE : resource);
            DBHelper.getInstance().updateInDB("tb_contact_data", cv, "contact_e_number", number);
            Logger.x(TAG + "presence " + number + " available=" + available);
            sendLocalBroadcast(ActionUtils.ACTION_UPDATE_PRESENCE);
            String status = presence.getStatus();
            if (presence.isAvailable() && status != null && status.matches("\\d+"))
                checkUserStatusAsync(number, status);
        }

        @Override
        public void entriesAdded(Collection<String> addresses) {
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
        }
    };

    /** Friend requests (subscribe) and their acceptance (subscribed). */
    private final StanzaListener subscriptionListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza stanza) {
            Presence presence = (Presence) stanza;
            if (presence.getFrom() == null || getNumber(presence.getFrom()).equals(getOwnNumber()))
                return;
            String number = getNumber(presence.getFrom());
            if (presence.getType() == Presence.Type.subscribe) {
                int status = getFriendStatus(number);
                Logger.x(TAG + "subscribe from " + number + ", friend status " + status);
                if (status == FS_FRIEND || status == FS_SENT) {
                    // A friend, or the answer to our own request: accepted without asking.
                    sendPresencePacket(number, Presence.Type.subscribed);
                    if (status == FS_SENT) {
                        sendPresencePacket(number, Presence.Type.subscribe);
                        isNowFriendInDB(number, FS_FRIEND);
                    }
                } else {
                    addFriendRequestInDB(number, FS_RECEIVED, "");
                }
            } else if (presence.getType() == Presence.Type.subscribed) {
                Logger.x(TAG + "subscribed from " + number);
                isNowFriendInDB(number, FS_FRIEND);
            }
        }
    };

    /** A friend request: the contact (inserted if new) gets this status, plus the thread row
     * that DBHelper.getNotifications joins on. A friend stays a friend. */
    public void addFriendRequestInDB(String number, int status, String name) {
        if (getFriendStatus(number) == FS_FRIEND)
            return;
        saveFriendStatus(number, status, name);
        DBHelper db = DBHelper.getInstance();
        if (db.getChatThread(number).threadID.equals("-1")) {
            ContentValues thread = new ContentValues();
            thread.put("user_numbers", number);
            thread.put("xmpp_id", "");
            thread.put("last_message", "");
            thread.put("updated_time", System.currentTimeMillis());
            thread.put("thread_type", 0);
            thread.put("thread_seen", 0);
            db.insertInDB("chat_threads", thread);
        }
    }

    public void isNowFriendInDB(String number, int status) {
        saveFriendStatus(number, status, "");
    }

    /** Writes the user's friend_status (the other fields of StructUser are not stored here). */
    public void updateDB(StructUser user) {
        ContentValues cv = new ContentValues();
        cv.put("friend_status", user.status);
        DBHelper.getInstance().updateInDB("tb_contact_data", cv, "contact_e_number", user.usernumber);
    }

    /** Updates the contact, or inserts it as a non-phone contact (as ProfileFragment does). An
     * empty name lets the lists show the profile name. */
    private void saveFriendStatus(String number, int status, String name) {
        DBHelper db = DBHelper.getInstance();
        ContentValues cv = new ContentValues();
        cv.put("friend_status", status);
        if (db.updateInDB("tb_contact_data", cv, "contact_e_number", number) > 0)
            return;
        int id = new Random().nextInt(59000) + 40000;
        ContentValues names = new ContentValues();
        names.put("name_contact_id", id);
        names.put("name_contact_app_user", 3);
        names.put("contact_name", name);
        db.insertInDB("tb_contact_names", names);
        cv.put("data_contact_id", id);
        cv.put("data_contact_app_user", 1);
        cv.put("data_contact_data_id", 0);
        cv.put("contact_e_number", number);
        cv.put("contact_number", number);
        cv.put("friend_presence", 0);
        cv.put("friend_resource", RESOURCE);
        db.insertInDB("tb_contact_data", cv);
    }

    private int getFriendStatus(String number) {
        Cursor cr = DBHelper.getInstance().query("tb_contact_data", new String[]{"friend_status"},
                "contact_e_number=?", new String[]{number}, null);
        int status = cr.moveToFirst() ? cr.getInt(0) : -1;
        cr.close();
        return status;
    }

    /**
     * Re-fetches the number's profile from the backend when the given time (millis) is newer
     * than the stored last_update_time.
     */
    public void checkUserStatusAsync(final String number, final String lastUpdated) {
        if (parseLong(DBHelper.getInstance().getLastUpdatedTime(number)) >= parseLong(lastUpdated))
            return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtils.isNetworkConnected())
                    return;
                Bundle params = new Bundle();
                params.putString("api", "getprofile");
                params.putString("friend_username", number);
                NetworkHelper.GetProfileAPI(null, params, new ApiResultListener() {
                    @Override
                    public void onApiResult(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.optInt("success") != 1)
                                return;
                            Profile profile = Methods.ParseProfileResponse(json, number);
                            profile.setLast_updated_time(parseLong(lastUpdated));
                            DBHelper.getInstance().saveProfile(profile);
                            Logger.x(TAG + "profile refreshed for " + number);
                        } catch (Exception e) {
                            Logger.x(TAG + "profile not refreshed: " + e);
                        }
                    }

                    @Override
                    public void onTimeOut() {
                    }

                    @Override
                    public void onError(String error) {
                    }
                }, false);
            }
        });
    }

    // ------------------------------------------------------------------ last activity

    /** Whether others may see the own last activity (answered by this client). At once. */
    public void setLastActivityStatus(boolean show) {
        showLastActivity = show;
        XMPPTCPConnection c = connection;
        if (c != null)
            applyLastActivityStatus(c);
    }

    private void applyLastActivityStatus(XMPPTCPConnection c) {
        if (showLastActivity)
            LastActivityManager.getInstanceFor(c).enable();
        else
            LastActivityManager.getInstanceFor(c).disable();
    }

    /**
     * The number's "online" or "last seen ..." text, or "" when there is nothing to show (hidden
     * by the profile or by the friend's client, unknown, not connected). Blocks for the answer,
     * so call it on a worker thread.
     */
    public String getAndSetLastActivity(String number, Context context) {
        XMPPTCPConnection c = connection;
        if (!isIMConnected() || number == null
                || DBHelper.getInstance().getProfile(number).getShowLastSeen() == 0)
            return "";
        Context ctx = context != null ? context : SolvoraApplication.context;
        try {
            Presence presence = Roster.getInstanceFor(c).getPresence(makeFullJid(number));
            if (presence.isAvailable()) {
                // The friend's own client answers, unless it hides its last activity.
                LastActivityManager.getInstanceFor(c).getLastActivity(presence.getFrom());
                return ctx.getString(R.string.im_online);
            }
            // Offline: the server knows when the friend left.
            LastActivity last = LastActivityManager.getInstanceFor(c).getLastActivity(makeFullJid(number));
            if (last.getIdleTime() <= 0)
                return "";
            String ago = TimeFormatUtils.getTimeAgo(System.currentTimeMillis() - last.getIdleTime() * 1000);
            return ago == null || ago.length() == 0 ? "" : ctx.getString(R.string.im_last_seen, ago);
        } catch (Exception e) {
            Logger.x(TAG + "no last activity for " + number + ": " + e);
            return "";
        }
    }

    // ------------------------------------------------------------------ blocking

    /** Removes the block, tells the user and refreshes the blocked list. */
    public void unBlockUser(String userJid) {
        DBHelper.getInstance().deleteInDB("tb_blocklist", "user_jid=?", new String[]{userJid});
        Message message = new Message(makeFullJid(userJid), Message.Type.chat);
        message.addExtension(new BlockUserStatus("0"));
        sendQuietly(message);
        sendLocalBroadcast(ActionUtils.ACTION_BLOCKED_LIST_REFRESH);
    }

    // ------------------------------------------------------------------ receiving

    /** The stanza XML sent by push, parsed; a non-stanza text becomes the body. Never null. */
    public Message getMessagObject(String xml) {
        try {
            Stanza stanza = PacketParserUtils.parseStanza(xml);
            if (stanza instanceof Message)
                return (Message) stanza;
        } catch (Exception e) {
            Logger.x(TAG + "push message is no stanza: " + e);
        }
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setBody(xml);
        return message;
    }

    /** number@service; a JID is returned as it is. */
    public String makeFullJid(String number) {
        if (number.contains("@"))
            return number;
        return number + "@" + SolvoraApplication.context.getString(R.string.xmpp_service);
    }

    private final StanzaListener messageListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza stanza) {
            onIncomingMessage((Message) stanza, false);
        }
    };

    /**
     * An incoming message, from the connection or (fromPush) handed over from a push while
     * offline: receipts update the rows, chat states go to the listener, and a message with a
     * body is stored, offered to the listener and otherwise notified.
     */
    public void onIncomingMessage(Message message, boolean fromPush) {
        if (message.getType() == Message.Type.error || message.getFrom() == null)
            return;
        String number = getNumber(message.getFrom());
        SeenReceipt seen = SeenReceipt.getFrom(message);
        if (seen != null) {
            updateSeenState(seen.getId(), MessageStatus.STATE_SEEN, 3);
            return;
        }
        if (BlockUserStatus.getFrom(message) != null) {
            Logger.x(TAG + number + " sent block status " + BlockUserStatus.getFrom(message).getId());
            return;
        }
        ChatStateExtension chatState = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
        IMConnectionListener l = listener;
        if (chatState != null && l != null)
            l.onChatStateChanged(number, chatState.getChatState());
        String body = message.getBody();
        if (body == null || body.length() == 0)
            return;
        if (DBHelper.getInstance().isUserBlocked(number)) {
            Logger.x(TAG + "dropped message from blocked " + number);
            return;
        }
        String lastMessage = storeIncoming(message, number, body);
        if (lastMessage == null)
            return;
        Logger.x(TAG + "stored message " + message.getStanzaId() + " from " + number + (fromPush ? " (push)" : ""));
        l = listener;
        if (l == null || !l.consumeMessage(message))
            showChatNotification(number, lastMessage);
        sendLocalBroadcast(ActionUtils.ACTION_UPDATE_CHAT_THREADS);
    }

    /**
     * Stores the message (unread) in its thread; returns the thread's new last_message, or null
     * when the message was stored before (same id, e.g. first by push).
     */
    private synchronized String storeIncoming(Message message, String number, String body) {
        DBHelper db = DBHelper.getInstance();
        String messageId = message.getStanzaId();
        if (messageId == null || messageId.length() == 0)
            messageId = UUID.randomUUID().toString();
        Cursor existing = db.query("chat_thread_details", new String[]{"_id"}, "message_id=?",
                new String[]{messageId}, null);
        boolean known = existing.getCount() > 0;
        existing.close();
        if (known)
            return null;

        Context ctx = SolvoraApplication.context;
        ContentValues details = new ContentValues();
        int type = MessageType.TYPE_TEXT;
        String lastMessage = body.startsWith(PREFIX_SUBSCRIPTION) ? body.substring(PREFIX_SUBSCRIPTION.length()) : body;
        String userMessage = body;
        if (body.startsWith(MessagePrefixes.PREFIX_FILE)) {
            // FILE|url|type|size|name|base64 thumbnail (images and videos)
            String[] parts = body.split("\\|");
            int fileType = parts.length > 2 ? (int) parseLong(parts[2]) : 0;
            type = fileType >= MessageType.TYPE_IMAGE && fileType <= MessageType.TYPE_AUDIO ? fileType : MessageType.TYPE_FILE;
            lastMessage = userMessage = ctx.getString(type == MessageType.TYPE_IMAGE ? R.string.lbl_file_type_image
                    : type == MessageType.TYPE_VIDEO ? R.string.lbl_file_type_video
                    : type == MessageType.TYPE_AUDIO ? R.string.lbl_file_type_audio : R.string.lbl_file_type);
            details.put("file_remote_url", parts.length > 1 ? parts[1] : "");
            details.put("file_size", parts.length > 3 ? parts[3] : "0");
            details.put("msg_file_name", parts.length > 4 ? parts[4] : "");
            details.put("file_thumb", parts.length > 5 ? saveThumbnail(parts[5], messageId) : "");
            details.put("message_status", FileDeliveryStatus.PENDING);
        } else if (body.startsWith(MessagePrefixes.PREFIX_STICKER)) {
            type = MessageType.TYPE_STICKER;
            lastMessage = ctx.getString(R.string.im_sticker);
        }
        boolean broadcast = message.getExtension(BroadcastExtension.ELEMENT, BroadcastExtension.NAMESPACE) != null;
        long now = System.currentTimeMillis();

        ContentValues thread = new ContentValues();
        thread.put("last_message", lastMessage);
        thread.put("updated_time", now);
        thread.put("thread_seen", 0);
        thread.put("thread_type", 0);
        MessageHistoryInfo info = db.getChatThread(number);
        if (info.threadID.equals("-1")) {
            thread.put("user_numbers", number);
            thread.put("xmpp_id", message.getThread());
            info.threadID = String.valueOf(db.insertInDB("chat_threads", thread));
        } else {
            db.updateInDB("chat_threads", thread, info.threadID);
        }

        details.put("thread_id", info.threadID);
        details.put("xmpp_id", message.getThread());
        details.put("user_id", number);
        details.put("user_message", userMessage);
        details.put("message_id", messageId);
        details.put("message_time", now);
        details.put("message_direction", MessageDirection.RECEIVED);
        details.put("message_type", type);
        details.put("im_type", (broadcast ? IMType.TYPE_BROADCAST : IMType.TYPE_P2P).ordinal());
        details.put("message_seen", MessageStatus.STATE_SENT_RECEIVED);
        return db.insertInDB("chat_thread_details", details) == -1 ? null : lastMessage;
    }

    /** Writes the base64 thumbnail to the app's files; returns its path ("" when there is none). */
    private String saveThumbnail(String base64, String messageId) {
        if (base64.equals("noimage"))
            return "";
        try {
            byte[] bytes = ImageUtils.decodeFromBase64(base64);
            if (bytes.length == 0)
                return "";
            File dir = new File(SolvoraApplication.context.getFilesDir(), "chat_media");
            dir.mkdirs();
            File file = new File(dir, messageId.replaceAll("[^A-Za-z0-9_-]", "_") + "_thumb.jpg");
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger.x(TAG + "thumbnail not saved: " + e);
            return "";
        }
    }

    /**
     * message_seen only moves forward (a late delivery receipt does not undo "seen"). A receipt
     * can come before the sender stored its row (sendMessage's caller stores it afterwards), so a
     * missing row is tried again a little later.
     */
    private void updateSeenState(final String messageId, final int state, final int tries) {
        DBHelper db = DBHelper.getInstance();
        if (messageId == null || db.getSeenStatus(messageId) >= state)
            return;
        ContentValues cv = new ContentValues();
        cv.put("message_seen", state);
        if (db.updateInDB("chat_thread_details", cv, "message_id", messageId) == 0) {
            if (tries > 0)
                worker.schedule(new Runnable() {
                    @Override
                    public void run() {
                        updateSeenState(messageId, state, tries - 1);
                    }
                }, 1, TimeUnit.SECONDS);
            return;
        }
        Logger.x(TAG + "message " + messageId + " now " + state);
        notifyListUpdate();
    }

    private void notifyListUpdate() {
        IMConnectionListener l = listener;
        if (l != null)
            l.updateList();
        sendLocalBroadcast(ActionUtils.ACTION_UPDATE_CHAT_THREADS);
    }

    /**
     * The chat notification as GcmMessageListenerService posts it (same id, icon, sound and
     * target): tapping it opens the sender's ChatScreen.
     */
    private void showChatNotification(String number, String text) {
        Context ctx = SolvoraApplication.context;
        MessageHistoryInfo thread = DBHelper.getInstance().getChatThread(number);
        Bundle extras = new Bundle();
        extras.putSerializable(ChatScreen.KEY_THREAD, thread);
        Intent intent = new Intent(ctx, ChatScreen.class).putExtras(extras)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(Methods.getApplicationIcon())
                .setContentTitle(thread.recNames)
                .setContentText(text)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (PreferenceUtils.getBooleanFromPrefs("notify_alerts", true)) {
            builder.setDefaults(Notification.DEFAULT_LIGHTS).setSound(Uri.parse("android.resource://"
                    + ctx.getPackageName() + "/" + R.raw.notification_outgoing_chat));
        } else {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        }
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(GcmMessageListenerService.NOTIFICATION_CHAT, builder.build());
    }

    // ------------------------------------------------------------------ helpers

    private void sendLocalBroadcast(String action) {
        LocalBroadcastManager.getInstance(SolvoraApplication.context).sendBroadcast(new Intent(action));
    }

    /** The own number with '+', the JID localpart. */
    private String getOwnNumber() {
        String user = PreferenceUtils.getFromPrefs("user-name", "");
        return user.length() == 0 || user.startsWith("+") ? user : "+" + user;
    }

    private static String getNumber(String jid) {
        String localpart = XmppStringUtils.parseLocalpart(jid);
        return localpart == null || localpart.length() == 0 ? jid : localpart;
    }

    private static String getName(String number) {
        String name = DBHelper.getInstance().getProfile(number).getName();
        return name == null || name.length() == 0 ? number : name;
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return -1;
        }
    }
}
