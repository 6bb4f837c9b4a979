/*
 * Renders each chat message as one row of a cursor-backed list, filling either the sent half or
 * the received half of a single inflated layout, chosen by the row's message_direction column.
 * newView inflates the row and caches its child views in a ViewHolder stored as the view's tag.
 * bindView reads that row's columns and sets visibility, bubble backgrounds, icons, text and image
 * loads for each message type and file delivery status. Images load through the shared
 * ImageLoader, and stickers go through handleStickerMessage and showImage. bindView also sends a
 * seen report for incoming messages not yet read, and it steps the cursor back one row to decide
 * whether to show a date header. The own avatar URL is resolved once in the constructor, while the
 * partner avatar and number come from setters and affect only rows bound after those calls.
 */
package com.solvora.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.model.FileDeliveryStatus;
import com.solvora.model.IMType;
import com.solvora.model.MessageDirection;
import com.solvora.model.MessageStatus;
import com.solvora.model.MessageType;
import com.solvora.model.Profile;
import com.solvora.network.Utils;
import com.solvora.ui.ProfileScreen;
import com.solvora.util.ImageUtils;
import com.solvora.util.Logger;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.TimeFormatUtils;

import java.io.File;
import java.util.Date;

/**
 * Provides the rows for the chat.
 */
public class ChatAdapterCursor extends SimpleCursorAdapter {

    /**
     * Binary units, each 1024 times the one before (1024^1 through 1024^4), used as dividers by
     * convertToStringRepresentation.
     */
    private static final long BYTES_PER_KB = 1024L;
    private static final long BYTES_PER_MB = 1048576L;
    private static final long BYTES_PER_GB = 1073741824L;
    private static final long BYTES_PER_TB = 1099511627776L;
    /**
     * Holds the previous row's date only for the current bindView call, which reassigns it on
     * every bind.
     */
    private Date prevDate;
    /**
     * Partner number opened by a tap on the partner avatar; while it is empty that tap does
     * nothing.
     */
    private String userNumber = "";
    private Context mContext;
    /**
     * Partner avatar URL set through setUserImage; when it is empty, incoming rows load no avatar.
     */
    String partnerImageUrl = "";
    String ownImageUrl = "";
    /**
     * Read from preferences once, in the constructor. It decides whether an incoming image with an
     * http URL loads the remote file or only the local thumbnail.
     */
    private boolean isAutoDownloadMedia = true;
    /**
     * Cached so bindView does not copy the enum array on every row. The im_type column is used
     * directly as an index into it, so a value outside the enum range throws
     * ArrayIndexOutOfBoundsException.
     */
    private IMType[] valImTypes = IMType.values();

    /**
     * The empty from and to arrays mean SimpleCursorAdapter maps no columns itself, so all binding
     * happens in bindView. The own avatar uses the "user-image" preference when it is non-empty.
     * Otherwise it falls back to the stored profile's image name, placed after the server URL and
     * "/media/".
     */
    public ChatAdapterCursor(Context context, int layout, Cursor c) {
	super(context, layout, c, new String[] {}, new int[] {}, 0);
	mContext = context;
	String myImg = PreferenceUtils.getFromPrefs(context, "user-image", "");
	if (myImg != null && myImg.length() > 0) {
	    ownImageUrl = PreferenceUtils.getFromPrefs(context, "user-image", "");
	}
	else {
	    Profile profile = DBHelper.getInstance().getProfile(PreferenceUtils.getFromPrefs(null, "user-name", ""));
	    if (profile != null && profile.getImg() != null && profile.getImg().length() > 0) {
		ownImageUrl = Utils.SERVER_URL + "/media/" + profile.getImg();
	    }
	}
	// Defaults to true when the preference is unset.
	isAutoDownloadMedia = PreferenceUtils.getBooleanFromPrefs(context, "chat_auto_media", true);
    }

