/*
 * Shows the user's chat threads from the local database as a list, newest first, with each row
 * joined to contact, profile and last-message data. It runs in two modes. In normal mode it is
 * hosted by HomeScreen and offers a context menu (view profile, email transcript, delete thread),
 * and tapping a row opens ChatScreen. In selection mode, set through the fragment arguments,
 * tapping a row returns the thread id and name as the activity result and closes the host. Resume,
 * broadcasts, deletion, HomeScreen callbacks and profile API results all refresh the list through
 * populateChatViews.
 */
package com.solvora.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvora.R;
import com.solvora.SolvoraApplication;
import com.solvora.adapters.ChatHistoryAdapter;
import com.solvora.db.DBHelper;
import com.solvora.listners.ApiResultListener;
import com.solvora.listners.IMessageListener;
import com.solvora.model.MessageHistoryInfo;
import com.solvora.network.NetworkHelper;
import com.solvora.ui.ChatScreen;
import com.solvora.ui.ContactsScreen;
import com.solvora.ui.HomeScreen;
import com.solvora.ui.InviteScreen;
import com.solvora.ui.ProfileScreen;
import com.solvora.ui.SelectContact;
import com.solvora.util.ActionUtils;
import com.solvora.util.LeshyParser;
import com.solvora.util.Logger;
import com.solvora.util.Methods;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class ChatHistory extends Fragment implements AdapterView.OnItemClickListener,
        ApiResultListener, IMessageListener {

    /**
     * Argument key for selection mode
     */
    public final static String IS_SELECTION_MODE = "is_selection_mode";
    /**
     * Every context menu item gets this group id, and onContextItemSelected checks it, so
     * selections from other menus fall through and return false.
     */
    public int UNIQUE_MENU_GROUP_ID = 3010;
    ListView historyListView = null;
    ChatHistoryAdapter chatHistoryAdapter = null;
    TextView startChatButton;
    TextView inviteContactButton;

    /**
     * Preference file and key for the launcher badge counter; onCreate writes zero under this key
     * when the fragment is created.
     */
    final String badgerPrefsName = "MyBadgerCounter";
    final String badgerCounterKey = "CounterKey";
    private AlertDialog dialog;

    SharedPreferences badgerPreferences;


    /**
     * Arguments are attached only when selection mode is true; otherwise the fragment has no
     * arguments and onAttach keeps the default false.
     */
    public static ChatHistory getInstance(boolean isSelectionMode) {
        ChatHistory chatHistory = new ChatHistory();
        if (isSelectionMode) {
            Bundle args = new Bundle();
            args.putBoolean(IS_SELECTION_MODE, isSelectionMode);
            chatHistory.setArguments(args);
        }
        return chatHistory;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening the chat list clears the launcher badge and resets the stored count to zero;
        // commit writes synchronously before onCreate returns.
        ShortcutBadger.removeCount(SolvoraApplication.context);
        badgerPreferences = SolvoraApplication.context.getSharedPreferences(badgerPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = badgerPreferences.edit();
        editor.putInt(badgerCounterKey, 0);
        editor.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.frag_chathistory, null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.txtNoActiveChat)).setText(Html
                .fromHtml(getString(R.string.lbl_no_active_chat)));
        ((TextView) view.findViewById(R.id.txtInviteFriends)).setText(Html
                .fromHtml(getString(R.string.lbl_invite_friend)));
        ((TextView) view.findViewById(R.id.txtNoActiveChat)).setText(Html
                .fromHtml(getString(R.string.lbl_no_active_chat)));


        historyListView = (ListView) view.findViewById(R.id.id_ch_lv_History);
        // The empty view, which holds the start-chat and invite buttons below, is shown instead of
        // the list while the adapter has zero rows.
        historyListView.setEmptyView(view.findViewById(R.id.empty));
        // A long press on a row now calls onCreateContextMenu with the ListView as v, which the id
        // check there relies on.
        registerForContextMenu(historyListView);

        startChatButton = (TextView) view.findViewById(R.id.start_chat_button);
        inviteContactButton = (TextView) view.findViewById(R.id.invite_contact_button);

        startChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ContactsScreen.class));
            }
        });

        inviteContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), InviteScreen.class));
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // In selection mode no items are added, so long-pressing a row offers no actions.
        if (isSelectionMode)
            return;
        // context menu for the chat history list
        if (v.getId() == R.id.id_ch_lv_History) {
            // Item ids 0, 1 and 2 are the cases handled in onContextItemSelected.
            menu.add(UNIQUE_MENU_GROUP_ID, 0, 0, getString(R.string.lbl_view_profile));
            menu.add(UNIQUE_MENU_GROUP_ID, 1, 1, getString(R.string.lbl_email_chat));
            menu.add(UNIQUE_MENU_GROUP_ID, 2, 2, getString(R.string.lbl_delete_chat));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == UNIQUE_MENU_GROUP_ID) {
            switch (item.getItemId()) {
                case 0:
                    Logger.i("View Contact Card");
                    // Because the menu was registered on a ListView, getMenuInfo is an
                    // AdapterContextMenuInfo, and its position indexes the adapter's current
                    // cursor.
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                            .getMenuInfo();

                    Cursor _profileCursor = (Cursor) chatHistoryAdapter
                            .getItem(info.position);
                    String userPhone = _profileCursor.getString(_profileCursor
                            .getColumnIndex("user_numbers"));
                    Bundle args = new Bundle();
                    args.putString("user-number", userPhone);
                    startActivity(new Intent(getActivity(), ProfileScreen.class)
                            .putExtras(args));
                    break;

                case 1:
                    Logger.i("Email Chat");
                    // Email Chat History aka Email Transcript
                    AdapterView.AdapterContextMenuInfo emailInfo = (AdapterView.AdapterContextMenuInfo) item
                            .getMenuInfo();
                    // The row's _id is the chat thread id; its messages are loaded with
                    // getChatDetails and handed to sendChatViaEmail along with the display name.
                    Cursor emailCursor = (Cursor) chatHistoryAdapter.getItem(emailInfo.position);
                    String emailChatId = emailCursor.getString(emailCursor.getColumnIndex("_id"));
                    String emailParticipantName = ChatHistoryAdapter.getThreadName(emailCursor);
                    Logger.i("Item Id " + emailChatId);
                    DBHelper dbHelper = DBHelper.getInstance();
                    Cursor chatDetails = dbHelper.getChatDetails(emailChatId, 0, true);
                    Methods.sendChatViaEmail(getActivity(), emailParticipantName, chatDetails);
                    break;

                case 2:
                    Logger.i("Delete Chat");
                    // Delete Chat Thread
                    AdapterView.AdapterContextMenuInfo deleteInfo = (AdapterView.AdapterContextMenuInfo) item
                            .getMenuInfo();
                    // Deletion is not immediate; the thread id is passed to a confirmation dialog.
                    Cursor deleteCursor = (Cursor) chatHistoryAdapter
                            .getItem(deleteInfo.position);
                    String deleteThreadId = deleteCursor.getString(deleteCursor
                            .getColumnIndex("_id"));
                    Logger.i("Item Id " + deleteThreadId);
                    createDeleteThreadDialog(deleteThreadId);
                    break;
            }
            // Any item in this group is reported as handled, even an id outside 0 to 2.
            return true;
        }
        return false;
    }

    /**
     * The dialog is kept in a field so both buttons dismiss it through ChatHistory.this.dialog.
     * The list is rebuilt only when deleteChatThread reports success, so a failed delete leaves
     * the rows unchanged.
     */
    public void createDeleteThreadDialog(final String threadId) {
        dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.hf_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DBHelper dbHelper = DBHelper.getInstance();
                        boolean success = dbHelper.deleteChatThread(threadId);
                        ChatHistory.this.dialog.dismiss();
                        if (success)
                            populateChatViews(true);
                    }
                }).setNegativeButton(getString(R.string.hf_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChatHistory.this.dialog.dismiss();
                    }
                }).setTitle(getString(R.string.clear_message_history_title))
                .setMessage(getString(R.string.clear_message_history_prompt)).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items added by the host or earlier fragments are removed first. In selection mode the
        // menu is left empty.
        menu.clear();
        if (!isSelectionMode)
            inflater.inflate(R.menu.chat_history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {

            // Compose opens contact selection; the switch then falls through to the superclass
            // result for every item.
            case R.id.id_ab_compose:
                intent = new Intent(getActivity(), SelectContact.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A full rebuild on every resume picks up changes made while the fragment was hidden, such
        // as messages sent from ChatScreen.
        populateChatViews(true);
        // In normal mode HomeScreen refreshes the list through onUpdateMessageHistory.
        if (isSelectionMode)
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateChatThreads,
                    new IntentFilter(ActionUtils.ACTION_UPDATE_CHAT_THREADS));
        // Presence updates are received in both modes, and each one triggers a full list rebuild.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updatePresenceStatus,
                new IntentFilter(ActionUtils.ACTION_UPDATE_PRESENCE));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both receivers are unregistered in either mode. In normal mode updateChatThreads was
        // never registered, and LocalBroadcastManager ignores a receiver it does not hold.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateChatThreads);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updatePresenceStatus);
    }

    /**
     * Attach callback listeners
     */
    @Override
    public void onAttach(Activity activity) {
        // onAttach runs before onCreate and onCreateView, so the mode is settled before any menu
        // or click handler reads it. In normal mode the host must be a HomeScreen, or the cast
        // throws.
        super.onAttach(activity);
        if (getArguments() != null && getArguments().containsKey(IS_SELECTION_MODE))
            isSelectionMode = getArguments().getBoolean(IS_SELECTION_MODE);
        if (!isSelectionMode)
            ((HomeScreen) activity).setMessageUpdateListener(this);
    }

    /**
     * Fires only in selection mode, because onResume registers it only then.
     */
    private BroadcastReceiver updateChatThreads = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i("broadcast received::updateChatThreads");
            populateChatViews(true);
        }
    };

    private BroadcastReceiver updatePresenceStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i("broadcast received::updatePresenceStatus");
            populateChatViews(true);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Set only in onAttach from the arguments. It stays false when the fragment was created with
     * selection mode off.
     */
    private boolean isSelectionMode = false;

    @SuppressWarnings("deprecation")
    public void populateChatViews(boolean rebuildAdapter) {
        DBHelper dbHelper = DBHelper.getInstance();
        // The query returns one row per thread. The left joins keep threads that have no contact,
        // profile or detail match, and those columns are then null. The detail join matches the
        // message whose time equals the thread's updated_time, which supplies message_seen and
        // message_direction for the latest message. GROUP BY collapses the extra rows when, for
        // example, two contact records share the same number.
        String query = "select chat_threads.*,message_seen,data_contact_id,user_image,show_profile_pic,show_my_number,tb_friend_profiles.user_name as profile_user_name,contact_name,data_contact_data_id,contact_number,contact_e_number,data_contact_app_user,friend_status,friend_resource,message_direction,friend_presence  from chat_threads left join tb_contact_data on contact_e_number=user_numbers left join tb_friend_profiles on user_profile_number=user_numbers left join tb_contact_names on name_contact_id=data_contact_id left join chat_thread_details on chat_threads._id=thread_id AND updated_time=message_time GROUP BY chat_threads._id ORDER BY updated_time DESC";
        Logger.i("ChatHistory:: Query=" + query);
        Cursor cursor = dbHelper.getCursorForQuery(query);

        // With rebuildAdapter true, a new adapter over the fresh cursor replaces the old one, the
        // click listener is reattached, and a profile request for unsynced numbers may be sent.
        if (rebuildAdapter) {
            // The adapter being replaced closes its cursor.
            if (chatHistoryAdapter != null)
                chatHistoryAdapter.changeCursor(null);
            chatHistoryAdapter = new ChatHistoryAdapter(getActivity(), R.layout.row_chat_thread, cursor);
            historyListView.setAdapter(chatHistoryAdapter);
            historyListView.setOnItemClickListener(this);
            String phonenumbers = dbHelper.getNonSyncedNumbers();
            // Only strings longer than two characters trigger the request, so an empty result
            // makes no network call.
            if (phonenumbers.length() > 2)
                callGetProfilesAPI(phonenumbers);
        } else {
            // Swapping the cursor on the existing adapter refreshes the rows without sending
            // another profile request. This path needs chatHistoryAdapter to be non-null, which
            // onApiResult checks.
            chatHistoryAdapter.changeCursor(cursor);
        }

    }

    /**
     * The request is sent with this fragment as the listener, so its response comes back through
     * onApiResult, onTimeOut or onError.
     */
    private void callGetProfilesAPI(String phonenumbers) {

        Bundle b = new Bundle();
        b.putString("api", "userinfo");
        b.putString("phonenumbers", phonenumbers);
        NetworkHelper.GetUserProfilesAPI(getActivity(), b, this, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the adapter's cursor already moved to the tapped row, or null,
        // in which case the tap is ignored.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        if (cursor == null)
            return;
        // The selected thread's id and display name go back to the caller under the
        // key_email_chat_id and key_email_chat_name extras, and the host activity finishes.
        if (isSelectionMode) {
            String chatId = cursor.getString(cursor.getColumnIndex("_id"));
            String emailer = ChatHistoryAdapter.getThreadName(cursor);
            Intent data = new Intent();
            data.putExtra("key_email_chat_id", chatId);
            data.putExtra("key_email_chat_name", emailer);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        } else {
            // The tapped row is copied into a serializable MessageHistoryInfo, so ChatScreen gets
            // the thread without needing this cursor, which may be closed by a later rebuild.
            MessageHistoryInfo thread = new MessageHistoryInfo();
            thread.threadID = cursor.getString(cursor.getColumnIndex("_id"));
            thread.lastMessage = cursor.getString(cursor.getColumnIndex("last_message"));
            thread.lastMessageTime = cursor.getLong(cursor.getColumnIndex("updated_time"));
            thread.recNumbers = cursor.getString(cursor.getColumnIndex("user_numbers"));
            thread.recNames = cursor.getString(cursor.getColumnIndex("contact_name"));
            thread.recPics = cursor.getString(cursor.getColumnIndex("user_image"));
            thread.xmppThreadID = cursor.getString(cursor.getColumnIndex("xmpp_id"));
            if (thread.recPics == null || thread.recPics.length() <= 0)
                thread.recPics = cursor.getString(cursor.getColumnIndex("user_image"));
            // contact_name is null when the left join found no local contact; the name from the
            // friend profile is used instead.
            if (thread.recNames == null || thread.recNames.length() <= 0)
                thread.recNames = cursor.getString(cursor.getColumnIndex("profile_user_name"));

            Bundle args = new Bundle();
            args.putSerializable(ChatScreen.KEY_THREAD, thread);
            startActivity(new Intent(getActivity().getApplicationContext(),
                    ChatScreen.class).putExtras(args));
        }
    }

    @Override
    public void onApiResult(String result) {
        // Results that arrive after the fragment is detached or being removed are dropped, because
        // the views and the activity used for the Toast may be gone.
        if (isDetached() || isRemoving())
            return;

        try {
            JSONObject json = new JSONObject(result);
            // optInt gives 0 when errorCode is absent, so a response without that key is treated
            // as success.
            int errorCode = json.optInt("errorCode");
            if (errorCode == 0) {

                // After the parsed profiles are stored, the list is refreshed with false. A
                // rebuild would send the unsynced-number request again.
                LeshyParser.parseUserInfoResult(result);
                if (chatHistoryAdapter != null)
                    populateChatViews(false);
            } else {
                // optString gives an empty string when errorDescription is absent, so the Toast
                // then shows no text.
                String errorDescription = json.optString("errorDescription");
                Toast.makeText(getActivity(), errorDescription, Toast.LENGTH_LONG)
                        .show();
            }
        } catch (Exception e) {
            // A malformed JSON body, or any other exception during parsing or refresh, is only
            // printed, and the list keeps its current rows.
            e.printStackTrace();
        }

    }

    @Override
    public void onTimeOut() {

    }

    @Override
    public void onError(String errorMessage) {
    }

    @Override
    public void onUpdateMessageHistory() {
        populateChatViews(true);
    }

}
