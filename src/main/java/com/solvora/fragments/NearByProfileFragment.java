/*
 * Shows another user's profile and their timeline posts, and lets the viewer message them or send
 * a friend request. The profile comes from the local database when cached and from the server
 * otherwise, while the timeline is always fetched. The counter apiCalling tracks outstanding
 * requests. Each result or timeout decrements it, and once it reaches zero isLoading clears and
 * the action-bar loader GIF stops. Once stopped, the loader works as a refresh button that re-runs
 * both requests. Friend actions either send IM presence packets or delegate to
 * ProfileFragment.addAsFriend, and they keep the cached StructUser's status in step.
 */
package com.solvora.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.db.AppContactsData;
import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.listners.ApiResultListener;
import com.solvora.model.Post;
import com.solvora.model.Profile;
import com.solvora.model.StructUser;
import com.solvora.network.NetworkHelper;
import com.solvora.network.Utils;
import com.solvora.ui.CommentsActivity;
import com.solvora.ui.GifDecoderView;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.SquareFrameLayout;
import com.solvora.util.TimeFormatUtils;
import com.solvora.util.ToastNotifUtils;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearByProfileFragment extends Fragment implements OnClickListener, ApiResultListener {

	/**
	 * Argument keys written by getInstance and read back in onCreateView; the username key is also
	 * reused as a parameter name in the getprofile request.
	 */
	private final static String KEY_ARGS_FRIEND_USERNAME = "friend_username";
	private final static String KEY_ARGS_FRIEND_DISTANCE = "distance";
	private LinearLayout ll_message, ll_AboutMe, friendsContainer;
	private FragmentActivity mActivity;
	private ImageView ivDp;
	private TextView tvAbout, tvUserStatus, tvLikes, tvHates, tvAge, tvDistance, tvName;
	private String friend_distance;
	GifDecoderView loaderView = null;
	private LinearLayout postsContainer;

	public NearByProfileFragment() {
	}

	private Profile profile;
	/**
	 * Starts true so that a menu built before any request finishes shows the loader spinning.
	 */
	private boolean isLoading = true;
	/**
	 * Number of server requests still pending; both request paths share it, so loading ends only
	 * after the last one answers.
	 */
	private int apiCalling = 0;
	private String friend_username = "";
	private StructUser user = null;

	/**
	 * The distance stays a string here and is parsed into kilometres only in PopulateProfile.
	 */
	public static NearByProfileFragment getInstance(String friendID, String distance) {
		NearByProfileFragment fragment = new NearByProfileFragment();
		Bundle args = new Bundle();
		args.putString(KEY_ARGS_FRIEND_USERNAME, friendID);
		args.putString(KEY_ARGS_FRIEND_DISTANCE, distance);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this call onCreateOptionsMenu would not run, and the loader GIF would never be
		// set up.
		setHasOptionsMenu(true);
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frag_nearby_profile, null);
		mActivity = getActivity();
		postsContainer = (LinearLayout) view.findViewById(R.id.ll_posts_container);
		friendsContainer = (LinearLayout) view.findViewById(R.id.ll_friends_container);
		friend_username = getArguments().getString(KEY_ARGS_FRIEND_USERNAME);
		friend_distance = getArguments().getString(KEY_ARGS_FRIEND_DISTANCE);
		DBHelper dbHelper = DBHelper.getInstance();
		// Every later friend-status check reads this cached contact record: the label, the message
		// flow and the friend-request flow.
		user = dbHelper.getUser(friend_username);
		LinearLayout toolbar_profile_actions = (LinearLayout) view.findViewById(R.id.ll_profile_actions);
		String loginedInUserNumber = PreferenceUtils.getFromPrefs(inflater.getContext(), "user-name", null);
		// When the viewer opens their own profile, the action row is hidden and none of the friend
		// or message listeners are attached.
		if (friend_username.equals(loginedInUserNumber)) {
			toolbar_profile_actions.setVisibility(View.GONE);
		} else {
			toolbar_profile_actions.setVisibility(View.VISIBLE);
			TextView tvAboutMe = (TextView) view.findViewById(R.id.tv_AboutMe);
			handleFriendStatus(view);
			TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
			tvMessage.setOnClickListener(this);
			tvAboutMe.setOnClickListener(this);
			view.findViewById(R.id.ll_parent_favs_container).setVisibility(View.GONE);
			view.findViewById(R.id.ll_parent_friends_container).setVisibility(View.GONE);
		}

		ll_AboutMe = (LinearLayout) view.findViewById(R.id.ll_about_me);
		ll_message = (LinearLayout) view.findViewById(R.id.llMessageToStranger);
		Button btnSend = (Button) view.findViewById(R.id.btnSendMessageToStranger);
		btnSend.setOnClickListener(this);
		InitializeViews(view);
		// A missing profile, or one whose ID is -1, is treated as not cached and triggers a server
		// fetch; otherwise the cached profile is shown immediately.
		profile = DBHelper.getInstance().getProfile(friend_username);

		if (profile == null || profile.getID() == -1) {
			getProfile();
		} else {
			PopulateProfile();
		}
		// The timeline is requested on every view creation, whether or not the profile came from
		// the cache.
		getTimeline();
		return view;
	}

	private void getProfile() {
		Bundle args = new Bundle();
		args.putString("api", "getprofile");
		args.putString(KEY_ARGS_FRIEND_USERNAME, friend_username);
		// Incremented before the request starts. With both calls in flight it reads 2, so when the
		// profile answers first it drops to 1 and the loader keeps spinning until the timeline
		// also answers.
		apiCalling++;
		isLoading = true;
		// This can run before the menu exists, when loaderView is still null; loadMenuLoader later
		// picks up isLoading instead.
		refereshABMenu();
		NetworkHelper.GetProfileAPI(mActivity, args, this, false);
	}

	private void handleFriendStatus(View view) {
		TextView tvAddAsFriend = (TextView) view.findViewById(R.id.tv_add_as_friend);
		// Only the request-sent status changes the label; every other status keeps the text from
		// the layout.
		if (user.status == AppContactsData.FS_REQUEST_SENT) {
			tvAddAsFriend.setText("Request sent");
		}
		tvAddAsFriend.setOnClickListener(this);
	}

	private void getTimeline() {
		String loginedInUserNumber = PreferenceUtils.getFromPrefs(mActivity, "user-name", "");
		Bundle bundle = new Bundle();
		bundle.putString("api", "gettimeline");
		bundle.putString("username", loginedInUserNumber);
		bundle.putString("username_friend", friend_username);
		apiCalling++;
		isLoading = true;
		refereshABMenu();
		// Uses its own listener because the fragment's onApiResult parses profile responses and
		// would misread a timeline reply.
		NetworkHelper.GetTimelineAPI(mActivity, bundle, new ApiResultListener() {
			@Override
			public void onTimeOut() {
				apiCalling--;
				if (apiCalling <= 0) {
					isLoading = false;
					refereshABMenu();
				}
			}

			@Override
			public void onError(String error) {

			}

			@Override
			public void onApiResult(String Result) {
				try {
					JSONObject object = new JSONObject(Result);
					JSONArray jsonArray;
					// A reply without post_object becomes an empty array, so PopulatePosts just
					// clears the container.
					jsonArray = object.optJSONArray("post_object") != null ? object.optJSONArray("post_object") : new JSONArray();
					ArrayList<Post> posts = parsePosts(jsonArray);
					PopulatePosts(posts, postsContainer);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The decrement runs even when parsing threw, so a malformed reply still counts as
				// finished.
				apiCalling--;
				if (apiCalling <= 0) {
					isLoading = false;
					refereshABMenu();
				}
			}
		}, false);

	}

	/**
	 * A null array yields an empty list. Missing keys fall back to optLong/optInt zero or an empty
	 * string, but an element that is not an object makes getJSONObject throw. The coordinate key
	 * is read exactly as spelled.
	 */
	static ArrayList<Post> parsePosts(JSONArray jsonarr) throws JSONException {
		ArrayList<Post> posts = new ArrayList<Post>();
		Post post = null;
		if (jsonarr != null) {
			for (int i = 0; i < jsonarr.length(); i++) {
				post = new Post();
				JSONObject object = jsonarr.getJSONObject(i);
				post.id = object.optLong("id");
				post.userId = object.optLong("user_id");
				post.postText = object.optString("post_text");
				post.userNumber = object.optString("username");
				post.postImage = object.optString("post_img");
				post.postCommentCount = object.optInt("comment_count");
				post.latitude = object.optString("latitude");
				post.longititude = object.optString("longititude");
				post.timestamp = object.optLong("timestamp");
				post.updatedTime = object.optLong("updated_time");
				post.userName = object.optString("name");
				post.userPicture = object.optString("picture");
				posts.add(post);
			}
		}
		return posts;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast in setTitle requires an AppCompatActivity host; any other Activity would throw
		// ClassCastException.
		setTitle(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first removes items contributed by the host, so only this fragment's menu with
		// the loader item is shown.
		menu.clear();
		inflater.inflate(R.menu.menu_nearbyprofile, menu);
		loadMenuLoader(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void setTitle(Activity activity) {
		AppCompatActivity bcActivity = (AppCompatActivity) activity;
		ActionBar appcompatActionBar = bcActivity.getSupportActionBar();
		if (appcompatActionBar != null) {
			appcompatActionBar.setTitle("Profile");
		}
	}

	/**
	 * Runs each time the menu is rebuilt. It rebinds loaderView, attaches the refresh click
	 * handler and matches the GIF to the current isLoading value.
	 */
	private void loadMenuLoader(Menu menu) {
		MenuItem item_menu_loader = menu.findItem(R.id.id_menu_loader);
		View view_menu_loader = MenuItemCompat.getActionView(item_menu_loader);
		if (view_menu_loader != null) {
			loaderView = (GifDecoderView) view_menu_loader.findViewById(R.id.ivABLoader);
			handleClickListnerForLoader();
			loaderView.setReplaceWithRefresh(true);
			if (loaderView != null && isLoading) {
				loaderView.playGif();
			} else {
				if (loaderView != null && !isLoading) {
					loaderView.stopPlaying();
				}
			}
		}
	}

	private void refereshABMenu() {
		// The isPlaying check keeps a second pending request from restarting an animation that is
		// already running.
		if (loaderView != null && isLoading && !loaderView.isPlaying()) {
			loaderView.playGif();
		} else {
			if (loaderView != null && !isLoading) {
				loaderView.stopPlaying();
			}
		}
	}

	private void handleClickListnerForLoader() {
		loaderView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while loading. The counter is reset to 0 before the two
				// calls, so it climbs back to exactly 2.
				if (!loaderView.isPlaying()) {
					isLoading = true;
					refereshABMenu();
					apiCalling = 0;
					getProfile();
					getTimeline();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private void InitializeViews(View view) {
		tvAbout = (TextView) view.findViewById(R.id.tv_about);
		tvAge = (TextView) view.findViewById(R.id.tv_age);
		tvLikes = (TextView) view.findViewById(R.id.tv_likes);
		tvHates = (TextView) view.findViewById(R.id.tv_hates);
		tvDistance = (TextView) view.findViewById(R.id.tv_distance);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		ivDp = (ImageView) view.findViewById(R.id.iv_dp);
		tvUserStatus = (TextView) view.findViewById(R.id.tv_user_status);
	}

	/**
	 * Rebuilds the list from scratch on each call. Image URLs are formed from SERVER_URL,
	 * "/solvora/" and the relative path sent by the server.
	 */
	private void PopulatePosts(ArrayList<Post> posts, LinearLayout postsContainer) {
		postsContainer.removeAllViews();
		LayoutInflater inflaterr = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ImageLoader imageLoader = ImageLoader.getInstance();

		for (int i = 0; i < posts.size(); i++) {
			final Post post = posts.get(i);
			View v = inflaterr.inflate(R.layout.row_post, null);
			SquareFrameLayout flPostPic = (SquareFrameLayout) v.findViewById(R.id.fl_postPic);
			ImageView ivPicture = (ImageView) v.findViewById(R.id.iv_dp);
			ImageView ivPostPicture = (ImageView) v.findViewById(R.id.iv_postPic);
			TextView tvAuthor = (TextView) v.findViewById(R.id.tv_author);
			TextView tvTitle = (TextView) v.findViewById(R.id.tv_caption);
			TextView tvTime = (TextView) v.findViewById(R.id.tv_time);
			TextView tvContent = (TextView) v.findViewById(R.id.tv_postContent);
			TextView tvCommentCount = (TextView) v.findViewById(R.id.tv_CommentCount);
			imageLoader.displayImage(Utils.SERVER_URL + "/solvora/" + post.userPicture, ivPicture);
			// A post counts as having an image unless the path is null, empty or the literal text
			// "null". With an image, the text becomes a caption over the picture; without one, it
			// becomes the body and the picture frame is hidden.
			if (post.postImage != null && post.postImage.length() > 0 && !post.postImage.equalsIgnoreCase("null")) {
				ivPostPicture.setVisibility(View.VISIBLE);
				imageLoader.displayImage(Utils.SERVER_URL + "/solvora/" + post.postImage, ivPostPicture);
				tvTitle.setText(post.postText);
				tvTitle.setVisibility(View.VISIBLE);
				tvContent.setVisibility(View.GONE);
				flPostPic.setVisibility(View.VISIBLE);
			} else {
				flPostPic.setVisibility(View.GONE);
				ivPostPicture.setVisibility(View.GONE);
				tvContent.setText(post.postText);
				tvContent.setVisibility(View.VISIBLE);
				tvTitle.setVisibility(View.GONE);
			}
			tvAuthor.setText(post.userName);
			tvTime.setText(TimeFormatUtils.convertUNIXToWords((post.timestamp)));
			tvContent.setText(post.postText);
			// For example, a comment_count of 3 shows as "3 Comments", and a missing count shows
			// "0 Comments".
			tvCommentCount.setText(post.postCommentCount + " Comments");
			registerForCommentsClick(tvCommentCount, post);
			postsContainer.addView(v);
		}
	}

	/**
	 * The post ID travels as a string extra, and key-open-profile is set to false.
	 */
	private void registerForCommentsClick(TextView tvCommentCount, final Post post) {
		tvCommentCount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, CommentsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("key-post-id", "" + post.id);
				bundle.putBoolean("key-open-profile", false);
				intent.putExtras(bundle);
				mActivity.startActivity(intent);
			}
		});

	}

	/**
	 * Receives only the getprofile reply started by getProfile. The parsed profile is saved so the
	 * next view of it comes from the cache, and the views are filled only while the fragment is
	 * visible and not being removed.
	 */
	@Override
	public void onApiResult(String Result) {
		try {
			profile = Methods.ParseProfileResponse(new JSONObject(Result), friend_username);
			DBHelper.getInstance().saveProfile(profile);
			if (!isRemoving() && isVisible())
				PopulateProfile();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		apiCalling--;
		if (apiCalling <= 0) {
			isLoading = false;
			refereshABMenu();
		}
	}

	private void PopulateProfile() {
		tvName.setText(profile.getName());
		tvLikes.setText(profile.getBirthdays());
		// The null check comes before equals, so a missing distance hides the field instead of
		// throwing. A distance of "0" or "" also hides it.
		if (friend_distance != null && !friend_distance.equals("0") && friend_distance.length() != 0) {
			// Rounds to two decimals: "1.23456" times 100 is 123.456, which rounds to 123 and
			// divides back to 1.23, giving "1.23 km away".
			double distanceDouble = Math.round((Double.parseDouble(friend_distance)) * 100.0) / 100.0;
			String distanceText = distanceDouble + " km away";
			tvDistance.setText(distanceText);
		} else {
			tvDistance.setVisibility(View.GONE);
		}

		ImageLoader.getInstance().displayImage(Utils.SERVER_URL + "/solvora/" + profile.getImg(), ivDp);

	}

	@Override
	public void onTimeOut() {
		apiCalling--;
		if (apiCalling <= 0) {
			isLoading = false;
			refereshABMenu();
		}
	}

	@Override
	public void onError(String error) {

	}

	@Override
	public void onClick(View v) {
		// The About and Message tabs toggle which of the two panels is visible; the friend and
		// send buttons go to their handlers.
		switch (v.getId()) {

		case R.id.tv_AboutMe:
			ll_AboutMe.setVisibility(View.VISIBLE);
			ll_message.setVisibility(View.GONE);
			break;
		case R.id.tv_message:
			ll_message.setVisibility(View.VISIBLE);
			ll_AboutMe.setVisibility(View.GONE);
			break;
		case R.id.tv_add_as_friend:
			onClickFriendStatus(v);
			break;
		case R.id.btnSendMessageToStranger:
			sendMessageToStranger();
			break;
		}
	}

	/**
	 * Sends the trimmed text with a "subscription->" prefix over IM, and only when the IM
	 * connection is up. Empty input does nothing.
	 */
	private void sendMessageToStranger() {
		TextView tvMessage = (EditText) ll_message.findViewById(R.id.etMessageToStranger);
		String message = tvMessage.getText().toString().trim();
		ArrayList<String> msgs = null;
		if (message.length() != 0) {
			message = "subscription->" + message;
			IMHandler mIMHandler = IMHandler.getInstance();
			if (!mIMHandler.isIMConnected()) {
				ToastNotifUtils.showToastMessage(mActivity, getString(R.string.toast_not_connected));
			} else {
				try {
					mIMHandler.sendMessage(friend_username, message, msgs, true);
					// A first message to a contact still in the initial status also sends a friend
					// request.
					if (user.status == AppContactsData.FS_INITIAL) {
						addAsFriend();
					}
					ToastNotifUtils.showToastMessage(mActivity, getString(R.string.toast_message_sent));
					tvMessage.setText("");
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A request already on record only raises a toast; otherwise the request is sent and the label
	 * is changed to match.
	 */
	private void onClickFriendStatus(View v) {
		if (user.status == AppContactsData.FS_REQUEST_SENT) {
			ToastNotifUtils.showToastMessage(mActivity, getString(R.string.toast_request_already_sent));
		} else {
			addAsFriend();
			((TextView) v).setText("Request sent");
			ToastNotifUtils.showToastMessage(mActivity, getString(R.string.toast_request_sent));
		}

	}

	private void addAsFriend() {
		DBHelper dbHelper = DBHelper.getInstance();
		// Status 2 is answered with a subscribed and then a subscribe presence and stored as 3.
		// Any other status sends a friend request as ProfileFragment does (pending, status 1).
		if (user.status == AppContactsData.FS_REQUEST_RECEIVED) {
			user.status = AppContactsData.FS_FRIEND;
			IMHandler mHandler = IMHandler.getInstance();
			mHandler.sendPresencePacket(friend_username, org.jivesoftware.smack.packet.Presence.Type.subscribed);
			mHandler.sendPresencePacket(friend_username, org.jivesoftware.smack.packet.Presence.Type.subscribe);
			ContentValues cv = new ContentValues();
			cv.put("friend_status", AppContactsData.FS_FRIEND);
			// The contact row is matched on user.usernumber, so the stored status agrees with the
			// in-memory one set above.
			dbHelper.updateInDB("tb_contact_data", cv, "contact_e_number", user.usernumber);
		} else {
			ProfileFragment.addAsFriend(mActivity, friend_username, profile.getName(), null);
			// The contact is re-read so that later status checks in this fragment see whatever
			// status addAsFriend stored.
			user = dbHelper.getUser(friend_username);
		}
	}

	/**
	 * Stacks the given fragment over this one in frame_container and adds it to the back stack.
	 * commitAllowingStateLoss lets the commit go through after state is saved, at the cost of the
	 * transaction possibly being lost if the activity is restored.
	 */
	public void showFragment(Fragment fragment) {
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.frame_container, fragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commitAllowingStateLoss();
	}

}
