/*
 * Lets the signed-in user edit their profile. Name, status, picture and gender come from the local
 * DB profile. About, likes, hates and age come from a getprofile server call, and everything is
 * posted through NetworkHelper.SaveProfileAPI. A new picture goes from the camera or gallery
 * chooser to a square crop screen, and the cropped path lands in selectedImagePath, which the save
 * sends along. chooserType and selectedImagePath survive recreation through the instance-state
 * bundle, so a chooser result that reaches a fresh instance can still be submitted.
 */
package com.solvora.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.listners.ApiResultListener;
import com.solvora.model.Profile;
import com.solvora.network.NetworkHelper;
import com.solvora.network.Utils;
import com.solvora.util.Constants;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.NetworkUtils;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;
import com.solvora.widgets.MyNumberPicker;

import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the profile stored for the "user-name" preference. On a successful save it updates the
 * local DB and preferences, broadcasts "solvora_update_user_info", and finishes with RESULT_OK.
 */
public class EditProfileScreen extends AppCompatActivity implements ImageChooserListener, ApiResultListener {

    String placeholderText = "";
    String extraText = "";
    /**
     * Created anew each time the age dialog opens; ageDialogListener reads it, so it stays null
     * until onClickEditAge has run.
     */
    MyNumberPicker agePicker = null;
    TextView ageText;
    EditText nameEdit, statusEdit, likesEdit, hatesEdit, aboutEdit;
    ImageView profilePicView;

    /**
     * Indices into options and also the row index the picture-source dialog reports; onCreate
     * fills the two labels at these positions.
     */
    private static final int TAKE_PICTURE = 0;
    private static final int SELECT_PICTURE = 1;

    /**
     * Request code of the active chooser, kept so reinitializeImageChooser can rebuild a manager
     * of the same kind after recreation.
     */
    private int chooserType;
    private ImageChooserManager imageChooserManager;


