/*
 * Shows a list of strings as outgoing chat messages, one per row of the row_chat layout. The
 * constructor and updateDataModel copy the given strings into the adapter's own list, and getCount
 * and getView read only that list, not the array handed to ArrayAdapter. getView sets the message
 * text and then sets the visibility of every other part of the row, so only the outgoing message
 * block is shown.
 */
package com.solvora.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvora.R;

import java.util.ArrayList;

public class BroadcastAdapter extends ArrayAdapter<String>
{
	private Context mContext;
	private ArrayList<String> messages;
	private String userNumber = "";

	public BroadcastAdapter(Context context, ArrayList<String> values) {
		// ArrayAdapter gets an array of nulls the same length as values, plus resource 0. getView
		// inflates its own layout and reads messages, so neither is used for display, and
		// super.getItem returns null at every position.
		super(context, 0, new String[values.size()]);

		// Copying all the elements of the passed list to the local array list.
		this.mContext = context;
		messages = new ArrayList<String>();
		// Because the strings are copied, later edits to the caller's list do not reach the
		// adapter.
		for(int i = 0; i < values.size(); i++)
			messages.add(values.get(i));
	}

	/**
	 * Replaces the adapter's contents with a copy of values. The list redraws only once
	 * notifyDataSetChanged is called, and this method does not call it.
	 */
	public void updateDataModel(ArrayList<String> values)
	{
		messages.clear();
		for(int i = 0; i < values.size(); i++)
			messages.add(values.get(i));
	}

	public void setUserNumber(String userNumber)
	{
		this.userNumber = userNumber;
	}

	@Override
	public int getCount() {
		// The count comes from messages, so after updateDataModel it follows the new list: three
		// strings give three rows, even though the array given to the superclass keeps its
		// original length.
		return messages.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String modelObject = messages.get(position);

		View rowView = convertView;
		if(rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			rowView = inflater.inflate(R.layout.row_chat, parent, false);
		}

		TextView tv_MyMessage = (TextView)rowView.findViewById(R.id.id_tv_MyMessage);
		tv_MyMessage.setText(modelObject);

		// Each call hides every part except the outgoing text block and shows that block, so a
		// recycled row looks the same whatever its earlier state.
		RelativeLayout myFileContainer = (RelativeLayout)rowView.findViewById(R.id.MyfileTypeContainer);
		myFileContainer.setVisibility(View.GONE);

		RelativeLayout userFileContainer = (RelativeLayout)rowView.findViewById(R.id.UserfileTypeContainer);
		userFileContainer.setVisibility(View.GONE);

		ImageView myDownloadIcon = (ImageView)rowView.findViewById(R.id.id_iv_PlayOrDownload);
		myDownloadIcon.setVisibility(View.GONE);

		ImageView myFileTypeIcon = (ImageView)rowView.findViewById(R.id.id_iv_MyFileType);
		myFileTypeIcon.setVisibility(View.GONE);

		TextView myFileSize = (TextView)rowView.findViewById(R.id.id_tv_MyFileSize);
		myFileSize.setVisibility(View.GONE);


		ImageView userDownloadIcon = (ImageView)rowView.findViewById(R.id.id_iv_userPlayOrDownload);
		userDownloadIcon.setVisibility(View.GONE);

		ImageView userFileTypeIcon = (ImageView)rowView.findViewById(R.id.id_iv_UserFileType);
		userFileTypeIcon.setVisibility(View.GONE);

		TextView userFileSize = (TextView)rowView.findViewById(R.id.id_tv_UserFileSize);
		userFileSize.setVisibility(View.GONE);

		LinearLayout myMessageLayout = (LinearLayout)rowView.findViewById(R.id.id_rl_MyChatRow);
		myMessageLayout.setVisibility(View.VISIBLE);

		LinearLayout userMessageLayout = (LinearLayout)rowView.findViewById(R.id.id_ll_UserChatRow);
		userMessageLayout.setVisibility(View.GONE);

		ImageView myPreviewImage = (ImageView)rowView.findViewById(R.id.id_iv_MyPreview);
		myPreviewImage.setVisibility(View.GONE);
		
		TextView userMessageText = (TextView)rowView.findViewById(R.id.id_tv_UserMessage);
		userMessageText.setVisibility(View.GONE);
		
		ImageView userPreviewImage = (ImageView)rowView.findViewById(R.id.id_iv_UserPreview);
		userPreviewImage.setVisibility(View.GONE);
		
		TextView userMessageTime = (TextView)rowView.findViewById(R.id.id_tv_UserChatTime);
		userMessageTime.setVisibility(View.GONE);
		
		TextView myMessageTime = (TextView)rowView.findViewById(R.id.id_tv_MyChatTime);
		myMessageTime.setVisibility(View.GONE);
		
		ImageView userImage = (ImageView)rowView.findViewById(R.id.id_iv_UserPic);
		userImage.setVisibility(View.GONE);
		
		TextView messageStatus = (TextView)rowView.findViewById(R.id.id_iv_MyChatStatus);
		messageStatus.setVisibility(View.GONE);
		
		ProgressBar progressBar = (ProgressBar)rowView.findViewById(R.id.id_pb_my);
		progressBar.setVisibility(View.GONE);
		
		ProgressBar progressBarReceive = (ProgressBar)rowView.findViewById(R.id.id_pb_user);
		progressBarReceive.setVisibility(View.GONE);
		
		ImageView myPlayIcon = (ImageView)rowView.findViewById(R.id.id_iv_MyPlayIcon);
		myPlayIcon.setVisibility(View.GONE);
		
		ImageView userPlayIcon = (ImageView)rowView.findViewById(R.id.id_iv_UserPlayIcon);
		userPlayIcon.setVisibility(View.GONE);
		
		// The date header is hidden as well, so no row shows a date separator.
		TextView headerDate = (TextView)rowView.findViewById(R.id.id_header_date);
		headerDate.setVisibility(View.GONE);
		
		return rowView;
	}
}
