/*
 * An activity that sends one typed text to several recipients over XMPP and records each send in
 * the local chat database. onCreate reads a comma-separated recipient list from the "user-number"
 * extra and binds the list of sent texts to the adapter. It also wires the text field, optional
 * enter-to-send and an emoji popup. onClickSendChat splits the list and calls sendImMessage once
 * per recipient; that method sends through the shared IMHandler when connected, calls the push API
 * for recipients IMHandler reports offline, and writes thread rows through insertChat. The screen
 * then appends the text once to its in-memory list.
 */
package com.solvora.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvora.R;
import com.solvora.SolvoraApplication;
import com.solvora.adapters.BroadcastAdapter;
import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.listners.IMConnectionListener;
import com.solvora.model.IMType;
import com.solvora.model.MessageDirection;
import com.solvora.model.MessageHistoryInfo;
import com.solvora.model.MessageStatus;
import com.solvora.model.MessageType;
import com.solvora.model.StructUser;
import com.solvora.network.NetworkHelper;
import com.solvora.util.Logger;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;

public class BroadcastScreen extends AppCompatActivity implements
		IMConnectionListener {

	private static final String TAG = "BroadcastScreen::";

	private ListView mChatList;
	private EmojiconEditText etMessage;
	TextView sendChatView;
	private Cursor cursor;

	IMHandler imHandler;
	/**
	 * Set from the result of sendComposingPacket so that later keystrokes do not send the
	 * composing state again; cleared when the field becomes empty and after each sendImMessage.
	 */
	private boolean isComposingSent;
	BroadcastAdapter broadcastAdapter = null;
	/**
	 * Texts sent from this screen, in order; each broadcast adds one entry however many recipients
	 * it went to.
	 */
	ArrayList<String> messages = new ArrayList<>();
	/**
	 * Holds the recipient list from the intent; recNumbers is split on commas each time a message
	 * is sent.
	 */
	private MessageHistoryInfo structMessageHistory = null;
	/**
	 * Read only by the getUser lookup in insertChat; parameters and loop variables named recNumber
	 * shadow it everywhere else.
	 */
	private String recNumber = "";

	EmojiconsPopup emojiconsPopup;

	ImageView showSmileyButton;

	private StructUser recipientUser = new StructUser();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_window);

		Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.nav_logo);
		getSupportActionBar().setTitle(
				getString(R.string.app_name));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("New Broadcast");

		// The singleton's listener is replaced by this activity, so connection callbacks arrive
		// here; login starts only when IMHandler reports no connection.
		imHandler = IMHandler.getInstance();
		imHandler.setListener(this);
		if (!imHandler.isIMConnected())
			imHandler.startXmppLogin(true, false);

		mChatList = (ListView) findViewById(R.id.id_chat_lv_ChatContainer);
		// Hides the divider, file and audio send controls, leaving text as the only input; the
		// send path always passes TYPE_TEXT.
		findViewById(R.id.id_iv_Divider).setVisibility(View.GONE);
		findViewById(R.id.id_iv_SendFile).setVisibility(View.GONE);
		findViewById(R.id.chat_audio_send_button).setVisibility(View.GONE);

		structMessageHistory = new MessageHistoryInfo();
		final Bundle extras = getIntent().getExtras();
		// Without extras the activity throws; with them, both numbers and names take the same
		// "user-number" string, for example "a,b".
		if (extras == null) {
			throw new RuntimeException("Number required for chatting");
		} else {
			structMessageHistory.recNumbers = extras.getString("user-number");
			structMessageHistory.recNames = extras.getString("user-number");
		}
		
		broadcastAdapter = new BroadcastAdapter(this,messages);
		mChatList.setAdapter(broadcastAdapter);
		// Always-scroll transcript mode together with stacking from the bottom keeps the newest
		// sent text in view when a row is added.
		mChatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mChatList.setStackFromBottom(true);

		etMessage = (EmojiconEditText) findViewById(R.id.id_et_ChatText);
		// Enter-as-send is set up only when the "chat_enter_send" preference, written by
		// ChatSettings, is true; it defaults to false.
		if (PreferenceUtils.getBooleanFromPrefs(this,
				"chat_enter_send", false)) {
			etMessage.setImeOptions(EditorInfo.IME_ACTION_SEND);
			etMessage.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etMessage.setImeActionLabel(getString(R.string.chat_lbl_send),
					EditorInfo.IME_ACTION_SEND);
			Logger.i("Enter as Send");
			etMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					Logger.i("onEditorAction");
					// A null event returns false so the default editor handling runs. Because &&
					// binds tighter than ||, IME_ACTION_SEND alone sends, while Enter sends only
					// on ACTION_DOWN. An empty field is not sent but the event is still consumed.
					if (event != null) {
						if (event.isShiftPressed()) {
							Logger.i("Send Shift Key is Pressed");
						}
						if (actionId == EditorInfo.IME_ACTION_SEND
								|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_DOWN) {
							Logger.i("Send Message");
							String messageText = v.getText()
									.toString();
							if (messageText.length() > 0)
								onClickSendChat(null);
						}
					} else {
						Logger.i("ActionID:: " + actionId);
						return false;
					}
					return true;
				}
			});
		}
		sendChatView = (TextView) findViewById(R.id.id_tv_SendChat);
		sendChatView.setVisibility(View.VISIBLE);
		etMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, so whitespace-only text counts as empty and re-arms the composing
				// notification.
				String message = s.toString().trim();
				if (message.length() > 0) {
					if (!isComposingSent)
						isComposingSent = IMHandler.getInstance()
								.sendComposingPacket(ChatState.composing, null);
				} else if (message.length() == 0)
					isComposingSent = false;
			}
		});

		InitEmojis();
	}
	/**
	 * Builds the emoji popup over the root layout, sized to the soft keyboard, and connects it to
	 * the text field and the smiley toggle button.
	 */
	private void InitEmojis()
    {
        final View rootView = findViewById(R.id.ll_parent_chat_window);
        showSmileyButton = (ImageView) findViewById(R.id.id_iv_ShowSmiley);
		emojiconsPopup = new EmojiconsPopup(rootView, this);
		//Will automatically set size according to the soft keyboard size
		emojiconsPopup.setSizeForSoftKeyboard();

//Set on emoji click listener
		emojiconsPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				etMessage.append(emojicon.getEmoji());
			}
		});

