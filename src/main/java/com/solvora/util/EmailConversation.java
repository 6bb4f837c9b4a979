package com.solvora.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.FileProvider;

import com.solvora.SolvoraApplication;

import com.solvora.model.MessageDirection;
import com.solvora.model.MessageType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns a chat's messages (a chat_thread_details cursor) into text, one line per message, and
 * builds the e-mail that carries it as an attachment.
 */
public class EmailConversation {

	private static final String[] FILE_LABELS = {"", "<Image>", "<Video>", "<Audio>", "<File>", "<Sticker>"};

	private final Cursor cursor;
	private final String name;

	public EmailConversation(Cursor cursor, String name) {
		this.cursor = cursor;
		this.name = name;
	}

	/** Each line: time, sender (the user or the friend), message; files and stickers get a label. Closes the cursor. */
	public String emailConversation() {
		StringBuilder text = new StringBuilder();
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		String me = PreferenceUtils.getFromPrefs("username", "");
		if (me.isEmpty())
			me = "Me";
		if (cursor == null)
			return "";
		try {
			while (cursor.moveToNext()) {
				int type = cursor.getInt(cursor.getColumnIndex("message_type"));
				String sender = cursor.getInt(cursor.getColumnIndex("message_direction")) == MessageDirection.SENT ? me
						: (name == null || name.isEmpty() ? cursor.getString(cursor.getColumnIndex("user_id")) : name);
				String message = type == MessageType.TYPE_TEXT || type < 0 || type >= FILE_LABELS.length
						? cursor.getString(cursor.getColumnIndex("user_message")) : FILE_LABELS[type];
				text.append(format.format(new Date(cursor.getLong(cursor.getColumnIndex("message_time")))))
						.append(" - ").append(sender).append(": ").append(message).append("\n");
			}
		} finally {
			cursor.close();
		}
		return text.toString();
	}

	/** Writes the text to fileName in the app's cache folder and returns the file's path. */
	public static String createCachedFile(Context context, String fileName, String text) throws IOException {
		File file = new File(context.getCacheDir(), fileName);
		FileWriter writer = new FileWriter(file);
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
		return file.getAbsolutePath();
	}

	public static Intent getSendEmailIntent(String subject, String body, String filePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SolvoraApplication.context,
				"com.solvora.fileprovider", new File(filePath)));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}
