/*
 * Binds a cursor of chat threads into rows built from row_chat_thread, caching each row's child
 * views in a ViewHolder kept as the row's tag. newView builds and tags a row, and bindView then
 * fills it for the cursor's current position. Each bind stripes the background and avatar mask by
 * position, sets the name, last message, 12-hour time and delivery label, and picks the presence
 * icon from the thread's unread count. It also loads the avatar and wires a tap that opens the
 * profile screen. getThreadName is public and static and needs only a cursor positioned on a
 * thread row.
 */
package com.solvora.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.db.DBHelper;
import com.solvora.model.MessageDirection;
import com.solvora.model.MessageStatus;
import com.solvora.network.Utils;
import com.solvora.ui.ProfileScreen;
import com.solvora.util.TimeFormatUtils;

public class ChatHistoryAdapter extends SimpleCursorAdapter {

	/**
	 * Child views looked up once in newView, so bindView can reach them without searching the view
	 * tree on every rebind.
	 */
	private static class ViewHolder {
		TextView nameText = null;
		TextView lastMessageText = null;
		TextView timeText = null;
		TextView statusText = null;
		TextView counterText = null;
		ImageView presenceImage = null;
		ImageView userImage = null;
		ImageView maskImage = null;
	}
	
	public ChatHistoryAdapter(Context context, int layout, Cursor c) {
		// With empty from/to arrays the superclass maps no columns, so all binding happens in
		// bindView. Flag 0 registers no content observer, so new data reaches the list only when a
		// new cursor is supplied.
		super(context, layout, c, new String[] {}, new int[] {}, 0);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.row_chat_thread, null);
		ViewHolder holder = new ViewHolder();
		holder.userImage = (ImageView)rootView.findViewById(R.id.id_iv_UserImage);
		holder.presenceImage = (ImageView)rootView.findViewById(R.id.iv_presence);
		holder.maskImage = (ImageView)rootView.findViewById(R.id.id_iv_mask);
		holder.nameText = (TextView)rootView.findViewById(R.id.tv_nav_chat_name);
		holder.lastMessageText = (TextView)rootView.findViewById(R.id.tv_nav_chat_lastmessage);
		holder.timeText = (TextView)rootView.findViewById(R.id.tv_nav_chat_time);
		holder.counterText = (TextView) rootView.findViewById(R.id.tv_msgCounter);
		holder.statusText = (TextView)rootView.findViewById(R.id.tv_msg_status);
		// bindView reads this tag back and casts it, so every view it receives must have been
		// built by this newView.
		rootView.setTag(holder);
		return rootView;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		ViewHolder holder = (ViewHolder)view.getTag();
		int position = cursor.getPosition();
		// Even positions (0, 2, 4…) get the gray background and gray mask, and odd positions get
		// white. The mask drawable is switched together with the row colour.
		if (position % 2 == 0) {
			view.setBackgroundColor(context.getResources().getColor(R.color.hf_bg_chattext_container));
			holder.maskImage.setBackgroundResource(R.drawable.user_image_mask_gray);
		}
		else {
			view.setBackgroundColor(context.getResources().getColor(R.color.hf_white));
			holder.maskImage.setBackgroundResource(R.drawable.user_image_mask_white);
		}
		
		// Final so the click listener below can capture it. A null or empty number makes the tap
		// do nothing.
		final String userNumber = cursor.getString(cursor.getColumnIndex("user_numbers"));
		String userName = getThreadName(cursor);
		String lastMessage = cursor.getString(cursor.getColumnIndex("last_message"));
		String userImage = cursor.getString(cursor.getColumnIndex("user_image"));
		long updateTime = cursor.getLong(cursor.getColumnIndex("updated_time"));
		int msgDirection = cursor.getInt(cursor.getColumnIndex("message_direction"));
		int msgSeen = cursor.getInt(cursor.getColumnIndex("message_seen"));
		String msgTime = TimeFormatUtils.get12HourTime(updateTime);
		
		holder.timeText.setText(msgTime);
		holder.lastMessageText.setText(lastMessage);
		holder.nameText.setText(userName);
		
		// Only sent messages show a status, and the three known states map to Sent, Delivered and
		// Read. Any other state, and every received message, sets a single space. Every path sets
		// the text, so a recycled row never keeps an earlier label.
		if(msgDirection == MessageDirection.SENT) {
			if(msgSeen == MessageStatus.STATE_SENT_RECEIVED) {
				holder.statusText.setText(R.string.lbl_Sent);
			} else if(msgSeen == MessageStatus.STATE_DELIVERED) {
				holder.statusText.setText(R.string.lbl_Delivered);
			} else if(msgSeen == MessageStatus.STATE_SEEN) {
				holder.statusText.setText(R.string.lbl_Read);
			} else {
				holder.statusText.setText(" ");
			}
			
		} else {
			holder.statusText.setText(" ");
		}
		// The unread count is queried with the row's _id as a string, once per bind. Zero shows
		// the offline icon and any other count shows the online one.
		int _id = cursor.getInt(cursor.getColumnIndex("_id"));
		if(DBHelper.getInstance().getUnreadMessages(""+_id) == 0) {
			holder.presenceImage.setImageResource(R.drawable.icon_user_status_offline);
		} else {
			holder.presenceImage.setImageResource(R.drawable.icon_user_status_online);
		}
		
		// The picture is requested only when the row allows it and a file name is present. The
		// name is appended to the media base URL. Otherwise the empty path shows the default
		// avatar, so a recycled row does not keep the previous thread's picture.
		String imagePath = null;
		if (cursor.getInt(cursor.getColumnIndex("show_profile_pic")) == 1) {
			if (userImage == null || userImage.length() <= 0) {
				userImage = cursor.getString(cursor.getColumnIndex("user_image"));
			}
			if (userImage != null && userImage.length() > 0) {
				imagePath = Utils.SERVER_URL + "/media/" + userImage;
			}
		}
		ImageLoader.getInstance().displayImage(imagePath, holder.userImage);
		
		// A new listener replaces the old one on each bind, so a recycled row opens the profile of
		// the thread it now shows. The number travels under the key user-number.
		holder.userImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (userNumber != null && userNumber.length() > 0) {
					Bundle bundle = new Bundle();
					bundle.putString("user-number", userNumber);
					context.startActivity(new Intent(context, ProfileScreen.class).putExtras(bundle));
				}
			}
		});

	}

	/**
	 * The name the list shows for a thread. It falls back from contact name to profile name to the
	 * raw number; the first one that is non-null and non-empty wins.
	 */
	public static String getThreadName(Cursor cursor) {
		// For example, a null contact_name and an empty profile_user_name fall through to
		// user_numbers. If that is null too, null is returned.
		String userName = cursor.getString(cursor.getColumnIndex("contact_name"));
		if (userName == null || userName.length() <= 0)
			userName = cursor.getString(cursor.getColumnIndex("profile_user_name"));
		if (userName == null || userName.length() <= 0)
			userName = cursor.getString(cursor.getColumnIndex("user_numbers"));
		return userName;
	}

}