//Set on backspace click listener
		emojiconsPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// Backspace in the popup is emulated by dispatching a KEYCODE_DEL key-down event
				// (action 0) to the text field, so it deletes like a hardware key.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				etMessage.dispatchKeyEvent(event);
			}
		});

//Set on emoji popup dismiss listener
		emojiconsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

				// Every way of closing the popup restores the smiley icon, so the toggle's dismiss
				// branch does not reset the icon itself.
				changeEmojiKeyboardIcon(showSmileyButton, R.drawable.smiley);
			}
		});

//Set on emoji popup soft keyboard open close listener
		emojiconsPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
				Logger.i("ChatScreen:: Keyboard is Opened");
			}

			@Override
			public void onKeyboardClose() {
				// The popup is sized to the keyboard, so closing the keyboard also closes the
				// popup.
				if (emojiconsPopup.isShowing())
					emojiconsPopup.dismiss();
			}
		});

//On emoji clicked, add it to edittext
		emojiconsPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				etMessage.append(emojicon.getEmoji());
			}
		});
//On backspace clicked, emulate the KEYCODE_DEL key event
		emojiconsPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				etMessage.dispatchKeyEvent(event);
			}
		});

//To toggle between text keyboard and emoji keyboard keyboard(Popup)
		showSmileyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//If popup is not showing => emoji keyboard is not visible, we need to show it
				if(!emojiconsPopup.isShowing()){
					//If keyboard is visible, simply show the emoji popup
					if(emojiconsPopup.isKeyBoardOpen()){
						emojiconsPopup.showAtBottom();
						changeEmojiKeyboardIcon(showSmileyButton, R.drawable.ic_action_keyboard);
					}
					//else, open the text keyboard first and immediately after that show the emoji popup
					else{
						etMessage.setFocusableInTouchMode(true);
						etMessage.requestFocus();
						// The popup is queued to appear once the keyboard opens, which is why
						// focus is requested and the soft input shown right after.
						emojiconsPopup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager)
								BroadcastScreen.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
						changeEmojiKeyboardIcon(showSmileyButton, R.drawable.ic_action_keyboard);
					}
				}
				//If popup is showing, simply dismiss it to show the undelying text keyboard
				else{
					emojiconsPopup.dismiss();
				}
			}
		});
    }
	private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId){
		iconToBeChanged.setImageResource(drawableResourceId);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Also called with a null view from the enter-to-send handler. The connection state is read
	 * before login is attempted, so a send made while offline skips the network for every
	 * recipient but still stores a row each. For "a,b" this makes two sendImMessage calls and two
	 * detail rows, but only one list entry.
	 */
	public void onClickSendChat(View view) {
		Boolean connected = imHandler.isIMConnected();
		if (!connected) {
			Logger.i("IM is Offline and Sending");
			imHandler.startXmppLogin(true, false);
		}
		
		final String chatMessage = etMessage.getText().toString().trim();
		if (chatMessage.length() > 0) {
			final String[] recNumbers = structMessageHistory.recNumbers
					.split(",");
			for (String recNumber : recNumbers) {
				sendImMessage(recNumber, chatMessage, true, connected);
			}
			// The position argument is not used by updateCursor; only the text is appended.
			updateCursor(0, chatMessage);
			etMessage.setText("");
		} else {
			ToastNotifUtils.showToastMessage(this,
					getString(R.string.toast_can_not_send_empty_message));

		}
	}

	/**
	 * Sends the message over XMPP when connected and, if insert is set,
	 * stores it in the local database.
	 */
	private Message sendImMessage(String recNumber, String chatMessage,
			boolean insert, boolean connected) {
		Message message = null;
		try {
			String messageID = "", xmppID = "";
			if (connected) {
				message = imHandler
						.sendMessage(recNumber, chatMessage, null, true);
				// Offline recipients also get a push call, which is passed the Message object's
				// string form rather than chatMessage.
				if (imHandler.isOffline(recNumber)) {
					callPushApi(recNumber,
							message.toString());
				}
			}
			if (insert) {
				if (message != null) {
					messageID = message.getStanzaId();
					xmppID = message.getThread();
				}
				// The status depends on whether a stanza id exists: an empty id (nothing sent, for
				// example while disconnected) gives STATE_DEFAULT, and otherwise
				// STATE_SENT_RECEIVED.
				long rowID = insertChat(recNumber, chatMessage, messageID,
						xmppID, messageID.length() == 0 ?
								MessageStatus.STATE_DEFAULT
								: MessageStatus.STATE_SENT_RECEIVED,
						MessageDirection.SENT, MessageType.TYPE_TEXT);
				Logger.i("Insert ID = "+rowID);
			}
			isComposingSent = false;
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
			message = null;
		}
		return message;
	}

	private void callPushApi(String recNumber, String message) {
		NetworkHelper networkHelper = new NetworkHelper();
		networkHelper.callPushMessageAPI(this, recNumber, message, this);
	}
	
	/**
	 * Posts the list change to the UI thread and does nothing once the activity is finishing; the
	 * adapter is handed the same list instance each time.
	 */
	private void updateCursor(int newCurosPosition, final String chatMessage) {
			if (!isFinishing()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
							messages.add(chatMessage);
							broadcastAdapter.updateDataModel(messages);
							broadcastAdapter.notifyDataSetChanged();
					}
				});
			}
	}

	/**
	 * Updates or creates the chat_threads row for the recipient, then inserts one
	 * chat_thread_details row; it returns the id that insertInDB gives for that detail row.
	 */
	private long insertChat(String recNumber, String chatMessage,
			String messageID, String xmppID, int seenInfo, int direction,
			int fileType) {

		Logger.i("BroadcastScreen::insertChat");
		long currentTime = System
				.currentTimeMillis();
		final ContentValues threadContent = new ContentValues();
		ContentValues threadDetailContent = new ContentValues();
		final DBHelper dbHandler = DBHelper.getInstance();
		String message = null;
		// A text (0) keeps its text; 1, 2 and 3 choose the image, video and audio labels, and any
		// other value the generic file label. Calls from this screen pass 0.
		switch (fileType) {
		case MessageType.TYPE_TEXT:
			message = chatMessage;
			break;
		case MessageType.TYPE_IMAGE:
			message = SolvoraApplication.context
					.getString(R.string.lbl_file_type_image);
			break;
		case MessageType.TYPE_VIDEO:
			message = SolvoraApplication.context
					.getString(R.string.lbl_file_type_video);
			break;
		case MessageType.TYPE_AUDIO:
			message = SolvoraApplication.context
					.getString(R.string.lbl_file_type_audio);
			break;
		default:
			message = SolvoraApplication.context
					.getString(R.string.lbl_file_type);
			break;
		}
		// Handle data for the master Table:
		threadContent.put("last_message", message);
		threadContent.put("updated_time",
				currentTime);
		threadContent.put("thread_seen",
				"1");
		threadContent.put("thread_type",
				"0");

		Logger.i("ChatScreen:: thread: "+structMessageHistory.toString());

		// A threadID of "-1" is treated as no existing thread: a new chat_threads row is inserted
		// and its id is stored in thread.threadID for the detail row. Otherwise the existing row
		// gets the new last message and time.
		MessageHistoryInfo thread = dbHandler
				.getChatThread(recNumber);
		if (thread.threadID.equals("-1")) {
			if (!dbHandler.getUser(this.recNumber).row_id.equalsIgnoreCase("-1")) {
			}

			// The user numbers come from the thread returned by getChatThread, not from the
			// recNumber argument; user_id below works the same way.
			threadContent.put("user_numbers",
					thread.recNumbers);
			threadContent.put("xmpp_id", xmppID);

			Logger.i("Inserting Chat Master:: "+threadContent.toString());
			thread.threadID = "" + dbHandler.insertInDB(
					"chat_threads", threadContent);
		} else {
			dbHandler.updateInDB("chat_threads", threadContent,
					thread.threadID);
		}

		// Handle data for the Thread Detail Table
		threadDetailContent.put("thread_id",
				thread.threadID);
		threadDetailContent.put("user_id",
				thread.recNumbers);
		threadDetailContent.put("user_message", message);
		// Sent rows get an empty file_url and received rows an empty file_remote_url; every call
		// from this screen passes SENT.
		if (direction == MessageDirection.SENT) {
			threadDetailContent.put("file_url", "");
		} else
			threadDetailContent.put("file_remote_url", "");
		threadDetailContent.put("file_size", "");
		threadDetailContent.put("file_thumb", "");
		threadDetailContent.put("message_id", messageID);
		threadDetailContent.put("xmpp_id", xmppID);
		threadDetailContent.put("message_time", currentTime);
		threadDetailContent.put("message_direction", direction);
		threadDetailContent.put("message_seen", seenInfo);
		threadDetailContent.put("message_type", fileType);
		// The enum ordinal is stored, so reordering IMType would change how existing rows are
		// read.
		threadDetailContent.put("im_type", IMType.TYPE_BROADCAST.ordinal());

		Logger.i("Inserting Details:: "+threadDetailContent.toString());
		return dbHandler.insertInDB(
				"chat_thread_details", threadDetailContent);
	}

	@Override
	public void onConnectionStateChange(boolean connected, Exception e) {
		Logger.d("xmpp connection=" + connected);
	}
	@Override
	public void onChatStateChanged(String from, ChatState currentState) {
	}
	@Override
	public boolean consumeMessage(Message message) {
		// Returning false leaves incoming messages to other handlers; this screen shows only what
		// it sends.
		return false;
	}
	@Override
	public void updateList() {
	}
	 /**
	  * When extras are present, starts a background thread that calls updateList, whose body here
	  * is empty.
	  */
	 public void callback1(Bundle extras) {
	        Logger.i("ChatScreen:: In Callback1");
	        if (extras != null) {
	            Logger.i("ChatScreen:: Callback from Download Service");
	            new Thread(new Runnable() {
	                public void run() {
	                    updateList();
	                }
	            }).start();
	        }
	    }

}
