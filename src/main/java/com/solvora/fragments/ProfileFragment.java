/*
 * Shows one user's profile, chosen by the number passed to getInstance, together with the actions
 * allowed on it. onViewCreated compares that number with the stored "user-name" to decide whether
 * the profile is the user's own, hides controls to match, and then fills the views from the local
 * database. When no profile is stored, it fetches one with the getprofile API, saves it and then
 * fills the views. On the user's own profile, the edit icons open the setup and status screens. On
 * another user's profile, the add action stores a pending request and sends a push through the
 * static addAsFriend. A background thread fetches last-seen text and puts it in the action-bar
 * subtitle.
 */
package com.solvora.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.db.AppContactsData;
import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.listners.ApiResultListener;
import com.solvora.model.MessageHistoryInfo;
import com.solvora.model.Profile;
import com.solvora.model.StructUser;
import com.solvora.network.NetworkHelper;
import com.solvora.network.Utils;
import com.solvora.ui.ChatScreen;
import com.solvora.ui.EditProfileScreen;
import com.solvora.ui.ProfileScreen;
import com.solvora.ui.ProfileSetupScreen;
import com.solvora.ui.StatusUpdateScreen;
import com.solvora.util.Constants;
import com.solvora.util.LeshyParser;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.PhoneNumberUtils;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;

import java.util.Random;

