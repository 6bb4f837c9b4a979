/*
 * Fills each row of a cursor-backed contact list used to pick broadcast recipients. newView
 * inflates a row and stores its child views in a ViewHolder tag, and bindView reads that tag, so
 * every row passed to bindView must come from newView. Which rows are checked comes from a map
 * keyed by e-number, exposed through getHashMap; the adapter itself only reads it. Tapping a row's
 * picture opens the profile screen for that row's number.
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
import com.solvora.ui.ContactsSelectionScreen;
import com.solvora.ui.ProfileScreen;
import com.solvora.util.Logger;

import java.util.HashMap;

/***
 * Adapter to display Broadcast contacts screen.
 */
public class BroadcastContactsAdapter extends SimpleCursorAdapter {
	 
	/**
	 * A row shows as checked when its e-number is a key here; the Boolean values are never read in
	 * this class.
	 */
	private HashMap<String,Boolean> hash=new HashMap<String,Boolean>();
	Context hostContext;

	ContactsSelectionScreen contactsScreen ;

	public BroadcastContactsAdapter(Context context,ContactsSelectionScreen contactsSelectionScreen, int layout, Cursor cursor) {

		// No columns are mapped; rows are filled in bindView.
		super(context, layout, cursor, new String[]{}, new int[]{}, 0);	
		this.hostContext = context;
		this.contactsScreen = contactsSelectionScreen;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		// The holder was attached in newView, so the child views need no lookup on each bind.
		ViewHolder holder = (ViewHolder) view.getTag();
		// Even positions (0, 2, 4…) get the chat-container colour and gray mask, and odd ones get
		// white, so neighbouring rows alternate.
		if(cursor.getPosition() % 2 == 0){
			view.setBackgroundColor(context.getResources().getColor(R.color.hf_bg_chattext_container));
			holder.mask.setBackgroundResource(R.drawable.user_image_mask_gray);
		} else {
			view.setBackgroundColor(context.getResources().getColor(R.color.hf_white));
			holder.mask.setBackgroundResource(R.drawable.user_image_mask_white);
		}
		
		String emobileNumber = cursor.getString(cursor.getColumnIndex("contact_e_number"));   
		// Kept final so the click listener below captures this row's number, even after the view
		// is recycled and rebound.
		final String contactNumber = emobileNumber;
		String contactName = cursor.getString(cursor.getColumnIndex("contact_name"));
		
		if(hash.containsKey(emobileNumber)){
			holder.checkbox.setImageResource(R.drawable.chak_box_active);
		}else{
			holder.checkbox.setImageResource(R.drawable.chak_box_normal);
		}
		
		// The name falls back from contact_name to user_name, then to the e-number. For example,
		// an empty contact_name with a null user_name shows the number.
		if (contactName == null || contactName.length() == 0) {
			contactName = cursor.getString(cursor.getColumnIndex("user_name"));
			if (contactName == null || contactName.length() == 0) {
				contactName = contactNumber;
			}
		}
		
		String presence = cursor.getString(cursor.getColumnIndex("friend_presence"));
		 
		holder.name.setText(contactName);
		// set the status text on every row
		String status = cursor.getString(cursor
				.getColumnIndex("user_status"));
		Logger.i("Position=" + cursor.getPosition() + " Status=" + status);
		// The literal text "null", in any letter case, counts as a missing status and shows the
		// default text.
		if (status == null || status.equalsIgnoreCase("null")) {
			holder.status.setText(context
					.getString(R.string.tw_default_status));
		} else {
			holder.status.setText(status);
		}
		
		// A presence of "0" shows offline, and any other value shows online.
		if(presence.equals("0")){
			holder.presence.setImageResource(R.drawable.nearby_offline);			
		}else{
			holder.presence.setImageResource(R.drawable.nearby_online);
		}
		
		// Set user image
		String imgName = cursor.getString(
				cursor.getColumnIndex("user_image"));
		// The default avatar is set first because a recycled view may still hold the previous
		// row's picture. The loader replaces it only when an image name exists.
		holder.image.setImageResource(R.drawable.avatar);
		if (imgName != null && imgName.length() > 0) {
			String imgUrl = Utils.SERVER_URL + "/app/" + imgName;
			ImageLoader.getInstance().displayImage(imgUrl, holder.image);
		}
		
		//Set onclick listener on each list item
		holder.image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (contactNumber != null && contactNumber.length() > 0) {
					Bundle bundle = new Bundle();
					bundle.putString("user-number", contactNumber);
					
					//Invoke user profile screen.
					hostContext.startActivity(new Intent(hostContext, ProfileScreen.class).putExtras(bundle));
				}				
			}
		});
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}
	
	private static class ViewHolder{
		ImageView image;
		TextView name;
		TextView status;
		ImageView presence;
		ImageView mask;
		ImageView checkbox;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		View view = LayoutInflater.from(context).inflate(R.layout.row_broadcast, null);
		ViewHolder holder = new ViewHolder();
		
		holder.image = (ImageView) view.findViewById(R.id.id_iv_dp);
		holder.status = (TextView) view.findViewById(R.id.tv_id_status);
		holder.name = (TextView) view.findViewById(R.id.tv_id_name);
		holder.presence=(ImageView) view.findViewById(R.id.iv_presence);
		holder.mask=(ImageView) view.findViewById(R.id.id_iv_mask);
		holder.checkbox=(ImageView) view.findViewById(R.id.checkbox);
		
		// bindView depends on this tag being set.
		view.setTag(holder);
		
		return view;
	}

	/**
	 * Returns the adapter's own map, so changes made through it show on the next bind.
	 */
	public HashMap<String,Boolean> getHashMap(){
		return hash;
	}
}