    /**
     * Scans the dividers from TB down and formats with the first one that the value reaches.
     * Because the last divider is 1, every value of 1 or more finds a unit. Example: 1536 is below
     * 1048576 but not below 1024, so it gives 1536/1024 = 1.5 and "1.5 KB". Zero and negative
     * values return "0 B" before the loop.
     */
    public static String convertToStringRepresentation(final long value) {
	final long[] dividers = new long[] {BYTES_PER_TB, BYTES_PER_GB, BYTES_PER_MB, BYTES_PER_KB, 1 };
	final String[] units = new String[] {"TB", "GB", "MB", "KB", "B" };
	if (value < 1)
	    return "0 B";

	String result = null;
	for (int i = 0; i < dividers.length; i++) {
	    final long divider = dividers[i];
	    if (value >= divider) {
		result = format(value, divider, units[i]);
		break;
	    }
	}
	return result;
    }

    /**
     * Divides in double precision and rounds to one decimal using the default locale, so the
     * decimal separator can vary by locale. Example: 1048575 bytes is 1023.999 KB and prints
     * "1024.0 KB", because it stays below the MB divider.
     */
    private static String format(final long value, final long divider, final String unit) {
	final double result = divider > 1 ? (double) value / (double) divider : (double) value;
	return String.format("%.1f %s", result, unit);
    }

    /**
     * Rows already on screen keep their old avatar until they are bound again.
     */
    public void setUserImage(String imageUrl) {
	partnerImageUrl = imageUrl;
    }

    public void setUserNumber(String number) {
	userNumber = number;
    }

    /**
     * Delegates to CursorAdapter.changeCursor, which closes the previous cursor after swapping it.
     */
    @Override
    public void changeCursor(Cursor cursor) {
	super.changeCursor(cursor);
    }

