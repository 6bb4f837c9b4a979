/*
 * Binds a list of Post objects to row_post views for a feed list. Each row shows the author,
 * avatar, time, comment count and either a picture with a caption or plain body text. Tapping a
 * whole row does nothing. Instead, getView attaches click listeners to the avatar, the post
 * picture, the more-options icon and the comment count. These hand off to the IPostCallback, an
 * external image viewer or CommentsActivity. Image URLs are built by joining Utils.SERVER_URL,
 * "/solvora/" and the path stored on the post.
 */
package com.solvora.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.listners.EditPostCallback;
import com.solvora.model.Post;
import com.solvora.network.Utils;
import com.solvora.ui.CommentsActivity;
import com.solvora.ui.IPostCallback;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.SquareFrameLayout;
import com.solvora.util.TimeFormatUtils;

import java.util.ArrayList;

public class PostsAdapter extends BaseAdapter implements ListAdapter {
	
	Context context;
	LayoutInflater inflater;
	/**
	 * Holds the caller's list itself rather than a copy, so getCount and getView see whatever the
	 * list holds when the list view asks. It must not be null, since getCount calls size() on it.
	 */
	ArrayList<Post> posts=null;
	private ImageLoader mImageLoader;
	
	private IPostCallback postCallback;
    private EditPostCallback mEditPostCallback;
	
	public PostsAdapter(Context context, ArrayList<Post> posts,
			String priceUnit, IPostCallback callback,
            EditPostCallback editPost) {
		this.context = context;
		this.posts      = posts;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = ImageLoader.getInstance();
		postCallback = callback;
        mEditPostCallback=editPost;
	}
	
	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public Object getItem(int position) {
		return posts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Rows are not selectable as whole items; all interaction goes through the listeners
		// getView sets on child views.
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_post, null);
		}
		
		SquareFrameLayout pic = (SquareFrameLayout) convertView.findViewById(R.id.fl_postPic);
		final Post post     = posts.get(position);
		ImageView pp  = (ImageView) convertView.findViewById(R.id.iv_dp);
		// Listeners are replaced on every call, because a recycled convertView still carries the
		// listener bound to the post it showed before.
		pp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postCallback.onPostDpClicked(post.userNumber);
			}
		});
		
		ImageView postPic = (ImageView) convertView.findViewById(R.id.iv_postPic);
		postPic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				// Hands the full image URL to whichever app handles ACTION_VIEW for an image MIME
				// type.
				i.setDataAndType(Uri.parse(Utils.SERVER_URL + "/solvora/"+post.postImage), "image/*");
				v.getContext().startActivity(i);
			}
		});

		ImageView moreOptionsImg=(ImageView) convertView.findViewById(R.id.ivPostMoreOptions);

        // Only the author of a post gets the more-options menu
        if (post.userNumber.equals(PreferenceUtils.getFromPrefs(context, "user-name", ""))) {
            moreOptionsImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    postCallback.onPostMoreOptionsClicked(v, post, mEditPostCallback);
                }
            });
        } else {
            // Clearing is needed because a recycled row may still hold the listener from one of
            // the author's own posts.
            moreOptionsImg.setOnClickListener(null);
        }


		TextView author = (TextView) convertView.findViewById(R.id.tv_author);
		TextView time   = (TextView) convertView.findViewById(R.id.tv_time);
		TextView postContent = (TextView) convertView.findViewById(R.id.tv_postContent);
		TextView caption = (TextView) convertView.findViewById(R.id.tv_caption);
		TextView commentCount   = (TextView) convertView.findViewById(R.id.tv_CommentCount);
		RegisterClickListenerForComments(commentCount, post);
		mImageLoader.displayImage(Utils.SERVER_URL + "/solvora/"+post.userPicture, pp);
		// A picture counts as present only if postImage is non-null, non-empty and not the literal
		// text "null" in any case. For example, "null" or "NULL" takes the text-only branch, which
		// hides the square frame and caption and shows the body text.
		if(post.postImage != null&&post.postImage.length()>0&&!post.postImage.equalsIgnoreCase("null")){
		    postPic.setVisibility(View.VISIBLE);
		    mImageLoader.displayImage(Utils.SERVER_URL + "/solvora/"+post.postImage, postPic);
		    caption.setText(post.postText);
		    caption.setVisibility(View.VISIBLE);
		    postContent.setVisibility(View.GONE);
		    pic.setVisibility(View.VISIBLE);
		}else{
            pic.setVisibility(View.GONE);

		    postPic.setVisibility(View.GONE);
		    postContent.setText(post.postText);
		    postContent.setVisibility(View.VISIBLE);
		    caption.setVisibility(View.GONE);
		}
		author.setText(post.userName);
		time.setText(TimeFormatUtils.convertUNIXToWords(post.timestamp));
		
		postContent.setText(post.postText);
		// A count of 3 shows as "3 Comments".
		commentCount.setText(post.postCommentCount+" Comments");
		return convertView;
	}
	
    /**
     * Opens CommentsActivity for this post, passing its id as a string under key-post-id and
     * key-open-profile set to true.
     */
    private void RegisterClickListenerForComments(TextView cmntTv, final Post post) {
        cmntTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(context, CommentsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("key-post-id", ""+post.id);
				bundle.putBoolean("key-open-profile", true);
				intent.putExtras(bundle);
				v.getContext().startActivity(intent);
            }
        });
    }
}
