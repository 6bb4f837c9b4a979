/*
 * Collects the user's name, birthday, gender and optional photo, saves them through a network
 * call, then stores the returned profile locally. The screen runs in edit mode when the "key-from"
 * extra equals "change", and otherwise pre-fills fields from KEY_FB_* extras. A photo goes through
 * a source dialog, the image chooser, onImageChosen, a crop activity, onActivityResult,
 * handleCroppedImage and then onImageSelected, which sets hasNewImage and writes the path to the
 * "user-image" preference. onClickContinue validates the fields and uploads that path, and
 * parseProfileResult persists the response and moves on. chooserType and selectedImagePath survive
 * recreation so a pending camera or gallery result can still be delivered.
 */
package com.solvora.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.SolvoraApplication;
import com.solvora.adapters.GenderAdapter;
import com.solvora.db.DBHelper;
import com.solvora.fragments.SelectPictureFragment;
import com.solvora.gcm.GcmMessageListenerService;
import com.solvora.im.IMHandler;
import com.solvora.listners.ApiResultListener;
import com.solvora.model.Profile;
import com.solvora.network.NetworkHelper;
import com.solvora.network.Utils;
import com.solvora.util.Constants;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;
import com.solvora.widgets.MyDatePickerDialog;

import eu.janmuller.android.simplecropimage.CropImage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Acts as its own image-chooser listener, picture-dialog listener (onImageSelected) and API result
 * listener, so every callback in the photo and save flows lands back on this screen.
 */
public class ProfileSetupScreen extends AppCompatActivity implements ImageChooserListener, SelectPictureFragment.PictureDialogListner, ApiResultListener {

	private ImageView ivPic;
	public static final String FOLDER_NAME = "Solvora";
	/**
	 * Initial year for the birthday picker; the year field is hidden, so only the day and month
	 * the user picks reach the label.
	 */
	private final int DEFAULT_YEAR = 1985;

	private static final int TAKE_PICTURE = 0;
	private static final int SELECT_PICTURE = 1;

	private int day;
	private int month;
	private int year;
	private TextView tvBirthday;
	private Spinner spGender;
	EditText profileNameField;
	/**
	 * Decides whether onClickContinue uploads the "user-image" path; set by setupProfile when a
	 * picture extra is present, or by onImageSelected after cropping.
	 */
	boolean hasNewImage = false;

	private ImageChooserManager imageChooserManager;
	private ProgressDialog pd = null;

	public static final String EXTRA_UPDATE_PHOTO = "key_update_pic";

	public static final String KEY_FB_NAME = "key_fb_name";
	public static final String KEY_FB_PIC = "key_fb_pic";
	public static final String KEY_FB_SEX = "key_fb_sex";
	public static final String KEY_FB_BDAY = "key_fb_bday";

	private Profile profile;

	private String[] genderOptions = null;
	/**
	 * Request code of the last chooser, 291 for gallery or 294 for camera; used with
	 * selectedImagePath to rebuild the chooser after recreation.
	 */
	private int chooserType;
	private String selectedImagePath = null;
	private String[] options = null;

	/**
	 * True only when "key-from" equals "change", ignoring case; it enables Up navigation, lets
	 * back presses through and makes showTour just finish.
	 */
	private boolean isEditMode = false;

	@Override
	public void onBackPressed() {
		// During first-time setup the back key is swallowed, so the screen is left only by saving,
		// after which showTour finishes it.
		if (isEditMode)
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// A camera or gallery result can come back to a recreated screen.
		if (bundle != null) {
			chooserType = bundle.getInt("chooser_type");
			selectedImagePath = bundle.getString("media_path");
		}
		setContentView(R.layout.frag_profile_setup);

		if (getIntent().hasExtra("key-from")) {

			if (getIntent().getStringExtra("key-from").equalsIgnoreCase("change")) {

				isEditMode = true;
			}
		}

		final Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.nav_logo);
		getSupportActionBar().setTitle(getString(R.string.app_name));

		if (isEditMode) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		initViews();

		options = new String[] { getString(R.string.hf_lbl_camera), getString(R.string.hf_lbl_gallery) };

		genderOptions = getResources().getStringArray(R.array.gender_array);

		initializeGenderSpinner();
		// Must run after initViews and initializeGenderSpinner: setProfile writes into those
		// views, and its gender selection would otherwise be reset to 2 by the spinner setup.
		setupProfile(getIntent());

