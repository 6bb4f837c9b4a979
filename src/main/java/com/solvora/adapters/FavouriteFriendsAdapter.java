/*
 * Cursor adapter for the friends list. newView inflates row_friend and tags a ViewHolder, and
 * bindView fills that holder from the cursor row. Each bind stripes the row by position and
 * chooses a display name from contact name, then user name, then number. It shows the user status
 * or a default, picks the presence icon and loads the avatar only when the row allows a picture.
 * Tapping the avatar opens the profile screen for the row's number, started from the context
 * stored at construction.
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
import com.solvora.network.Utils;
import com.solvora.ui.ProfileScreen;
import com.solvora.util.Logger;

public class FavouriteFriendsAdapter extends SimpleCursorAdapter {

	private static class ViewHolder {
		TextView nameText = null;
		TextView statusText = null;
		ImageView presenceImage = null;
		ImageView avatar = null;
		ImageView maskImage = null;
	}

	/**
	 * Used by the avatar click listener to start the profile activity, instead of bindView's
	 * context parameter.
	 */
	Context context = null;
	public FavouriteFriendsAdapter(Context context, int layout, Cursor c) {
		// Empty from/to arrays leave all binding to bindView, and flag 0 registers no content
		// observer.
		super(context, layout, c, new String[] {}, new int[] {}, 0);
		this.context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		ViewHolder holder = (ViewHolder)view.getTag();
		int position = cursor.getPosition();
		// Even positions get the gray background and mask, and odd positions get white.
		if (position % 2 == 0) {
			view.setBackgroundColor(context.getResources().getColor(R.color.hf_bg_chattext_container));
			holder.maskImage.setBackgroundResource(R.drawable.user_image_mask_gray);
		}
		else {
			view.setBackgroundColor(context.getResources().getColor(R.color.hf_white));
			holder.maskImage.setBackgroundResource(R.drawable.user_image_mask_white);
		}
		final String userNumber = cursor.getString(cursor.getColumnIndex("contact_e_number"));
		String userName = cursor.getString(cursor.getColumnIndex("contact_name"));
		// Example: an empty contact_name and a null user_name give the contact_e_number value.
		// That value is also what the avatar tap passes on.
		if (userName == null || userName.length() == 0) {
			userName = cursor.getString(cursor.getColumnIndex("user_name"));
			if (userName == null || userName.length() == 0)
				userName = userNumber;
		}
		
		String presenceStatus = cursor.getString(cursor.getColumnIndex("friend_presence"));
		
		holder.nameText.setText(userName);
		
		String status = cursor.getString(cursor.getColumnIndex("user_status"));
		Logger.i("Position=" + cursor.getPosition()+ " Status=" + status);
		// The text "null" in any letter case is treated as missing, just like null and empty, and
		// the default status string is shown instead.
		if (status != null && status.length() > 0 && !status.equalsIgnoreCase("null")) {
			holder.statusText.setText(status);
		}
		else {
			holder.statusText.setText(context.getString(R.string.tw_default_status));
		}
		// The presence column is read as a string. Exactly "0" is offline, and any other value
		// shows the online icon.
		if(presenceStatus.equals("0")){
			holder.presenceImage.setImageResource(R.drawable.nearby_offline);
		}else{
			holder.presenceImage.setImageResource(R.drawable.nearby_online);
		}
		int showProfilePic = cursor.getInt(cursor.getColumnIndex("show_profile_pic"));
		// The default avatar is set on every bind first, so a recycled row keeps no earlier
		// friend's picture when this row hides its picture or has none.
		holder.avatar.setImageResource(R.drawable.avatar);
		Logger.i("ShowProfilePic:: " + showProfilePic);
		// The picture is requested only when show_profile_pic is 1 and user_image is non-empty.
		// Its URL is the media base followed by the file name.
		if (showProfilePic == 1) {
			String userImage = cursor.getString(cursor.getColumnIndex("user_image"));
			if (userImage != null && userImage.length() > 0) {
				String profile_e_image = Utils.SERVER_URL + "/media/" + userImage;
				loadImage(profile_e_image, holder.avatar);
			}
		}
		// Replaced on each bind so the tap follows the row's current number. A null or empty
		// number does nothing.
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (userNumber != null && userNumber.length() > 0) {
					Bundle bundle = new Bundle();
					bundle.putString("user-number", userNumber);
					FavouriteFriendsAdapter.this.context.startActivity(new Intent(FavouriteFriendsAdapter.this.context,
							ProfileScreen.class).putExtras(bundle));
				}
			}
		});
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.row_friend, null);
		ViewHolder holder = new ViewHolder();
		holder.avatar = (ImageView)rootView.findViewById(R.id.id_iv_dp);
		holder.statusText = (TextView)rootView.findViewById(R.id.tv_id_status);
		holder.nameText = (TextView)rootView.findViewById(R.id.tv_id_name);
		holder.presenceImage = (ImageView)rootView.findViewById(R.id.iv_presence);
		holder.maskImage = (ImageView)rootView.findViewById(R.id.id_iv_mask);
		rootView.setTag(holder);
		return rootView;
	}
	
	private void loadImage(String profileImage, ImageView avatar) {
		ImageLoader.getInstance().displayImage(profileImage, avatar);
	}
}