    @Override
    public void bindView(View rowView, Context context, Cursor cursor) {
	// With an empty column mapping the superclass binds no views. It is kept only for the base
	// bookkeeping.
	super.bindView(rowView, context, cursor);

	// The holder exists only on rows built by newView, which sets it as the tag.
	ViewHolder holder = (ViewHolder) rowView.getTag();
	int messageDirection = cursor.getInt(cursor.getColumnIndex("message_direction"));
	int isMessageSeen = cursor.getInt(cursor.getColumnIndex("message_seen"));
	int messageStatus = cursor.getInt(cursor.getColumnIndex("message_status"));
	String message = cursor.getString(cursor.getColumnIndex("user_message"));
	// Removes the "subscription->" prefix. Since startsWith already holds, indexOf returns 0, so
	// "subscription->hi" becomes "hi".
	if (message.startsWith("subscription->")) {
	    message = message.substring(message.indexOf("subscription->") + "subscription->".length());
	}
	long time = cursor.getLong(cursor.getColumnIndex("message_time"));
	int type = cursor.getInt(cursor.getColumnIndex("message_type"));
	String etime = TimeFormatUtils.get12HourTime(time);

	IMType iMType = valImTypes[cursor.getInt(cursor.getColumnIndex("im_type"))];
	String fileUrl = "";
	// Rows are recycled, so each branch resets every view state that an earlier row may have
	// changed, for example a sticker row hiding myFileSize or recolouring the time.
	if (messageDirection == MessageDirection.SENT) {// Message from me
	    holder.myStickerPreview.setVisibility(View.GONE);
	    holder.userStickerPreview.setVisibility(View.GONE);

	    holder.myChatRow.setVisibility(View.VISIBLE);
	    holder.myChatStatus.setVisibility(View.VISIBLE);
	    holder.userChatRow.setVisibility(View.GONE);
	    holder.myFileType.setVisibility(View.VISIBLE);
	    holder.myFileSize.setVisibility(View.VISIBLE);
	    holder.myProgress.setVisibility(View.GONE);
	    holder.myChatTime.setTextColor(Color.WHITE);

	    if (type == MessageType.TYPE_TEXT) {// plain text
		holder.myContent.setBackgroundResource(R.drawable.bubble_left);
		// Turns the 10dp horizontal and 3dp vertical padding into pixels. At density 2.0 that is
		// 20 px and 6 px; the int cast truncates any fraction.
		final float scaleTxt = context.getResources().getDisplayMetrics().density;
		holder.myContent.setPadding((int) (10 * scaleTxt), (int) (3 * scaleTxt), (int) (10 * scaleTxt),
			(int) (3 * scaleTxt));
		holder.myMask.setImageResource(R.drawable.bubble_image_mask_left);
		holder.myPreview.setImageDrawable(null);
		holder.myFileContainer.setVisibility(View.GONE);
		holder.myMessage.setText(message);
		// Broadcast text is purple with the broadcast icon on the left. The else branch clears
		// both, so a recycled row does not keep them.
		if (iMType == IMType.TYPE_BROADCAST) {
		    holder.myMessage.setTextColor(context.getResources().getColor(R.color.tw_purpul));
		    holder.myMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.drawer_icon_broadcast, 0, 0, 0);
		    holder.myMessage.setCompoundDrawablePadding(30);
		}
		else {
		    holder.myMessage.setTextColor(context.getResources().getColor(R.color.hf_white));
		    holder.myMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		    holder.myMessage.setCompoundDrawablePadding(0);
		}
	    }
	    else {
		holder.myContent.setBackgroundResource(R.drawable.bubble_left);
		final float scale = context.getResources().getDisplayMetrics().density;
		// These padding values are computed once and reused by the sticker branch below.
		int paddingTop = (int) (3 * scale);
		int paddingBottom = (int) (3 * scale);
		int paddingLeft = (int) (10 * scale);
		int paddingRight = (int) (10 * scale);
		holder.myContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		holder.myMask.setImageResource(R.drawable.bubble_image_mask_left);
		// Prefers the local file path and falls back to the remote URL when the local value is
		// null or empty.
		fileUrl = cursor.getString(cursor.getColumnIndex("file_url"));
		if (fileUrl == null || fileUrl.length() <= 0)
		    fileUrl = cursor.getString(cursor.getColumnIndex("file_remote_url"));
		// Status picks the overlay: FINISHED shows the play icon, UPLOADING or DOWNLOADING shows
		// the spinner, and PENDING or FAILED shows the upload icon.
		if (messageStatus == FileDeliveryStatus.FINISHED) {
		    holder.myPlayIcon.setImageResource(R.drawable.play);
		    holder.myPlayIcon.setVisibility(View.VISIBLE);
		    holder.myProgress.setVisibility(View.GONE);
		}
		else if (messageStatus == FileDeliveryStatus.UPLOADING
			|| messageStatus == FileDeliveryStatus.DOWNLOADING) {
		    holder.myProgress.setVisibility(View.VISIBLE);
		    holder.myPlayIcon.setVisibility(View.GONE);
		}
		else if (messageStatus == FileDeliveryStatus.PENDING
			|| messageStatus == FileDeliveryStatus.FAILED) {
		    holder.myPlayIcon.setImageResource(R.drawable.chak_icon_upload);
		    holder.myPlayIcon.setVisibility(View.VISIBLE);
		    holder.myProgress.setVisibility(View.GONE);
		}
		if (iMType == IMType.TYPE_BROADCAST) {
		    holder.myBroadcastIcon.setVisibility(View.VISIBLE);
		}
		else {
		    holder.myBroadcastIcon.setVisibility(View.GONE);
		}
		// The size label is formatted here for every non-text type. The sticker branch hides it
		// afterwards.
		long size = cursor.getLong(cursor.getColumnIndex("file_size"));
		holder.myFileSize.setText(convertToStringRepresentation(size));
		holder.myPreview.setBackgroundColor(context.getResources().getColor(R.color.hf_transparent));
		// type 4 gets no preview
		if (type != MessageType.TYPE_FILE) {
		    // The play overlay stays visible, with the icon chosen above, unless the file has
		    // finished or is uploading.
		    if (type == MessageType.TYPE_IMAGE) {// image
			String imageUrl = cursor.getString(cursor.getColumnIndex("file_thumb"));
			holder.myMessage.setText("");
			holder.myFileContainer.setVisibility(View.VISIBLE);
			holder.myStickerPreview.setVisibility(View.GONE);
			holder.myPreview.setVisibility(View.VISIBLE);
			if (messageStatus != FileDeliveryStatus.FINISHED && messageStatus != FileDeliveryStatus.UPLOADING) {
			    holder.myPlayIcon.setBackgroundColor(context.getResources().getColor(R.color.hf_transparent));
			}
			else {
			    holder.myPlayIcon.setVisibility(View.GONE);
			}
			holder.myFileType.setImageResource(R.drawable.chat_icon_photo);
			// When message_seen is -1, a thumbnail at the local file_thumb path takes priority.
			// Otherwise only an http file URL is loaded, and any other case leaves the preview
			// untouched.
			if (isMessageSeen == -1) {
			    Logger.i("ChatAdapter:: File is being uploaded");
			    if (new File(imageUrl).exists()) {
				Logger.i("ChatAdapter:: Showing Thumbnail at " + imageUrl);
				ImageLoader.getInstance().displayImage("file://" + imageUrl, holder.myPreview);
			    }
			    else if (fileUrl != null && fileUrl.startsWith("http")) {
				ImageLoader.getInstance().displayImage(fileUrl, holder.myPreview);
			    }
			}
			else {
			    if (fileUrl != null && fileUrl.length() > 0) {
				if (fileUrl.startsWith("http")) {
				    ImageLoader.getInstance().displayImage(fileUrl, holder.myPreview);
				}
				else {
				    ImageLoader.getInstance().displayImage("file://" + fileUrl, holder.myPreview);
				}
			    }
			}
		    }
		    else if (type == MessageType.TYPE_VIDEO) {// video
			String imageUrl = cursor.getString(cursor.getColumnIndex("file_thumb"));
			holder.myMessage.setText("");
			holder.myStickerPreview.setVisibility(View.GONE);
			holder.myFileContainer.setVisibility(View.VISIBLE);
			holder.myPreview.setVisibility(View.VISIBLE);
			holder.myFileType.setImageResource(R.drawable.chat_icon_video);
			holder.myPlayIcon.setBackgroundColor(context.getResources().getColor(R.color.hf_transparent));
			Logger.i("ChatAdapter:: Video is being uploaded");
			// Video previews come only from the local thumbnail. If it is missing the preview is
			// cleared, so a recycled row does not show another message's image.
			if (new File(imageUrl).exists()) {
			    Logger.i("ChatAdapter:: Showing Thumbnail at " + imageUrl);
			    ImageLoader.getInstance().displayImage("file://" + imageUrl, holder.myPreview);
			}
			else {
			    holder.myPreview.setImageDrawable(null);
			}
		    }
		    else if (type == MessageType.TYPE_AUDIO) {// audio
			holder.myMessage.setText("");
			holder.myFileContainer.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the preview's space in the layout for audio rows.
			holder.myPreview.setVisibility(View.INVISIBLE);
			holder.myFileType.setImageResource(R.drawable.chat_icon_audio);
			holder.myPlayIcon.setBackgroundColor(context.getResources().getColor(R.color.tw_text_dk_blue));
		    }
		    else if (type == MessageType.TYPE_STICKER) {// sticker
			// Stickers drop the bubble background and use the plain mask. The time takes the
			// status colour, and the file size, type and play views are hidden.
			holder.myContent.setBackground(null);
			holder.myContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			holder.myMask.setImageResource(R.drawable.bubble_image_mask_left_plain);
			holder.myChatTime.setTextColor(context.getResources().getColor(R.color.tw_chat_status));
			holder.myMessage.setText("");
			holder.myFileSize.setVisibility(View.GONE);
			holder.myFileContainer.setVisibility(View.VISIBLE);
			holder.myPreview.setVisibility(View.GONE);
			holder.myStickerPreview.setVisibility(View.VISIBLE);
			holder.myPlayIcon.setVisibility(View.GONE);
			holder.myFileType.setVisibility(View.GONE);
			holder.myContent.setBackground(null);
			handleStickerMessage(holder.myStickerPreview, message);
		    }
		}
	    }
	    // setting/showing time of the chat
	    holder.myChatTime.setText(etime);
	    // setting/showing user's profile image
	    if (ownImageUrl != null && ownImageUrl.length() > 0)
		ImageLoader.getInstance().displayImage(ownImageUrl, holder.myPic);
	    // setting/showing status of the message "sent/read"
	    if (isMessageSeen == MessageStatus.STATE_SENT_RECEIVED) {
		holder.myChatStatus.setText(R.string.lbl_Sent);
	    }
	    else if (isMessageSeen == MessageStatus.STATE_DELIVERED) {
		holder.myChatStatus.setText(R.string.lbl_Delivered);
	    }
	    else if (isMessageSeen == MessageStatus.STATE_SEEN) {
		holder.myChatStatus.setText(R.string.lbl_Read);
	    }
	    else {
		holder.myChatStatus.setText("");
	    }
	}
	else {// messages from others
	    holder.userStickerPreview.setVisibility(View.GONE);

	    // Hiding the whole sent row is why this branch does not need to reset the sent-side
	    // sticker preview.
	    holder.myChatRow.setVisibility(View.GONE);
	    holder.userChatRow.setVisibility(View.VISIBLE);
	    holder.myChatStatus.setVisibility(View.GONE);
	    holder.userFileType.setVisibility(View.VISIBLE);
	    holder.userFileSize.setVisibility(View.VISIBLE);
	    holder.userProgress.setVisibility(View.GONE);
	    holder.userChatTime.setTextColor(Color.WHITE);

	    if (type == MessageType.TYPE_TEXT) {// plain text
		holder.userContent.setBackgroundResource(R.drawable.bubble_right);
		final float scaleTxt = context.getResources().getDisplayMetrics().density;
		holder.userContent.setPadding((int) (10 * scaleTxt), (int) (3 * scaleTxt), (int) (10 * scaleTxt),
			(int) (3 * scaleTxt));
		holder.userMask.setBackgroundResource(R.drawable.bubble_image_mask_right);
		holder.userPreview.setImageDrawable(null);
		holder.userFileContainer.setVisibility(View.GONE);
		holder.userMessage.setText(message);
		if (iMType == IMType.TYPE_BROADCAST) {
		    holder.userMessage.setTextColor(context.getResources().getColor(R.color.tw_purpul));
		    // Incoming broadcast text carries the icon on the right, mirroring the left-side icon
		    // on sent rows.
		    holder.userMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.drawer_icon_broadcast, 0);
		    holder.userMessage.setCompoundDrawablePadding(30);
		}
		else {
		    holder.userMessage.setTextColor(context.getResources().getColor(R.color.hf_white));
		    holder.userMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		    holder.userMessage.setCompoundDrawablePadding(0);
		}
	    }
	    else {
		holder.userContent.setBackgroundResource(R.drawable.bubble_right);
		final float scaleImg = context.getResources().getDisplayMetrics().density;
		holder.userContent.setPadding((int) (10 * scaleImg), (int) (3 * scaleImg), (int) (10 * scaleImg),
			(int) (3 * scaleImg));
		holder.userMask.setBackgroundResource(R.drawable.bubble_image_mask_right);
		long size = cursor.getLong(cursor.getColumnIndex("file_size"));
		holder.userFileSize.setText(convertToStringRepresentation(size));
		fileUrl = cursor.getString(cursor.getColumnIndex("file_url"));
		if (fileUrl == null || fileUrl.length() <= 0)
		    fileUrl = cursor.getString(cursor.getColumnIndex("file_remote_url"));
		if (messageStatus == FileDeliveryStatus.FINISHED) {
		    holder.userPlayIcon.setImageResource(R.drawable.play);
		    holder.userPlayIcon.setVisibility(View.VISIBLE);
		    holder.userProgress.setVisibility(View.GONE);
		}
		else if (messageStatus == FileDeliveryStatus.DOWNLOADING
			|| messageStatus == FileDeliveryStatus.UPLOADING) {

		    holder.userProgress.setVisibility(View.VISIBLE);
		    holder.userPlayIcon.setVisibility(View.GONE);
		}
		else if (messageStatus == FileDeliveryStatus.PENDING
			|| messageStatus == FileDeliveryStatus.FAILED) {
		    // Incoming files that are pending or failed show the download icon instead of the
		    // upload icon.
		    holder.userPlayIcon.setImageResource(R.drawable.chak_icon_downlode);
		    holder.userPlayIcon.setVisibility(View.VISIBLE);
		    holder.userProgress.setVisibility(View.GONE);
		}
		if (iMType == IMType.TYPE_BROADCAST) {
		    holder.userBroadcastIcon.setVisibility(View.VISIBLE);
		}
		else {
		    holder.userBroadcastIcon.setVisibility(View.GONE);
		}
		// type 4 gets no preview
		if (type != MessageType.TYPE_FILE) {
		    if (type == MessageType.TYPE_IMAGE) {// image
			String imageUrl = cursor.getString(cursor.getColumnIndex("file_thumb"));
			holder.userMessage.setText("");
			holder.userFileContainer.setVisibility(View.VISIBLE);
			holder.userPreview.setVisibility(View.VISIBLE);
			if (messageStatus != FileDeliveryStatus.FINISHED && messageStatus != FileDeliveryStatus.UPLOADING) {
			    holder.userPlayIcon.setBackgroundColor(context.getResources().getColor(R.color.hf_transparent));
			}
			else {
			    holder.userPlayIcon.setVisibility(View.GONE);
			}
			holder.userFileType.setImageResource(R.drawable.chat_icon_photo);
			// When message_seen is -1, only the local thumbnail is tried. Otherwise an http URL
			// loads the full remote image when auto-download is on, and only the local thumbnail
			// when it is off. A non-http URL loads as a local file.
			if (isMessageSeen == -1) {
			    if (new File(imageUrl).exists()) {
				ImageLoader.getInstance().displayImage("file://" + imageUrl, holder.userPreview);
			    }
			    else {
				Logger.i("Something is not right Thumbnail is not found");
			    }
			}
			else if (fileUrl != null && fileUrl.length() > 0) {
			    if (fileUrl.startsWith("http")) {
				if (isAutoDownloadMedia) {
				    ImageLoader.getInstance().displayImage(fileUrl, holder.userPreview);
				}
				else {
				    ImageLoader.getInstance().displayImage("file://" + imageUrl, holder.userPreview);
				}
			    }
			    else {
				ImageLoader.getInstance().displayImage("file://" + fileUrl, holder.userPreview);
			    }
			}
		    }
		    else if (type == MessageType.TYPE_VIDEO) {// video
			String imageUrl = cursor.getString(cursor.getColumnIndex("file_thumb"));
			holder.userMessage.setText("");
			holder.userFileContainer.setVisibility(View.VISIBLE);
			holder.userPreview.setVisibility(View.VISIBLE);
			holder.userPlayIcon.setBackgroundColor(context.getResources().getColor(R.color.hf_transparent));
			holder.userFileType.setImageResource(R.drawable.chat_icon_video);
			if (new File(imageUrl).exists()) {
			    ImageLoader.getInstance().displayImage("file://" + imageUrl, holder.userPreview);
			}
			else {
			    Logger.i("Something is not right Thumbnail is not found");
			    holder.userPreview.setImageDrawable(null);
			}
		    }
		    else if (type == MessageType.TYPE_AUDIO) {// audio
			holder.userMessage.setText("");
			holder.userFileContainer.setVisibility(View.VISIBLE);
			holder.userPreview.setVisibility(View.INVISIBLE);
			holder.userPlayIcon.setBackgroundColor(context.getResources().getColor(R.color.tw_text_dk_blue));
			holder.userFileType.setImageResource(R.drawable.chat_icon_audio);
		    }
		    else if (type == MessageType.TYPE_STICKER) {// sticker
			holder.userContent.setBackground(null);
			holder.userMask.setBackgroundResource(R.drawable.bubble_image_mask_right_plain);
			holder.userChatTime.setTextColor(context.getResources().getColor(R.color.tw_chat_status));
			holder.userMessage.setText("");
			holder.userFileContainer.setVisibility(View.VISIBLE);
			holder.userPreview.setVisibility(View.GONE);
			holder.userFileSize.setVisibility(View.GONE);
			holder.userPlayIcon.setVisibility(View.GONE);
			holder.userFileType.setVisibility(View.GONE);
			handleStickerMessage(holder.userStickerPreview, message);
		    }
		}
	    }
	    // setting/showing time of the chat
	    holder.userChatTime.setText(etime);
	    // Hidden here even though the whole sent row is already hidden for incoming messages.
	    holder.myProgress.setVisibility(View.GONE);
	    // setting/showing user's profile image
	    if (partnerImageUrl != null && partnerImageUrl.length() > 0)
		ImageLoader.getInstance().displayImage(partnerImageUrl, holder.userPic);

