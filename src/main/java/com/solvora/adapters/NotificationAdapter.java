/*
 * Cursor adapter for friend-request notifications in row_notification rows. bindView sets the
 * name, the last message or a fixed request line, and the picture when one is named. It then wires
 * the add label so that a tap accepts the request for the row's contact number. Accepting reads
 * and saves the user through DBHelper and IMHandler, sends presence packets, and reports back
 * through the listener given at construction.
 */
package com.solvora.adapters;

import android.content.Context;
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
import com.solvora.im.IMHandler;
import com.solvora.listners.MyGenericCallbackListner;
import com.solvora.model.StructUser;
import com.solvora.network.Utils;

import org.jivesoftware.smack.packet.Presence;

public class NotificationAdapter extends SimpleCursorAdapter {

	private static class ViewHolder {
		TextView nameText = null;
		ImageView picImage = null;
		TextView addText = null;
		TextView messageText = null;
	}
	
	private Context context = null;
	private MyGenericCallbackListner listner = null;
	public NotificationAdapter(MyGenericCallbackListner listner, Context context, Cursor c) {
		// Empty from/to arrays leave all binding to bindView, and flag 0 registers no content
		// observer.
		super(context, R.layout.row_notification, c, new String[] {}, new int[] {}, 0);
		this.context = context;
		this.listner = listner;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.row_notification, null);
		ViewHolder holder = new ViewHolder();
		holder.picImage = (ImageView) rootView.findViewById(R.id.iv_notif_dp);
		holder.nameText = (TextView) rootView.findViewById(R.id.tv_notif_name);
		holder.messageText = (TextView) rootView.findViewById(R.id.tv_notif_message);
		holder.addText = (TextView) rootView.findViewById(R.id.tv_notif_add);
		rootView.setTag(holder);
		return rootView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		ViewHolder holder = (ViewHolder) view.getTag();
		String userName = cursor.getString(cursor.getColumnIndex("user_name"));
		holder.nameText.setText(userName);
		String message = cursor.getString(cursor.getColumnIndex("last_message"));
		// A null or empty last_message shows the fixed request line instead.
		if (message != null && message.length() > 0) {
			holder.messageText.setText(message);
		}
		else {
			holder.messageText.setText("wants to be your friend");
		}
		String userImage = cursor.getString(cursor.getColumnIndex("user_image"));
		// The picture is requested only when a file name is present, with the media base URL put
		// in front of it.
		if (userImage != null && userImage.length() > 0) {
			String url = Utils.SERVER_URL + "/media/" + userImage;
			ImageLoader.getInstance().displayImage(url, holder.picImage);
		}
		
		String userNumber = cursor.getString(cursor.getColumnIndex("contact_e_number"));
		// A new listener is set on each bind, so a recycled row's add label acts on the contact
		// the row now shows.
		handleClickListner(holder.addText, userNumber);
	}
	
	/**
	 * Accepting a request sends a "subscribed" presence to the number. If the stored status is
	 * already 2, it also sends "subscribe". It then saves status 3 (friend) and asks the listener to
	 * refresh with key-refresh = true.
	 */
	private void handleClickListner(TextView textview, final String number) {
		textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user is read when the tap happens, not at bind time, so the status checked
				// is the one stored at that moment.
				StructUser user = DBHelper.getInstance().getUser(number);
				// Subscribed is sent first in every case. For example, a stored status of 2 sends
				// subscribed and then subscribe, while status 1 sends only subscribed.
				IMHandler.getInstance().sendPresencePacket(number, Presence.Type.subscribed);
				if (user.status == 2) {
					IMHandler.getInstance().sendPresencePacket(number, Presence.Type.subscribe);
				}
				user.status = 3;
				IMHandler.getInstance().updateDB(user);
				Bundle bundle = new Bundle();
				bundle.putBoolean("key-refresh", true);
				listner.callback1(bundle);
			}
		});
	}
}
