/*
 * Shows a list of Comment objects in row_comment rows, reusing recycled views through a
 * CommentsViewHolder kept in each view's tag. The list given to the constructor is held by
 * reference, and getCount reads its size. For each position, getView requests the author picture
 * from the server media path and sets the time in words, the author name and the text.
 */
package com.solvora.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.model.Comment;
import com.solvora.model.CommentsViewHolder;
import com.solvora.network.Utils;
import com.solvora.util.TimeFormatUtils;

import java.util.ArrayList;

public class CommentsAdapter extends BaseAdapter {

	ArrayList<Comment> comments = null;
	Context context;
	LayoutInflater inflater; 
	private ImageLoader mImageLoader;
	public CommentsAdapter(ArrayList<Comment> comments, Context ctx) {
		this.comments = comments;
		this.context = ctx;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = ImageLoader.getInstance();

	}
	
	@Override 
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		CommentsViewHolder holder = null;
		// A view is inflated and its children looked up only when no recycled view is passed in.
		// Otherwise the holder from the recycled view's tag is reused.
		if (view == null) {
			holder = new CommentsViewHolder();
			view = inflater.inflate(R.layout.row_comment, null);
			holder.ivPic = (ImageView) view.findViewById(R.id.iv_dp);
			holder.tvName = (TextView) view.findViewById(R.id.tv_author);
			holder.tvText = (TextView) view.findViewById(R.id.tv_text);
			holder.tvTime = (TextView)view.findViewById(R.id.tv_time);
			holder.flPic = (FrameLayout)view.findViewById(R.id.fl_dp);
			view.setTag(holder);
		}
		else
			holder = (CommentsViewHolder) view.getTag();

		mImageLoader.displayImage(Utils.SERVER_URL + "/media/"+comments.get(index).picture, holder.ivPic);
		holder.tvTime.setText(TimeFormatUtils.convertUNIXToWords(comments.get(index).timestamp));
		holder.tvName.setText(comments.get(index).authorName);
		holder.tvText.setText(comments.get(index).text);
		
		// The whole comment is stored on the picture frame under the iv_dp key, so code handling
		// that frame can read which comment the row shows.
		holder.flPic.setTag(R.id.iv_dp, comments.get(index));
		return view;
	}

}