	    // If Message is not seen yet and it is from other user
	    if (isMessageSeen == MessageStatus.STATE_DEFAULT || isMessageSeen == MessageStatus.STATE_SENT_RECEIVED
		    || isMessageSeen == MessageStatus.STATE_DELIVERED) {
		// get user id and message id and send seen report
		String messageId = cursor.getString(cursor.getColumnIndex("message_id"));
		String friendNumber = cursor.getString(cursor.getColumnIndex("user_id"));
		Logger.i("About to send Seen Report for " + messageId);
		IMHandler.getInstance().sendSeenPacket(messageId, friendNumber);
	    }
	}

	// Moves to the previous row only to read its time, then moves back so the cursor stays on the
	// row being bound. Row 0, or a failed move, leaves no previous date.
	if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
	    long prevTime = cursor.getLong(cursor.getColumnIndex("message_time"));
	    prevDate = new Date(prevTime);
	    cursor.moveToNext();
	}
	else
	    prevDate = null;
	// The header shows on the first row and wherever the day changes. Example: the previous
	// message at 23:50 and this one at 00:10 the next day gives a visible header.
	if (prevDate != null && TimeFormatUtils.isSameDay(new Date(time), prevDate))
	    holder.headerDate.setVisibility(View.GONE);
	else {
	    holder.headerDate.setText(TimeFormatUtils.getHeaderFormattedDate(time));
	    holder.headerDate.setVisibility(View.VISIBLE);
	}

	// A new listener is attached on every bind, replacing the one from the row's previous use.
	// This one opens ProfileScreen for the current user's own "user-name" preference.
	holder.myPic.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		Bundle b = new Bundle();
		b.putString("user-number", PreferenceUtils.getFromPrefs(mContext, "user-name", null));

		mContext.startActivity(new Intent(mContext, ProfileScreen.class).putExtras(b));
	    }
	});

	holder.userPic.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Reads userNumber when the tap happens, not when the row was bound, so a later
		// setUserNumber call applies to rows already shown.
		String number = userNumber;
		if (number != null && number.length() > 0) {
		    Bundle b = new Bundle();
		    b.putString("user-number", number);

		    mContext.startActivity(new Intent(mContext, ProfileScreen.class).putExtras(b));
		}
	    }
	});
    }

    private void handleStickerMessage(ImageView preview, String message) {
	String imageUrl = "";
	String[] params = message.split("\\|");
	String packageId = params[1];
	String file = params[2];
	if (packageId.equalsIgnoreCase("1001") || packageId.equalsIgnoreCase("1002") || packageId.equalsIgnoreCase("1003"))
	    imageUrl = "assets://files/stickers/" + packageId + "/" + file;
	else
	    imageUrl = "file://" + mContext.getFilesDir().toString() + "/" + packageId + "/" + file;
	// Appends ".png" only when the name does not already end with it.
	if (!imageUrl.endsWith(".png"))
	    imageUrl = imageUrl + ".png";
	// Clears the recycled bitmap first, so the old sticker is not shown while the new one loads
	// asynchronously.
	preview.setImageBitmap(null);
	showImage(imageUrl, preview);
	preview.setVisibility(View.VISIBLE);
    }

    private void showImage(final String imageUrl, final ImageView preview) {
	// Uses the sticker-specific display options from ImageUtils, not the default ones used by the
	// other image loads in this adapter.
	ImageLoader.getInstance().displayImage(imageUrl, preview, ImageUtils.getStickerDisplayOptions());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup group) {
	LayoutInflater inflater = LayoutInflater.from(context);
	ViewHolder holder = new ViewHolder();
	View rowView = inflater.inflate(R.layout.row_chat, null);

	holder.myContent = (RelativeLayout) rowView.findViewById(R.id.id_fl_Content);
	holder.userContent = (RelativeLayout) rowView.findViewById(R.id.id_fl_user_Content);

	holder.myFileContainer = (RelativeLayout) rowView.findViewById(R.id.MyfileTypeContainer);
	holder.userFileContainer = (RelativeLayout) rowView.findViewById(R.id.UserfileTypeContainer);

	holder.myPlayOrDownload = (ImageView) rowView.findViewById(R.id.id_iv_PlayOrDownload);
	holder.myFileType = (ImageView) rowView.findViewById(R.id.id_iv_MyFileType);
	holder.myFileSize = (TextView) rowView.findViewById(R.id.id_tv_MyFileSize);

	holder.userPlayOrDownload = (ImageView) rowView.findViewById(R.id.id_iv_userPlayOrDownload);
	holder.userFileType = (ImageView) rowView.findViewById(R.id.id_iv_UserFileType);
	holder.userFileSize = (TextView) rowView.findViewById(R.id.id_tv_UserFileSize);

	holder.myChatRow = (LinearLayout) rowView.findViewById(R.id.id_rl_MyChatRow);
	holder.userChatRow = (LinearLayout) rowView.findViewById(R.id.id_ll_UserChatRow);

	holder.myMessage = (TextView) rowView.findViewById(R.id.id_tv_MyMessage);
	holder.myPreview = (ImageView) rowView.findViewById(R.id.id_iv_MyPreview);
	holder.myMask = (ImageView) rowView.findViewById(R.id.id_iv_my_Mask);
	holder.userMessage = (TextView) rowView.findViewById(R.id.id_tv_UserMessage);
	holder.userPreview = (ImageView) rowView.findViewById(R.id.id_iv_UserPreview);
	holder.userMask = (ImageView) rowView.findViewById(R.id.id_iv_Mask);
	holder.userBroadcastIcon = (ImageView) rowView.findViewById(R.id.id_iv_userBroadcast);
	holder.myBroadcastIcon = (ImageView) rowView.findViewById(R.id.id_iv_myBroadcast);
	holder.userChatTime = (TextView) rowView.findViewById(R.id.id_tv_UserChatTime);
	holder.myChatTime = (TextView) rowView.findViewById(R.id.id_tv_MyChatTime);
	holder.myPic = (ImageView) rowView.findViewById(R.id.id_iv_MyPic);
	holder.userPic = (ImageView) rowView.findViewById(R.id.id_iv_UserPic);
	holder.myChatStatus = (TextView) rowView.findViewById(R.id.id_iv_MyChatStatus);

	holder.myProgress = (ProgressBar) rowView.findViewById(R.id.id_pb_my);
	holder.userProgress = (ProgressBar) rowView.findViewById(R.id.id_pb_user);
	holder.myPlayIcon = (ImageView) rowView.findViewById(R.id.id_iv_MyPlayIcon);
	holder.userPlayIcon = (ImageView) rowView.findViewById(R.id.id_iv_UserPlayIcon);
	holder.headerDate = (TextView) rowView.findViewById(R.id.id_header_date);

	holder.myStickerPreview = (ImageView) rowView.findViewById(R.id.id_iv_MyStickerPreview);
	holder.userStickerPreview = (ImageView) rowView.findViewById(R.id.id_iv_UserStickerPreview);
	rowView.setTag(holder);
	return rowView;
    }

    /**
     * Caches the row's child views. Most fields come in my/user pairs, one for each half of the
     * layout, and bindView shows only one half at a time.
     */
    private static class ViewHolder {
	RelativeLayout myFileContainer;
	RelativeLayout userFileContainer;
	RelativeLayout userContent;
	RelativeLayout myContent;
	ProgressBar userProgress;
	ImageView userPlayIcon;
	ImageView userPlayOrDownload;
	ImageView userFileType;
	ImageView myPlayIcon;
	ImageView myPlayOrDownload;
	ImageView myFileType;
	ImageView userPic;
	ImageView userPreview;
	ImageView userMask;
	ImageView userBroadcastIcon;
	ProgressBar myProgress;
	ImageView myPic;
	ImageView myPreview;
	ImageView myMask;
	ImageView myBroadcastIcon;

	LinearLayout myChatRow;
	LinearLayout userChatRow;
	TextView myMessage;
	TextView userMessage;
	TextView myChatTime;
	TextView userChatTime;
	TextView myChatStatus;

	/**
	 * The day header above a row, shown or hidden by bindView's comparison with the previous row.
	 */
	TextView headerDate;
	TextView myFileSize;
	TextView userFileSize;

	ImageView userStickerPreview;
	ImageView myStickerPreview;
    }
}
