/*
 * An activity for chat preferences and maintenance actions. Two checkboxes mirror the
 * "chat_enter_send" and "chat_auto_media" preferences through PreferenceUtils; BroadcastScreen
 * reads the first to enable enter-as-send. Buttons ask for confirmation before clearing history or
 * deleting all conversations, and open the wallpaper screen. Emailing a conversation opens
 * SelectChatHistory for a result, then onActivityResult reads the chat id and name it returns and
 * passes that chat's details to Methods.sendChatViaEmail.
 */
package com.solvora.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.solvora.R;
import com.solvora.db.DBHelper;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;

public class ChatSettings extends AppCompatActivity {

	CheckBox enterSendCheckBox,autoDownloadCheckBox;
	private AlertDialog dialog;
	/**
	 * chat id returned by the chat history picker
	 */
	public static final String KEY_EMAIL_CHAT_ID = "key_email_chat_id";

	/**
	 * chat name returned by the chat history picker
	 */
	public static final String KEY_EMAIL_CHAT_NAME = "key_email_chat_name";

	/**
	 * Request code for the history picker; onActivityResult ignores results that carry any other
	 * code.
	 */
	private int RESULT_EMAIL_CHAT = 10025;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_settings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.nav_logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);


		setupChatSettings();
	}

	private void setupChatSettings() {

		enterSendCheckBox = (CheckBox) findViewById(R.id.chksend);
		autoDownloadCheckBox = (CheckBox) findViewById(R.id.chkdownload);

		// Enter-to-send defaults to off and automatic media download to on when no value is
		// stored.
		enterSendCheckBox
				.setChecked(PreferenceUtils.getBooleanFromPrefs(ChatSettings.this,
						"chat_enter_send", false));
		autoDownloadCheckBox.setChecked(PreferenceUtils.getBooleanFromPrefs(
				ChatSettings.this, "chat_auto_media", true));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;

		}
		// The home case calls finish and then still falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Flips the checkbox and writes the new state, so the stored preference always matches the box
	 * after the click.
	 */
	public void onClickEnterSend(View view) {
		if (enterSendCheckBox.isChecked()) {
			enterSendCheckBox.setChecked(false);
			PreferenceUtils.putBooleanInPrefs(this, "chat_enter_send", false);
		} else {
			enterSendCheckBox.setChecked(true);
			PreferenceUtils.putBooleanInPrefs(this, "chat_enter_send", true);
		}
	}

	public void onClickAutoDownload(View view) {
		if (autoDownloadCheckBox.isChecked()) {
			autoDownloadCheckBox.setChecked(false);
			PreferenceUtils.putBooleanInPrefs(this, "chat_auto_media", false);
		} else {
			autoDownloadCheckBox.setChecked(true);
			PreferenceUtils.putBooleanInPrefs(this, "chat_auto_media", true);
		}

	}

	public void onClickEmailConversation(View view) {
		Intent i = new Intent(this, SelectChatHistory.class);
		startActivityForResult(i, RESULT_EMAIL_CHAT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returns early on a cancelled result, a different request code, or a missing intent or
		// extras, so the extras read below are never null.
		if(resultCode != RESULT_OK)
			return;

		if(requestCode != RESULT_EMAIL_CHAT)
			return;
		if (data == null)
			return;
		if (data.getExtras() == null)
			return;

		Bundle extras = data.getExtras();
		String idChat = extras.getString(KEY_EMAIL_CHAT_ID);
		String nameUser = extras.getString(KEY_EMAIL_CHAT_NAME);
		Logger.i("Item Id "+idChat);
		Methods.sendChatViaEmail(this, nameUser, DBHelper.getInstance().getChatDetails(idChat, 0, true));
	}

	public void onClickDeleteAllConversations(View view) {

		// Kept in a field because the positive listener's own parameter named dialog shadows it;
		// that listener reaches the field through ChatSettings.this, and the negative listener
		// uses the field directly.
		dialog = new AlertDialog.Builder(ChatSettings.this)
				.setPositiveButton(getString(R.string.hf_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								DBHelper.getInstance().clearChatHistory(false); // Complete Conversation Deleted
								ChatSettings.this.dialog.dismiss();

							}
						})
				.setNegativeButton(getString(R.string.hf_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								dialog.dismiss();
							}
						})
				.setTitle(getString(R.string.delete_conversations_title))
				.setMessage(
						getString(R.string.delete_conversations_prompt))
				.show();
	}

	public void onClickClearChatHistory(View view) {
		dialog = new AlertDialog.Builder(ChatSettings.this)
				.setPositiveButton(getString(R.string.hf_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								// Passes true (messages only), unlike the delete-all action, which passes false.
								DBHelper.getInstance().clearChatHistory(true);
								ChatSettings.this.dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.hf_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								dialog.dismiss();
							}
						})
				.setTitle(getString(R.string.clear_chat_history_title))
				.setMessage(
						getString(R.string.clear_chat_history_prompt))
				.show();
	}

	public void onClickWallpaper(View view) {
		Intent intent = new Intent(this, SelectWallpaperScreen.class);
		startActivity(intent);
	}
}
