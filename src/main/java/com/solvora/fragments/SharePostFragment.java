/*
 * Screen for writing a new post or editing an existing one, with text and an optional square
 * image. Tapping the image opens a camera or gallery choice; ImageChooserManager runs that source,
 * its result is fed back through onActivityResult to onImageChosen, which starts a 400x400 crop
 * whose result path becomes selectedImagePath and the preview. The share button sends either an
 * "addpost" or an "editpost" request through NetworkHelper.AddPostAPI with this fragment as
 * listener. onApiResult then stores the returned post in the local database, pops the back stack
 * and restores the previous action bar title. The fields post, selectedImagePath and chooserType
 * carry state between these steps.
 */
package com.solvora.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.db.DBHelper;
import com.solvora.listners.ApiResultListener;
import com.solvora.model.Post;
import com.solvora.network.NetworkHelper;
import com.solvora.network.Utils;
import com.solvora.ui.HomeScreen;
import com.solvora.util.Constants;
import com.solvora.util.ImageUtils;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.NetworkUtils;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONObject;

public class SharePostFragment extends Fragment implements View.OnClickListener, ImageChooserListener,
        ApiResultListener {

    private static final int TAKE_PICTURE = 0;
    private static final int SELECT_PICTURE = 1;

    /**
     * When the argument under this key is null the fragment creates a post, otherwise it edits the
     * given one.
     */
    public static final String KEY_POST_OBJECT = "post_object";
    private static final String KEY_POST_TYPE = "post_type";

    private EditText etTitle;
    /**
     * Starts as "" rather than null because UploadPost and EditPost call length() on it; holds the
     * chooser's path until a crop result replaces it.
     */
    private String selectedImagePath = "";
    private ImageView ivPost;

    private ImageChooserManager imageChooserManager;
    /**
     * Remembered so that the chooser can be rebuilt with the same source if it is lost before its
     * result arrives.
     */
    private int chooserType;
    /**
     * Used only when creating a post; onCreateView replaces it with the argument value when
     * arguments are present.
     */
    private String post_type = "public";
    private String[] options = null;
    /**
     * Non-null means edit mode; after a successful request it is replaced by the post parsed from
     * the server reply.
     */
    private Post post;

    public static SharePostFragment getInstance(String post_type, Post post) {

        SharePostFragment fragment = new SharePostFragment();
        Bundle args = new Bundle();
        args.putString(KEY_POST_TYPE, post_type);
        args.putSerializable(KEY_POST_OBJECT, post);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Needed so that onCreateOptionsMenu runs and clears the host's menu items while this
        // screen is shown.
        setHasOptionsMenu(true);
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.frag_share_post, null);

        etTitle = (EditText) rootView.findViewById(R.id.et_share_title);

        ivPost = (ImageView) rootView.findViewById(R.id.iv_share_image);
        ivPost.setOnClickListener(this);

        if (getArguments() != null) {
            post_type = getArguments().getString(KEY_POST_TYPE);
            post = (Post) getArguments().getSerializable(KEY_POST_OBJECT);

            if (post != null) {
                etTitle.setText(post.postText);
                // The existing image is only displayed; selectedImagePath stays "" so an edit
                // without a new image sends an empty path.
                ImageLoader.getInstance().displayImage(Utils.SERVER_URL + "/solvora/" + post.postImage,
                        ivPost, ImageUtils.getDefaultDisplayOptions());
            }
        }
        Button btnShak = (Button) rootView.findViewById(R.id.btn_share_post);
        btnShak.setOnClickListener(this);
        // The order must match the positions checked in pictureSourceSelecterListener: 0 for the
        // camera, 1 for the gallery.
        options = new String[]{getString(R.string.hf_lbl_camera),
                getString(R.string.hf_lbl_gallery)
        };
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.i("SharePostFragment::onAttach");
        // Runs before the view exists and assumes the host is an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Share");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.i("SharePostFragment::onDetach");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_share_image:
                OnProfilePicClicked();
                break;
            case R.id.btn_share_post:
                // A null post selects creation, otherwise the loaded post is edited.
                if (post == null) {
                    UploadPost();
                } else {
                    EditPost();
                }

            default:
                break;
        }
    }

    /**
     * Writes the trimmed text into post before validating; text of only spaces with no image path
     * is rejected with a toast.
     */
    private void EditPost() {
        post.postText = etTitle.getText().toString().trim();

        if (post.postText.length() == 0 && selectedImagePath.length() == 0) {

            ToastNotifUtils.showToastMessage(getActivity(), getString(R.string
                    .toast_can_not_post_empty));

        } else if (!NetworkUtils.isNetworkConnected()) {

            ToastNotifUtils.showToastMessage(getActivity(), getString(R.string
                    .toast_not_connected));
        } else {

            // Location comes fresh from preferences, "" when none is stored, replacing the post's
            // old values.
            post.latitude = PreferenceUtils.getFromPrefs("latitude", "");
            post.longititude = PreferenceUtils.getFromPrefs("longitude", "");

            Bundle bundle = new Bundle();
            bundle.putString("api", "editpost");
            bundle.putString("text", post.postText);
            bundle.putString("lat", post.latitude);
            bundle.putString("long", post.longititude);
            bundle.putString("post_type", post.postType);
            bundle.putString("post_id", "" + post.id);
            // my post
            bundle.putString("receiver_id", PreferenceUtils.getFromPrefs("user-name", null));
            NetworkHelper.AddPostAPI(getActivity(), bundle, this, selectedImagePath, true);

        }
    }

    /**
     * Validates like EditPost, with the same empty and offline checks, then sends the post type
     * taken from the arguments.
     */
    private void UploadPost() {
        String title = etTitle.getText().toString().trim();

        if (title.length() == 0 && selectedImagePath.length() == 0) {

            ToastNotifUtils.showToastMessage(getActivity(), getString(R.string
                    .toast_can_not_post_empty));

        } else if (!NetworkUtils.isNetworkConnected()) {

            ToastNotifUtils.showToastMessage(getActivity(), getString(R.string
                    .toast_not_connected));
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("api", "addpost");
            bundle.putString("text", title);
            bundle.putString("lat", PreferenceUtils.getFromPrefs(getActivity(),
                    "latitude", ""));
            bundle.putString("long", PreferenceUtils.getFromPrefs(getActivity(),
                    "longitude", ""));
            bundle.putString("post_type", post_type);
            bundle.putString("receiver_id", PreferenceUtils.getFromPrefs(getActivity(),
                    "user-name", null));
            NetworkHelper.AddPostAPI(getActivity(), bundle, this, selectedImagePath, true);

        }
    }

    @Override
    public void onApiResult(String result) {
        // A result arriving after the fragment is removed or detached is dropped, so getActivity
        // and getFragmentManager are not used then.
        if (isRemoving() || isDetached()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(result);
            // optInt yields 0 when "success" is missing, which sends the reply to the error
            // branch.
            int success = json.optInt("success");

            if (success == 1) {
                String tag = json.optString("tag");
                // getJSONObject throws when "post_object" is absent; the catch below only prints
                // it, so the user sees no message.
                JSONObject jPost = json.getJSONObject("post_object");
                post = Methods.parseForPost(jPost);

                // For an edit, the old row is deleted by id first so that the insert below
                // replaces it rather than adding a second copy.
                if (tag.equalsIgnoreCase("editpost")) {
                    int rowsAffected = DBHelper.getInstance().deletePosts("" + post
                            .id);
                    Logger.i("edited post deleted from db:" + rowsAffected);
                }
                long rowAffected = DBHelper.getInstance()
                        .insertInDB("tb_app_posts", Methods
                                .getPostContentValues(post, System
                                        .currentTimeMillis(), 0));
                Logger.i("New post added in db:" + rowAffected);

                ToastNotifUtils.showToastMessage(getActivity(), getString(R.string
                        .toast_post_successfull));

                // The title is restored from HomeScreen.popTitle after leaving this screen,
                // undoing the "Share" title set in onAttach.
                getFragmentManager().popBackStack();

                String title = HomeScreen.popTitle();

                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            } else {
                String errorDescription = json.optString("errorDescription");
                ToastNotifUtils.showToastMessage(getActivity(), errorDescription);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeOut() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            // 294: capture from camera, 291: pick from gallery
            if (requestCode == 294 || requestCode == 291) {
                // The manager can be null if the fragment was recreated while the camera or
                // gallery was open; it is rebuilt from chooserType and the saved path.
                if (imageChooserManager == null) {
                    reinitializeImageChooser();
                }
                imageChooserManager.submit(requestCode, intent);
            } else if (requestCode == Constants.REQ_CODE_CROP_IMAGE) {
                // The crop activity returns its output path under the same "image-path" key that
                // startCropIntent sent.
                String path = intent.getStringExtra("image-path");
                handleCroppedImage(path);
            }
        }
    }

    /**
     * Rebuilds the chooser with the remembered type and lets it reinitialize from the path that
     * choose() returned earlier.
     */
    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, false);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(selectedImagePath);
    }


    /**
     * A null path leaves the previous selection and preview unchanged.
     */
    private void handleCroppedImage(String selectedImagePath) {
        if (selectedImagePath != null) {
            this.selectedImagePath = selectedImagePath;
            ImageLoader.getInstance().displayImage("file://" + this.selectedImagePath, ivPost);
        }
    }

    private void OnProfilePicClicked() {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, options);
        // Each tapped row's position is passed to pictureSourceSelecterListener.
        alert_builder.setAdapter(adapter, pictureSourceSelecterListener);
        alert_builder.create();
        alert_builder.show();
    }

    private DialogInterface.OnClickListener pictureSourceSelecterListener = new DialogInterface
            .OnClickListener() {

        public void onClick(DialogInterface dialog, int position) {

            if (position == 0) {
                // chooserType is set before choose() so that a rebuilt manager uses the same
                // source; choose() returns the path kept for reinitialization.
                chooserType = 294;
                imageChooserManager = new ImageChooserManager(SharePostFragment.this, 294,
                        false);
                imageChooserManager.setImageChooserListener(SharePostFragment.this);
                try {
                    selectedImagePath = imageChooserManager.choose();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (position == 1) {
                chooserType = 291;
                imageChooserManager = new ImageChooserManager(SharePostFragment.this, 291,
                        false);
                imageChooserManager.setImageChooserListener(SharePostFragment.this);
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
    public void onImageChosen(final ChosenImage image) {
        // Memory is collected before the crop loads the full-size original image.
        System.gc();
        if (image != null) {
            // The original, uncropped file is what the crop activity receives.
            startCropIntent(image.getFilePathOriginal());
        }
    }

    @Override
    public void onError(String s) {

    }

    /**
     * Requests a 1:1 crop scaled to 400x400 pixels; the result returns under
     * Constants.REQ_CODE_CROP_IMAGE to onActivityResult.
     */
    private void startCropIntent(String chosenImagePath) {
        Intent intent = new Intent(getActivity(), CropImage.class);
        intent.putExtra("image-path",
                chosenImagePath);
        intent.putExtra("scale", true);

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 400);

        startActivityForResult(intent, Constants.REQ_CODE_CROP_IMAGE);
    }
}
