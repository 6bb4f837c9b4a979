/*
 * Shows StructUser items in view_nearby_friend_item views, keeping the same list it passes to
 * ArrayAdapter. getView reuses views through a tagged ViewHolder and requests each user's appImage
 * from the server media path. It then shows the userName in the distanceText view and picks an
 * online or offline icon from presence.
 */
package com.solvora.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.model.StructUser;
import com.solvora.network.Utils;

import java.util.ArrayList;

public class NearbyFriendsAdapter extends ArrayAdapter<StructUser> {
	ArrayList<StructUser> users = null;
	ImageLoader imageLoader;
	public NearbyFriendsAdapter(Context context, int resource,
			int textViewResourceId, ArrayList<StructUser> objects) {
		super(context, resource, textViewResourceId, objects);
		this.users = objects;
		this.imageLoader = ImageLoader.getInstance();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are inflated and their children looked up only when no recycled view is given.
		// Otherwise the tagged holder is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_nearby_friend_item, null);
			holder.onlineImage = (ImageView)convertView.findViewById(R.id.id_nearby_iv_online);
			holder.picImage = (ImageView)convertView.findViewById(R.id.id_nearby_iv_pic);
			holder.distanceText = (TextView)convertView.findViewById(R.id.id_nearby_tv_distance);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		// Every bind requests the image again, so a recycled view is pointed at the current user's
		// picture.
		this.imageLoader.displayImage(Utils.SERVER_URL + "/media/" + users.get(position).appImage, holder.picImage);
		holder.distanceText.setText(users.get(position).userName);
		// A presence of 1 shows the online icon. Any other value, such as 0, shows the offline
		// icon.
		if (users.get(position).presence == 1) {
			holder.onlineImage.setImageResource(R.drawable.nearby_online);
		}
		else {
			holder.onlineImage.setImageResource(R.drawable.nearby_offline);
		}
		return convertView;
	}
	
	private static class ViewHolder {
		TextView distanceText = null;
		ImageView onlineImage = null;
		ImageView picImage = null;
	}
}