    /**
     * Shared by both dialog buttons: only the positive button copies the picker value into
     * ageText, and the dialog is cancelled in either case.
     */
    DialogInterface.OnClickListener ageDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (which == DialogInterface.BUTTON_POSITIVE) {

                // Appending the empty string turns the int into its decimal text, which
                // SaveProfileAPI later sends as the age.
                ageText.setText(agePicker.getCurretValue() + "");
            }
            dialog.cancel();
        }
    };
    /**
     * Holds first the path returned by choose(), used when the chooser is reinitialized, and later
     * the cropped file path; SaveProfileAPI passes whatever is here, null when no picture was
     * picked.
     */
    private String selectedImagePath = null;
    private String[] options = null;
    /**
     * Maps the tapped row to a chooser: each branch builds a fresh manager, registers this screen
     * for onImageChosen and keeps the returned path; any exception from choose() is only printed.
     */
    private DialogInterface.OnClickListener pictureSourceSelecterListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            if (item == TAKE_PICTURE) {
                // 294: capture a picture with the camera
                chooserType = 294;
                imageChooserManager = new ImageChooserManager(EditProfileScreen.this,
                        294, false);
                imageChooserManager.setImageChooserListener(EditProfileScreen.this);
                try {
                    // choose() starts the external activity; its result comes back through
                    // onActivityResult, not through this call.
                    selectedImagePath = imageChooserManager.choose();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (item == SELECT_PICTURE) {

                // 291: pick a picture from the gallery
                chooserType = 291;
                imageChooserManager = new ImageChooserManager(EditProfileScreen.this,
                        291, false);
                imageChooserManager.setImageChooserListener(EditProfileScreen.this);
                try {
                    selectedImagePath = imageChooserManager.choose();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A camera or gallery result can come back to a recreated screen.
        if (savedInstanceState != null) {
            chooserType = savedInstanceState.getInt("chooser_type");
            selectedImagePath = savedInstanceState.getString("media_path");
        }

        setContentView(R.layout.activity_edit_profile);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setTitle("Edit");

        // The stored user name keys both the local profile lookup and the server request below.
        String uname = PreferenceUtils.getFromPrefs("user-name", "");
        Profile profile = DBHelper.getInstance().getProfile(uname);
        aboutEdit = (EditText) findViewById(R.id.et_about);
        likesEdit = (EditText) findViewById(R.id.et_likes);
        hatesEdit = (EditText) findViewById(R.id.et_hates);
        ageText = (TextView) findViewById(R.id.tvAgeVal);
        // About, likes, hates and age are kept only on the server, so they are read back from it
        // before a save can send them.
        Bundle bundle = new Bundle();
        bundle.putString("api", "getprofile");
        // The request needs a leading plus; an existing one is kept, so "123" becomes "+123" and
        // "+123" stays as is.
        bundle.putString("friend_username", uname.startsWith("+") ? uname : "+" + uname);
        NetworkHelper.GetProfileAPI(this, bundle, new ApiResultListener() {
            @Override
            public void onApiResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Fields are filled only when success is 1; otherwise, and on timeout or
                    // error, whose handlers are empty, the inputs keep their layout text.
                    if (jsonObject.optInt("success") == 1) {
                        aboutEdit.setText(jsonObject.optString("about"));
                        likesEdit.setText(jsonObject.optString("likes"));
                        hatesEdit.setText(jsonObject.optString("hates"));
                        // An empty age leaves ageText as it is, and onClickEditAge parses that
                        // text as the picker's starting value.
                        if (jsonObject.optString("age").length() > 0)
                            ageText.setText(jsonObject.optString("age"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTimeOut() {
            }

            @Override
            public void onError(String errorMessage) {
            }
        }, true);
        nameEdit = (EditText) findViewById(R.id.et_Name);
        nameEdit.setText(profile.getName());

        statusEdit = (EditText) findViewById(R.id.et_Status);
        statusEdit.setText(profile.getUser_status());

        profilePicView = (ImageView) findViewById(R.id.iv_dp);
        // The stored image value is a path under the server's /app/ folder, e.g. img "p/1.jpg"
        // loads SERVER_URL + "/app/p/1.jpg".
        String imgUrl = Utils.SERVER_URL + "/app/" + profile.getImg();
        ImageLoader.getInstance().displayImage(imgUrl, profilePicView);
        profilePicView.setClickable(true);
        profilePicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnProfilePicClicked();
            }
        });

        // Gender 0 checks male and any other value checks female, matching SaveProfileAPI, which
        // sends 0 for male and 1 otherwise.
        boolean isMale = profile.getGender() == 0;
        if (isMale) {
            RadioButton radioBtn = (RadioButton) findViewById(R.id.id_rb_male);
            radioBtn.setChecked(true);
        } else {
            RadioButton radioBtn = (RadioButton) findViewById(R.id.id_rb_female);
            radioBtn.setChecked(true);
        }
        // Labels are set at the TAKE_PICTURE and SELECT_PICTURE indices so the row index the
        // dialog reports matches the listener's branches.
        options = new String[2];

        options[TAKE_PICTURE] = getString(R.string.hf_lbl_camera);
        options[SELECT_PICTURE] = getString(R.string.hf_lbl_gallery);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can restore them and onActivityResult can rebuild the chooser if this
        // instance was destroyed while the camera or gallery was open.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", selectedImagePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Saving only starts the request; the screen stays open until onApiResult sees
            // errorCode 0.
            case R.id.action_save_profile:
                closeKeyboard();
                SaveProfileAPI();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    private void closeKeyboard() {
    }

    private void SaveProfileAPI() {

        String name = nameEdit.getText().toString();
        // Names shorter than two characters, e.g. "A", get a toast and nothing is sent.
        if (name.length() < 2) {
            ToastNotifUtils.showToastMessage(this, getString(R.string.toast_name_not_valid));
        } else {
            RadioButton radioBtn = (RadioButton) findViewById(R.id.id_rb_male);
            // Gender is read from the male button alone: 0 when it is checked, 1 otherwise.
            int mGender = radioBtn.isChecked() ? 0 : 1;


            Bundle parameters = new Bundle();
            parameters.putString("api", "saveprofile");
            parameters.putString("status", statusEdit.getText().toString());
            parameters.putString("name", name);
            parameters.putString("about", aboutEdit.getText().toString());
            parameters.putString("likes", likesEdit.getText().toString());
            parameters.putString("hates", hatesEdit.getText().toString());
            // Age is sent as whatever text ageText shows, from either the server reply or the
            // picker.
            parameters.putString("age", ageText.getText().toString());
            parameters.putString("gender", "" + mGender);

            // When offline the request is never sent, only a toast is shown, and onApiResult is
            // not called.
            if (NetworkUtils.isNetworkConnected()) {

                // This screen is the listener, so the reply arrives in onApiResult;
                // selectedImagePath is null when no new picture was chosen.
                NetworkHelper.SaveProfileAPI(this, parameters, this, selectedImagePath, true);
            } else {
                ToastNotifUtils.showToastMessage(this, getString(R.string.toast_not_connected_internet));
            }
        }

    }

    /**
     * Toggles editing: a clickable field is currently editable, so a tap locks it and hides the
     * keyboard, and another tap unlocks it.
     */
    public void onEditAboutClick(View v) {
        if (aboutEdit.isClickable()) {

            ReleaseFocus(aboutEdit);

        } else {

            RequestFocus(aboutEdit);
        }

    }

    /**
     * Clears all four click and focus flags so the field behaves as read-only text; the clickable
     * flag is what the onEdit click toggles test.
     */
    private void ReleaseFocus(EditText editText) {
        editText.setClickable(false);
        editText.setCursorVisible(false);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Reverses ReleaseFocus, then puts the cursor after the existing text and asks for the soft
     * keyboard.
     */
    private void RequestFocus(EditText editText) {

        editText.setClickable(true);
        editText.setCursorVisible(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelection(editText.getText().length());

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Same toggle as onEditAboutClick, applied to likes.
     */
    public void onEditLikesClick(View v) {
        if (likesEdit.isClickable()) {
            ReleaseFocus(likesEdit);

        } else {

            RequestFocus(likesEdit);
        }
    }

    /**
     * Same toggle as onEditAboutClick, applied to hates.
     */
    public void onEditHatesClick(View v) {
        if (hatesEdit.isClickable()) {
            ReleaseFocus(hatesEdit);

        } else {

            RequestFocus(hatesEdit);
        }
    }

    /**
     * Builds a fresh picker bounded 10 to 100 each time, starting at the age shown; ageText must
     * hold an integer string for parseInt.
     */
    public void onClickEditAge(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ttl_select_age));
        builder.setPositiveButton(getString(R.string.hf_set), ageDialogListener);
        builder.setNegativeButton(getString(R.string.hf_cancel), ageDialogListener);

        agePicker = new MyNumberPicker(getApplicationContext());
        agePicker.setMaxValue(100);
        agePicker.setMinValue(10);
        agePicker.setcurrentValue(Integer.parseInt(ageText.getText().toString()));
        builder.setView(agePicker);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reply of the save request; errorCode 0 counts as success, and so does a missing key, since
     * optInt then returns 0.
     */
    @Override
    public void onApiResult(String result) {

        try {
            JSONObject jsonObject = new JSONObject(result);

            if (jsonObject.optInt("errorCode") == 0) {
                String name = jsonObject.optString("name");
                // Empty values in the reply leave the stored display name and picture as they
                // were.
                if (name.length() > 0)
                    PreferenceUtils.putInPrefs(getApplicationContext(), "username", name);

                String picture = jsonObject.optString("picture");
                if (picture.length() > 0)
                    PreferenceUtils.putInPrefs(getApplicationContext(), "user-image", picture);

                String uname = PreferenceUtils.getFromPrefs("user-name", "");
                // The stored profile is rebuilt from the reply rather than from the form, keyed by
                // the stored user name.
                Profile profile = Methods.ParseProfileResponse(jsonObject, uname);

                // One timestamp stamps the DB row, the preference and the presence packet so all
                // three agree.
                long lastUpdatedTime = System.currentTimeMillis();
                profile.setLast_updated_time(lastUpdatedTime);
                DBHelper.getInstance().saveProfile(profile);
                PreferenceUtils.putLong("pref_last_updated", lastUpdatedTime);
                IMHandler.getInstance().sendPresencePacket(lastUpdatedTime);
                sendBroadcast(new Intent("solvora_update_user_info"));
                ToastNotifUtils.showToastMessage(this, "Saved");
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // On failure the screen stays open with the entered values, so the user can retry.
                ToastNotifUtils.showToastMessage(this, jsonObject.optString("errorDescription"));
            }

        } catch (JSONException e) {
            // A reply that is not JSON is only printed; there is no toast and the screen stays
            // open.
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeOut() {
        Logger.i("onTimeOut");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results from any request are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 294 || requestCode == 291) {
                // The manager is null after recreation, so it is rebuilt from the saved type and
                // path before the result is submitted, which leads to onImageChosen.
                if (imageChooserManager == null) {
                    reinitializeImageChooser();
                }
                imageChooserManager.submit(requestCode, data);
            } else if (requestCode == Constants.REQ_CODE_CROP_IMAGE) {
                // The crop screen returns its output path under the same image-path extra that
                // carried the input.
                String path = data.getStringExtra("image-path");
                handleCroppedImage(path);
            }
        }
    }

    private void reinitializeImageChooser() {

        // Feeds the path saved from the earlier choose() call back into a manager of the saved
        // chooser type.
        imageChooserManager = new ImageChooserManager(this,
                chooserType, false);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(selectedImagePath);
    }

    private void handleCroppedImage(String path) {
        if (path != null) {
            selectedImagePath = path;
            ImageLoader.getInstance().displayImage("file://" + selectedImagePath, profilePicView);
        }
    }

    /**
     * Lists the camera and gallery labels; the tapped row index goes to
     * pictureSourceSelecterListener.
     */
    private void OnProfilePicClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, options);

        builder.setAdapter(adapter, pictureSourceSelecterListener);

        builder.create();
        builder.show();
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        System.gc();
        if (image != null) {

            startCropIntent(image.getFilePathOriginal());
        }
    }

    @Override
    public void onError(String string) {

    }

    /**
     * Asks for a scaled square crop of 400 by 400 pixels; the result returns under
     * REQ_CODE_CROP_IMAGE to onActivityResult.
     */
    private void startCropIntent(String filePath) {

        Intent cropImageIntent = new Intent(this, CropImage.class);

        cropImageIntent.putExtra("image-path", filePath);
        cropImageIntent.putExtra("scale", true);
        cropImageIntent.putExtra("aspectX", 1);
        cropImageIntent.putExtra("aspectY", 1);
        cropImageIntent.putExtra("outputX", 400);
        cropImageIntent.putExtra("outputY", 400);
        startActivityForResult(cropImageIntent, Constants.REQ_CODE_CROP_IMAGE);
    }

}