		// Opens the camera/gallery choice immediately when the caller asked for a photo update.
		if (getIntent().hasExtra(EXTRA_UPDATE_PHOTO)) {

			// Load Image Update dialog
			onClickProfilePic(null);
		}

	}

	/**
	 * In edit mode the profile comes from the serialized "key_profile" extra; otherwise a new
	 * Profile is filled from the KEY_FB_* extras before both paths call setProfile.
	 */
	private void setupProfile(Intent i) {

		if (i.hasExtra("key-from") && i.getStringExtra("key-from").equalsIgnoreCase("change")) {

			((TextView) findViewById(R.id.txtNext)).setText(R.string.tw_btn_update_profile);
			getSupportActionBar().setTitle(R.string.tw_lbl_update_profile);

			// setProfile dereferences profile straight away, so edit-mode callers must supply this
			// extra.
			profile = (Profile) i.getSerializableExtra("key_profile");

			setProfile();

		} else {

			Bundle extras = getIntent().getExtras();

			if (extras != null) {

				String name = extras.getString(KEY_FB_NAME);
				String bday = extras.getString(KEY_FB_BDAY);
				String sex = extras.getString(KEY_FB_SEX);
				String pic = extras.getString(KEY_FB_PIC);

				if (profile == null) {

					profile = new Profile();
				}

				profile.setName(name);

				profile.setBirthdays(bday);

				// Gender is matched against the localized male/female strings: male maps to 0,
				// female to 1, and any other non-empty value to 2, the position onClickContinue
				// rejects. An empty or missing value leaves the Profile's own default.
				if (sex != null && sex.length() > 0) {

					if (sex.equalsIgnoreCase(getString(R.string.male))) {

						profile.setGender(0);

					} else if (sex.equalsIgnoreCase(getString(R.string.female))) {

						profile.setGender(1);

					} else {

						profile.setGender(2);
					}
				}

				// A supplied picture is marked as new and stored under "user-image", the path
				// onClickContinue uploads.
				hasNewImage = pic != null && pic.length() > 0;
				if (hasNewImage)
					PreferenceUtils.putInPrefs(this, "user-image", pic);
				profile.setImg(pic);

				setProfile();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:

				finish();

				break;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Birthdays in "MM/dd/yyyy" are shown as "dd-MMM", e.g. "07/14/1990" becomes "14-Jul". Values
	 * without "/" are shown unchanged, and a parse failure leaves the original text on the label.
	 */
	private void setProfile() {

		String name = profile.getName();
		String bday = profile.getBirthdays();
		int sex = profile.getGender();
		String pic = profile.getImg();

		if (profile.getName() != null && profile.getName().length() > 0) {

			profileNameField.setText(name);
		}

		if (bday != null && bday.length() > 0 && bday.contains("/")) {

			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			Date date = new Date();
			try {

				date = sdf.parse(bday);
				bday = DateFormat.format("dd-MMM", date).toString();

			} catch (ParseException e) {

				e.printStackTrace();
			}

		}

		tvBirthday.setText(bday);
		// The stored gender is used directly as a spinner position, so it must lie within
		// gender_array.
		spGender.setSelection(sex);

		if (pic != null && pic.length() > 0) {

			ivPic.post(new Runnable() {

				@Override
				public void run() {

					if (profile.getImg() != null && profile.getImg().startsWith("file://")) {

						ImageLoader.getInstance().displayImage(profile.getImg(), ivPic);

					} else {

						ImageLoader.getInstance().displayImage(Utils.SERVER_URL + "/solvora/" + profile.getImg(), ivPic);
					}
				}
			});

		}
	}

	private void initViews() {

		ivPic = (ImageView) findViewById(R.id.id_reg_iv_ProfilePic);
		tvBirthday = (TextView) findViewById(R.id.idtvBirthday);
		spGender = (Spinner) findViewById(R.id.idspGender);
		profileNameField = (EditText) findViewById(R.id.id_reg_et_ProfileName);
	}

	private void initializeGenderSpinner() {

		GenderAdapter spinnerArrayAdapter = new GenderAdapter(ProfileSetupScreen.this, R.layout.main_spinner_item, genderOptions);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		spGender.setAdapter(spinnerArrayAdapter);
		// Position 2 is the unselected state; onClickContinue refuses to save while it remains
		// chosen.
		spGender.setSelection(2);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Restored in onCreate so reinitializeImageChooser can rebuild the chooser if the activity
		// was destroyed while the camera or gallery was open.
		outState.putInt("chooser_type", chooserType);
		outState.putString("media_path", selectedImagePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Shows a Facebook WebDialog for the active session, with its window forced to fullscreen so
	 * the status bar is hidden.
	 */
	private void showDialogWithoutNotificationBar(String action, Bundle params) {

		WebDialog dialog = new WebDialog.Builder(this, Session.getActiveSession(), action, params).setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {

				if (error != null && !(error instanceof FacebookOperationCanceledException)) {
				}
			}
		}).build();

		dialog.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dialog.show();

	}

	/**
	 * Stores the picked date and formats it as "dd-MMM". For example, month index 6 and day 14
	 * give "14-Jul", because Calendar months start at 0. This label text is exactly what
	 * onClickContinue sends as "bday".
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			Calendar calendar = Calendar.getInstance();
			calendar.set(selectedYear, selectedMonth, selectedDay);

			String _dob = DateFormat.format("dd-MMM", calendar.getTime()).toString();

			tvBirthday.setText(_dob);

		}
	};

	/**
	 * Resets the fields each time, so the picker always opens on DEFAULT_YEAR and today's month
	 * and day rather than on the previous pick.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onClickBirthday(View view) {

		Calendar calendar = Calendar.getInstance();

		year = DEFAULT_YEAR;
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);

		MyDatePickerDialog _dialog = new MyDatePickerDialog(this, datePickerListener, year, month, day);

		_dialog.getDatePicker().setCalendarViewShown(false);

		// Look up the platform's year field so it can be hidden
		int yearSpinnerId = 0;
		{
			// The platform's year view has a different id on API 21 and later than on older
			// spinner-style pickers. If the id lookup returns 0 or the view is not found, the year
			// simply stays visible.
			if (Build.VERSION.SDK_INT >= 21) {
				yearSpinnerId = Resources.getSystem().getIdentifier("date_picker_year", "id", "android");
			} else {
				_dialog.getDatePicker().setSpinnersShown(true);
				yearSpinnerId = Resources.getSystem().getIdentifier("year", "id", "android");
			}
		}

		if (yearSpinnerId != 0) {

			View yearSpinner = _dialog.getDatePicker().findViewById(yearSpinnerId);

			if (yearSpinner != null) {

				yearSpinner.setVisibility(View.GONE);

			}
		}

		_dialog.show();
	}

	private DatePickerDialog createDialogWithoutDateField() {
		DatePickerDialog dpd = new DatePickerDialog(this, null, 2014, 1, 24);
		dpd.getDatePicker().setCalendarViewShown(false);
		return dpd;
	}

	/**
	 * Checks the trimmed name first, then a non-empty birthday label, then a gender other than
	 * position 2, and shows a toast for the first failure. Only when all three pass does it build
	 * the "saveprofile" request.
	 */
	public void onClickContinue(View view) {

		String name = profileNameField.getText().toString().trim();
		String bday = tvBirthday.getText().toString();
		int gender = spGender.getSelectedItemPosition();

		if (name.length() == 0) {

			ToastNotifUtils.showToastMessage(this, getString(R.string.toast_name_cannot_be_empty));

		} else if (bday.length() < 1) {

			ToastNotifUtils.showToastMessage(this, getString(R.string.tw_error_invalid_dob));

		} else if (gender == 2) {

			ToastNotifUtils.showToastMessage(this, getString(R.string.tw_lbl_select_gender));

		} else {
			
			String imagePath = PreferenceUtils.getFromPrefs(this, "user-image", "");

			Bundle bundle = new Bundle();

			bundle.putString("api", "saveprofile");
			bundle.putString("name", name);
			bundle.putString("bday", tvBirthday.getText().toString());
			bundle.putString("gender", gender + "");

			Logger.i("Uploading profile pic at:: " + imagePath);

			if (!hasNewImage) {
				imagePath = null;
				
			} else if (imagePath != null && imagePath.startsWith("file://")) {
				
				imagePath = imagePath.substring("file://".length());
			}

			// Passing this as the listener routes the response to onApiResult or onTimeOut.
			NetworkHelper.SaveProfileAPI(this, bundle, this, imagePath, true);
		}
	}

	public void onClickProfilePic(View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The camera label comes first and the gallery label second, matching TAKE_PICTURE (0) and
		// SELECT_PICTURE (1) as the clicked index.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(SolvoraApplication.context, R.layout.view_simple_text, options);
		builder.setAdapter(adapter, pictureSourceSelecterListener);
		builder.create();
		builder.show();

	}

	private DialogInterface.OnClickListener pictureSourceSelecterListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (which == TAKE_PICTURE) {

				// The same request code is checked in onActivityResult, so the chooser's result
				// can be routed back to it.
				chooserType = 294;
				imageChooserManager = new ImageChooserManager(ProfileSetupScreen.this, 294, FOLDER_NAME, false);
				imageChooserManager.setImageChooserListener(ProfileSetupScreen.this);

				try {

					// The returned path is kept so that a recreated activity can reinitialize the
					// chooser; exceptions are only printed and leave no result.
					selectedImagePath = imageChooserManager.choose();

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (which == SELECT_PICTURE) {

				chooserType = 291;
				imageChooserManager = new ImageChooserManager(ProfileSetupScreen.this, 291, FOLDER_NAME, false);
				imageChooserManager.setImageChooserListener(ProfileSetupScreen.this);
				try {

					selectedImagePath = imageChooserManager.choose();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	};

	/**
	 * Needed when the chooser field was lost to recreation; it relies on the chooserType and
	 * selectedImagePath restored in onCreate.
	 */
	private void reinitializeImageChooser() {

		imageChooserManager = new ImageChooserManager(this, chooserType, FOLDER_NAME, false);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(selectedImagePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK && (requestCode == 291 || requestCode == 294)) {

			if (imageChooserManager == null) {

				reinitializeImageChooser();
			}

			// submit hands the result to the chooser, which reports back through onImageChosen or
			// onError.
			imageChooserManager.submit(requestCode, data);

		} else if (requestCode == Constants.REQ_CODE_CROP_IMAGE && resultCode == Activity.RESULT_OK) {

			// The crop activity returns the cropped file's path in the same "image-path" extra
			// that startCropIntent used for its input.
			handleCroppedImage(data.getStringExtra("image-path"));
		}
	}

	/**
	 * A null path shows an error toast. Otherwise the path becomes selectedImagePath and is passed
	 * to onImageSelected, with OutOfMemoryError and other exceptions caught so the screen stays
	 * open.
	 */
	private void handleCroppedImage(final String imagePath) {

		if (imagePath == null) {

			Logger.e("Unable to Update Image File is not picked properly");
			ToastNotifUtils.showToastMessage(ProfileSetupScreen.this, getString(R.string.lbl_unable_pick_picture));

		} else {

			selectedImagePath = imagePath;
			Log.e("Profile->CroppedImage", selectedImagePath);

			try {

				onImageSelected(selectedImagePath);

			} catch (OutOfMemoryError ooException) {
				System.gc();
				Logger.e("Not enough memory.");
			}

			catch (Exception e) {
				System.gc();
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onImageChosen(final ChosenImage image) {

		System.gc();

		if (image != null) {

			final String filePath = image.getFilePathOriginal();

			if (filePath != null && filePath.length() > 0) {

				startCropIntent(filePath);

			} else {

				Logger.e("Unable to Update Image File is not picked properly");
				ToastNotifUtils.showToastMessage(ProfileSetupScreen.this, getString(R.string.lbl_unable_pick_picture));
			}
		}
	}

	@Override
	public void onError(String reason) {
		// Chooser failures reuse the profile-save failure message.
		ToastNotifUtils.showToastMessage(ProfileSetupScreen.this, getString(R.string.toast_profile_saved_failed));
	}

	/**
	 * Requests a square crop scaled to 400 by 400 pixels; the result returns under
	 * Constants.REQ_CODE_CROP_IMAGE.
	 */
	private void startCropIntent(String filePath) {

		Intent intent = new Intent(SolvoraApplication.context, CropImage.class);
		intent.putExtra("image-path", filePath);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		startActivityForResult(intent, Constants.REQ_CODE_CROP_IMAGE);
	}

	@Override
	public void onApiResult(String result) {

		// Responses that arrive after the screen has started finishing are dropped, so no toast or
		// navigation runs on a closing activity.
		if (!isFinishing()) {

			parseProfileResult(result);
		}
	}

	@Override
	public void onTimeOut() {

		if (!isFinishing()) {

			ToastNotifUtils.showToastMessage(ProfileSetupScreen.this, getString(R.string.toast_profile_saved_failed));
		}
	}

	/**
	 * The phone number comes from the "user-name" preference and gains a leading "+", e.g. "4477"
	 * becomes "+4477". If that preference is absent, the null value throws, and the outer catch
	 * shows the failure toast.
	 */
	private void parseProfileResult(String result) {

		try {

			JSONObject jsObj = new JSONObject(result);

			// On success the reply becomes a Profile. The name and full image URL go to
			// preferences, a wall entry is added, and the timestamp is saved and sent as presence
			// before navigating.
			if (jsObj.optInt("success") == 1) {

				int notification_id = 0;

				if (jsObj.has("notification_id")) {
					notification_id = jsObj.optInt("notification_id");
				}

				String user_number = PreferenceUtils.getFromPrefs(ProfileSetupScreen.this, "user-name", null);

				if (!user_number.startsWith("+")) {

					user_number = "+" + user_number;
				}

				profile = Methods.ParseProfileResponse(jsObj, user_number);

				if (profile.getName() != null && profile.getName().length() > 0) {

					PreferenceUtils.putInPrefs(ProfileSetupScreen.this, "username", profile.getName());

				}

				if (profile.getImg() != null && profile.getImg().length() > 0) {

					PreferenceUtils.putInPrefs(ProfileSetupScreen.this, "user-image", Utils.SERVER_URL + "/solvora/" + profile.getImg());

					addPhotoUpdateOnWall(user_number, profile.getImg(), notification_id);

				}

				// One timestamp is shared by the stored profile, the "pref_last_updated"
				// preference and the presence packet.
				long lastUpdated = System.currentTimeMillis();
				profile.setLast_updated_time(lastUpdated);

				DBHelper.getInstance().saveProfile(profile);

				PreferenceUtils.putLong("pref_last_updated", lastUpdated);

				IMHandler.getInstance().sendPresencePacket(lastUpdated);

				ToastNotifUtils.showToastMessage(this, getString(R.string.toast_profile_saved_successfully));

				showTour();

			} else if (jsObj.getInt("errorCode") == 10045) {

				ToastNotifUtils.showToastMessage(this, jsObj.optString("errorDescription"));

			} else {

				ToastNotifUtils.showToastMessage(ProfileSetupScreen.this, getString(R.string.toast_profile_saved_failed));
			}

		} catch (Exception e) {
			e.printStackTrace();

			ToastNotifUtils.showToastMessage(ProfileSetupScreen.this, getString(R.string.toast_profile_saved_failed));
		}
	}

	private void showTour() {

		// Edit mode simply returns to the caller; first-time setup continues to SyncStatusScreen
		// and removes this screen from the back stack.
		if (isEditMode) {

			finish();

		} else {

			startActivity(new Intent(ProfileSetupScreen.this, SyncStatusScreen.class));

			finish();
		}
	}

	@Override
	public void onImageSelected(final String FilePath) {

		if (ivPic != null && FilePath != null) {

			Logger.i("FilePath: " + FilePath);
			hasNewImage = true;

			PreferenceUtils.putInPrefs("user-image", "file://" + FilePath);

			ivPic.post(new Runnable() {

				@Override
				public void run() {

					try {

						if (pd != null && pd.isShowing()) {

							pd.dismiss();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					ImageLoader.getInstance().displayImage("file://" + FilePath, ivPic);
				}
			});

		} else {

			Logger.i("File Path is NULL, Unable to Update picture");
		}
	}

	/**
	 * Runs on a background-priority thread. It inserts an "updated photo" row for the user into
	 * "tb_mywall" with the relative photo path and the server's notification id. It then sets
	 * "pref_load_data" and broadcasts "solvora_my_wall_refresh" so listeners reload the wall.
	 */
	private void addPhotoUpdateOnWall(final String userNumber, final String photoUrl, final int notificationId) {

		Thread messageThread = new Thread(new Runnable() {

			@Override
			public void run() {

				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				DBHelper dbHelper = DBHelper.getInstance();

				dbHelper.getUser(userNumber);

				ContentValues values = new ContentValues();

				values.put("name", "You");
				values.put("description", "updated photo");
				values.put("notification_type", GcmMessageListenerService.PUSH_OWN_PHOTO);
				values.put("photo_url", photoUrl);
				values.put("status", "");
				values.put("readstatus", 0);
				values.put("user_number", userNumber);
				values.put("counter", 0);
				values.put("notification_id", notificationId);
				values.put("datetime", System.currentTimeMillis());

				Logger.i("Inserting Chat Master:: " + values.toString());

				dbHelper.insertInDB("tb_mywall", values);

				PreferenceUtils.putBooleanInPrefs("pref_load_data", true);

				Intent intent = new Intent("solvora_my_wall_refresh");

				SolvoraApplication.context.sendBroadcast(intent);
			}
		});

		messageThread.start();
	}

}