import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener, ApiResultListener {
	/**
	 * Argument key for the profile's number; getProfile also uses it as the request parameter
	 * name.
	 */
	private final static String KEY_ARGS_FRIEND_USERNAME = "friend_username";
	public static final String KEY_PROFILE = "key_profile";
	/**
	 * Key for where the profile was opened from, also used as the extra that tells
	 * ProfileSetupScreen the mode ("change").
	 */
	public static final String KEY_FROM = "key-from";
	private String my_username;
	private TextView tvBirthday;
	private TextView tvName;
	private TextView tvGender;
	private TextView tvPhoneNumber;
	private TextView tvStatus;
	private LinearLayout llLinkedAccountContainer;
	private TextView tvLinkedAccounts;
	/**
	 * Number of the shown profile; compared with the stored user name to set isOwnProfile.
	 */
	private String friend_username = "";
	private boolean isOwnProfile = false;
	private ImageView ivDp;
	private ImageView ivAddPhoto;
	private FragmentActivity mActivity;
	private StructUser user;
	private Profile profile;
	private ImageView ivSelectPicture;
	/**
	 * Request code handled in onActivityResult by showing the chosen local file in both image
	 * views.
	 */
	private static final int SELECT_PICTURE = 22;
	private ImageView ivEditProfile;
	private ImageView ivEditStatus;

	public static ProfileFragment getInstance(String friend_username, String aFrom) {
		ProfileFragment profileFragment = new ProfileFragment();
		Bundle args = new Bundle();
		args.putString(KEY_ARGS_FRIEND_USERNAME, friend_username);
		args.putString(KEY_FROM, aFrom);
		profileFragment.setArguments(args);
		return profileFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Expects the fragment to have been built through getInstance, because the number is read
		// from its arguments.
		friend_username = getArguments().getString(KEY_ARGS_FRIEND_USERNAME);
		setHasOptionsMenu(true);
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frag_profile, null);
		mActivity = getActivity();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// When no user name is stored, this is null, equals returns false, and the profile is
		// handled as someone else's.
		my_username = PreferenceUtils.getFromPrefs(getActivity().getApplicationContext(), "user-name", null);
		LinearLayout ll_profile_actions = (LinearLayout) view.findViewById(R.id.ll_profile_actions);
		InitializeViews(view);
		DBHelper dbHelper = DBHelper.getInstance();
		boolean isFriend = dbHelper.isFriend(friend_username);
		if (friend_username.equals(my_username)) {
			//self profile
			isOwnProfile = true;
			// The actions row is hidden in both branches; for other users, only the add-friend row
			// is shown or hidden.
			ll_profile_actions.setVisibility(View.GONE);
			llLinkedAccountContainer.setVisibility(View.GONE);
		} else {
			ll_profile_actions.setVisibility(View.GONE);
			ivSelectPicture.setVisibility(View.GONE);
			ivEditStatus.setVisibility(View.GONE);
			ivEditProfile.setVisibility(View.GONE);
			llLinkedAccountContainer.setVisibility(View.GONE);
			isOwnProfile = false;
			// The add-friend row is shown only when the local database does not mark this number
			// as a friend.
			if (isFriend) {
				view.findViewById(R.id.ll_add_friend).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.ll_add_friend).setVisibility(View.VISIBLE);
			}
		}
		// user is kept so that onClickFriendRequest can check whether a request is already
		// pending.
		user = dbHelper.getUser(friend_username);
		profile = dbHelper.getProfile(friend_username);
		// An ID of -1, like null, means no stored profile, so it is fetched from the server
		// instead.
		if (profile == null || profile.getID() == -1) {
			getProfile(friend_username);
		} else {
			PopulateProfile();
		}
	}

	private void onChangeProfile(boolean aIsDPChange) {
		// Does nothing on another user's profile; the edit icons that lead here are hidden there
		// anyway.
		if (isOwnProfile) {
			try {
				Intent intent = new Intent(getActivity(), ProfileSetupScreen.class);
				intent.putExtra(KEY_PROFILE, profile);
				intent.putExtra(KEY_FROM, "change");
				if (aIsDPChange) {
					// Added only when the picture was tapped, which separates that case from the
					// general edit icon.
					intent.putExtra("key_update_pic", true);
				}
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void onClickFriendRequest() {
		// A pending request shows a toast instead of sending a second request.
		if (user.status == AppContactsData.FS_REQUEST_SENT) {
			ToastNotifUtils.showToastMessage(mActivity, getString(R.string.toast_request_already_sent));
		} else {
			addAsFriend();
			// The "sent" toast appears as soon as the request starts, before any server reply.
			ToastNotifUtils.showToastMessage(mActivity, getString(R.string.toast_request_sent));
		}
	}

	private void addAsFriend() {
		// Passing this routes the push reply to this fragment's empty onApiResult. user is then
		// read again, so its status is FS_REQUEST_SENT and a second tap hits the check above.
		addAsFriend(getActivity(), profile.getNumber(), profile.getName(), this);
		user = DBHelper.getInstance().getUser(friend_username);
	}

	/**
	 * Stores the pending request (a tb_contact_names and a tb_contact_data row under one id) and
	 * sends it as the type-1011 push. NearByProfileFragment sends its requests through here too.
	 */
	static void addAsFriend(Activity activity, String number, String name, ApiResultListener listener) {
		DBHelper dbHelper = DBHelper.getInstance();
		// The sender's own stored profile supplies the name used in the log and in the push text.
		Profile myProfile = DBHelper.getInstance().getProfile(PreferenceUtils.getFromPrefs(activity, "user-name", null));
		Logger.i("New Friend Request " + number + " name " + myProfile.getName());
		ContentValues contentValues = new ContentValues();
		// nextInt(59000) gives 0..58999, so ids run from 40000 to 98999; they are not checked
		// against existing rows.
		int id = (new Random()).nextInt(59000) + 40000;
		contentValues.put("name_contact_id", id);
		contentValues.put("name_contact_app_user", 3);
		contentValues.put("contact_name", name);
		dbHelper.insertInDB("tb_contact_names", contentValues);
		ContentValues dataValues = new ContentValues();
		dataValues.put("data_contact_id", id);
		dataValues.put("data_contact_app_user", 1);
		dataValues.put("data_contact_data_id", 0);
		dataValues.put("contact_e_number", number);
		dataValues.put("contact_number", number);
		dataValues.put("friend_presence", 0);
		dataValues.put("friend_resource", "solvora");
		dataValues.put("friend_status", AppContactsData.FS_REQUEST_SENT);//pending
		dbHelper.insertInDB("tb_contact_data", dataValues);
		// For a sender named "Ana", the push text is "Ana sent a friend request".
		callPushApi(activity, number, myProfile.getName() + " sent a friend request", listener);
	}

	private static void callPushApi(Activity activity, String aNumber, String aMessageText, ApiResultListener listener) {
		// The number is converted to E.164 before being handed to the push API.
		String e164Number = PhoneNumberUtils.convertToE164(aNumber);
		new NetworkHelper();
		NetworkHelper.callSendPushMessageAPI(activity, e164Number, aMessageText, activity, "1011", listener);
	}

	private void getProfile(final String aFriendNumber) {
		Bundle bundle = new Bundle();
		bundle.putString("api", "getprofile");
		String friendNumber = aFriendNumber;
		// The server number needs a leading plus, so "15551234567" becomes "+15551234567" and
		// "+15551234567" is left as it is.
		if (!friendNumber.startsWith("+")) {
			friendNumber = "+" + friendNumber;
		}
		bundle.putString(KEY_ARGS_FRIEND_USERNAME, friendNumber);
		final String requestNumber = friendNumber;
		NetworkHelper.GetProfileAPI(mActivity, bundle, new ApiResultListener() {
			@Override
			public void onApiResult(String aResult) {
				try {
					JSONObject jsonObject = new JSONObject(aResult);
					// Only success equal to 1 is used; a missing key reads as 0, and the reply is
					// dropped with no message.
					if (jsonObject.optInt("success") == 1) {
						//if pass then
						profile = Methods.ParseProfileResponse(jsonObject, requestNumber);
						// The profile is saved before the check, so it is kept even when the
						// fragment is gone. The views are filled only while it is still added,
						// also when the reply comes before the view is first laid out.
						DBHelper.getInstance().saveProfile(profile);
						if (isRemoving() || !isAdded()) {
							return;
						}
						PopulateProfile();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onTimeOut() {

			}

			@Override
			public void onError(String aError) {

			}
		}, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_edit_profile:
				Intent intent = new Intent(mActivity, EditProfileScreen.class);
				// This request code is matched in onActivityResult, which reloads the profile
				// from the database on RESULT_OK.
				startActivityForResult(intent, Constants.REQ_CODE_EDIT_PROFILE);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void InitializeViews(View view) {
		// These three views exist only as click targets, so they stay local.
		ImageView ivAdd = (ImageView) view.findViewById(R.id.iv_add);
		ImageView ivPlayGame = (ImageView) view.findViewById(R.id.iv_play_game);
		ImageView ivChat = (ImageView) view.findViewById(R.id.iv_chat);
		ivSelectPicture = (ImageView) view.findViewById(R.id.iv_add_picture);
		ivEditProfile = (ImageView) view.findViewById(R.id.imgEditProfile);
		ivEditStatus = (ImageView) view.findViewById(R.id.imgEditStatus);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		tvBirthday = (TextView) view.findViewById(R.id.tv_birthday);
		tvGender = (TextView) view.findViewById(R.id.tv_gender);
		tvPhoneNumber = (TextView) view.findViewById(R.id.tv_account_number);
		tvStatus = (TextView) view.findViewById(R.id.tv_status);
		tvLinkedAccounts = (TextView) view.findViewById(R.id.tv_account);
		llLinkedAccountContainer = (LinearLayout) view.findViewById(R.id.ll_linkedAccountContainer);
		ivDp = (ImageView) view.findViewById(R.id.id_reg_iv_ProfilePic);
		ivAddPhoto = (ImageView) view.findViewById(R.id.id_ivPicBg);
		// All eight views share onClick, which dispatches on the view id.
		ivChat.setOnClickListener(this);
		ivPlayGame.setOnClickListener(this);
		ivAdd.setOnClickListener(this);
		ivAddPhoto.setOnClickListener(this);
		ivDp.setOnClickListener(this);
		ivSelectPicture.setOnClickListener(this);
		ivEditProfile.setOnClickListener(this);
		ivEditStatus.setOnClickListener(this);
		String userName = PreferenceUtils.getFromPrefs(view.getContext(), "user-name", null);
		if (friend_username.equals(userName)) {
			// update phone numbers
			DBHelper dbHelper = DBHelper.getInstance();
			String numbers = dbHelper.getNonSyncedNumbers();
			// When viewing the own profile, non-synced numbers longer than two characters are
			// looked up (api=userinfo and stored), as the notifications list does; the own
			// profile stays shown.
			if (numbers.length() > 2) {
				Bundle bundle = new Bundle();
				bundle.putString("api", "userinfo");
				bundle.putString("phonenumbers", numbers);
				NetworkHelper.GetUserProfilesAPI(mActivity, bundle, new ApiResultListener() {
					@Override
					public void onApiResult(String aResult) {
						// The reply is only parsed and stored; no view is refreshed and the
						// fragment's state is not checked.
						LeshyParser.parseUserInfoResult(aResult);
					}

					@Override
					public void onTimeOut() {
					}

					@Override
					public void onError(String aError) {
					}
				}, false);
			}
		}
	}

	private void PopulateProfile() {
		// Needs profile to be non-null and the views to be initialized, so it runs only after
		// InitializeViews.
		tvName.setText(profile.getName());
		// The title is changed only when the host is a ProfileScreen; other hosts keep their
		// title.
		if (getActivity() instanceof ProfileScreen)
			((ProfileScreen) getActivity()).updateTitle(profile.getName());
		// Each privacy flag shows the value only when it equals 1; any other value shows the
		// hidden label.
		if (profile.getShowMyBirthday() == 1) {
			tvBirthday.setText(profile.getBirthdays());
		} else {
			tvBirthday.setText(R.string.lbl_hidden);
		}
		// A gender of 0 shows "Male", and any other value shows "Female".
		tvGender.setText((profile.getGender() == 0) ? "Male" : "Female");
		if (profile.getShowMyNumber() == 1) {
			// Shows the number the fragment was opened with, not the number held in the profile.
			tvPhoneNumber.setText(friend_username);
		} else {
			tvPhoneNumber.setText(R.string.lbl_hidden);
		}
		// An empty status falls back to the default status string.
		tvStatus.setText((profile.getUser_status().length() > 0) ? profile.getUser_status() : getString(R.string.tw_default_status));
		if (profile.getShowMyPicture() == 1) {
			// With an image name "a.jpg", the URL is SERVER_URL + "/images/a.jpg". When the flag
			// is off, nothing is loaded and both views keep their current images.
			String picUrl = Utils.SERVER_URL + "/images/" + profile.getImg();
			ImageLoader.getInstance().displayImage(picUrl, ivDp);
			ImageLoader.getInstance().displayImage(picUrl, ivAddPhoto);
		}
		if (profile.getShowLastSeen() == 1) {
			//start get lastseen status for this contact
			getLastSeenStatusForContact(profile.getNumber());
		}
	}

	private void getLastSeenStatusForContact(final String number) {
		// The last-seen lookup runs off the main thread, and only the subtitle update is posted
		// back to it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String lastSeenStatus = IMHandler.getInstance().getAndSetLastActivity(number, getActivity());
				//set text on title bar
				if (lastSeenStatus.length() > 0) {
					//set title as subtitle
					if (getActivity() != null && !getActivity().isFinishing()) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked again inside the posted task because the activity may
								// finish between posting and running.
								if (getActivity() != null && !getActivity().isFinishing()) {
									ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
									assert mActionBar != null;
									mActionBar.setSubtitle(lastSeenStatus);
								}
							}
						});
					}
				}
			}
		}).start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Both picture views lead to the picture-change path, which acts only on the user's
			// own profile.
			case R.id.id_reg_iv_ProfilePic:
			case R.id.iv_add_picture:
				Logger.i("Change Picture");
				onChangeProfile(true);
				break;
			case R.id.iv_add:
				Logger.i("Add");
				onClickFriendRequest();
				break;
			case R.id.iv_play_game:
				Logger.i("Play Game");
				break;
			case R.id.iv_chat:
				Logger.i("Start Chat");
				startChat();
				break;
			case R.id.imgEditStatus:
				onChangeStatus();
				break;
			case R.id.imgEditProfile:
				Logger.i("Change Picture");
				onChangeProfile(false);
				break;
		}
	}

	private void onChangeStatus() {
		// Opens the status screen with the current profile, whose status it edits; the icon is
		// hidden on other users' profiles.
		try {
			Intent statusIntent = new Intent(getActivity(), StatusUpdateScreen.class);
			statusIntent.putExtra(KEY_PROFILE, profile);
			startActivity(statusIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startChat() {
		DBHelper dbHelper = DBHelper.getInstance();
		// The stored chat thread for this number is passed to ChatScreen as a serializable extra.
		MessageHistoryInfo historyInfo = dbHelper.getChatThread(friend_username);
		Bundle aBundle = new Bundle();
		aBundle.putSerializable(ChatScreen.KEY_THREAD, historyInfo);
		startActivity(new Intent(getActivity().getApplicationContext(), ChatScreen.class).putExtras(aBundle));
	}

	/**
	 * Receives the push reply sent by addAsFriend; the reply is not used.
	 */
	@Override
	public void onApiResult(String aResult) {

	}

	@Override
	public void onTimeOut() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for both request codes.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				String picture = getPath(data.getData());
				ImageLoader.getInstance().displayImage("file://" + picture, ivDp);
				ImageLoader.getInstance().displayImage("file://" + picture, ivAddPhoto);

			} else if (requestCode == Constants.REQ_CODE_EDIT_PROFILE) {
				// The profile is read again from the database because the edit screen saved its
				// changes there.
				profile = DBHelper.getInstance().getProfile(friend_username);
				PopulateProfile();
			}
		}
	}

	/**
	 * Returns the file path from the media DATA column, falls back to the URI's own path when the
	 * query gives no cursor, and returns null for a null URI.
	 */
	public String getPath(Uri uri) {
		String pictureUrl = null;
		if (uri != null) {
			//select image from gallery
			String[] projection = {MediaStore.Images.Media.DATA};

			Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				pictureUrl = cursor.getString(column_index);
				cursor.close();
			} else
				pictureUrl = uri.getPath();
		}

		return pictureUrl;
	}

	@Override
	public void onError(String aError) {

	}

	/**
	 * Repeats the load-or-fetch step at the end of onViewCreated without redoing the visibility
	 * setup.
	 */
	public void updateProfile() {
		DBHelper dbHelper = DBHelper.getInstance();
		profile = dbHelper.getProfile(friend_username);
		if (profile == null || profile.getID() == -1) {
			getProfile(friend_username);
		} else {
			PopulateProfile();
		}
	}
}
