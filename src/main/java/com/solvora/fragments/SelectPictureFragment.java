/*
 * Lets the user take a photo or pick one from the gallery, crops it to a square, and hands the
 * cropped file path to the fragment that opened the dialog. Each button click starts an activity
 * whose request code tells onActivityResult where the result came from. A camera or gallery result
 * leads to doCrop, and the crop result dismisses the dialog and calls the listener.
 * mImageCaptureUri is shared between these steps and is saved in the instance state. The caller
 * must set a target fragment that implements PictureDialogListner before the dialog is created.
 */
package com.solvora.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solvora.R;
import com.solvora.util.FileUtils;
import com.solvora.util.ToastNotifUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;

public class SelectPictureFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Taken from getTargetFragment in onCreate; with no target set this stays null and the crop
     * result cannot be delivered.
     */
    private PictureDialogListner callback;
    /**
     * Request codes passed to startActivityForResult; onActivityResult routes on them, so the
     * three values must stay distinct.
     */
    private static final int PICK_FROM_CAMERA = 14;
    private static final int PICK_FROM_FILE = 15;
    private static final int REQ_CODE_CROP = 16;
    private static final String KEY_CAPTURE_URI = "capture-uri";
    /**
     * Holds either the camera output file URI or the gallery content URI; doCrop reads its path
     * when called with null.
     */
    private Uri mImageCaptureUri = null;
    /**
     * Written only by the crop result; the gallery branch of onActivityResult uses a local
     * variable of the same name instead.
     */
    private String selectedImagePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera file's URI is kept in the saved state, as the process may be killed while
        // the camera runs.
        if (savedInstanceState != null) {
            mImageCaptureUri = savedInstanceState.getParcelable(KEY_CAPTURE_URI);
        }
        try {
            // A target that does not implement the listener fails here with a clearer message
            // rather than later at the callback.
            callback = (PictureDialogListner) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Calling fragment must implement PictureDialogListner interface");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_CAPTURE_URI, mImageCaptureUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        getDialog().setTitle(getString(R.string.hf_ttl_select_picture_from));
        View rootView = inflater.inflate(R.layout.frag_select_picture, null);
        Button btnCamera = (Button) rootView.findViewById(R.id.id_frag_bt_from_camera);
        btnCamera.setOnClickListener(this);
        Button btnGallery = (Button) rootView.findViewById(R.id.id_frag_bt_from_gallery);
        btnGallery.setOnClickListener(this);

        return rootView;

    }

    @Override
    public void onClick(View v) {
        int chooseType = -1;
        Intent intent = null;
        switch (v.getId()) {
            case R.id.id_frag_bt_from_camera:
                chooseType = PICK_FROM_CAMERA;
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file name is the click time in milliseconds, so a click at 1234567 ms gives
                // "1234567.jpg" in the images directory, and the camera writes there because of
                // EXTRA_OUTPUT.
                mImageCaptureUri = Uri.fromFile(new File(FileUtils
                        .getImagesDirPath(), String
                        .valueOf(System.currentTimeMillis()) + ".jpg"));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                try {
                    intent.putExtra("return-data", true);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_frag_bt_from_gallery:
                chooseType = PICK_FROM_FILE;
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                break;
            default:
                break;
        }
        // chooseType becomes the request code, which is how onActivityResult tells a camera result
        // from a gallery result.
        startActivityForResult(intent, chooseType);
    }


    /**
     * Queries the content resolver: if the first row has a DATA column its value is returned, if
     * that column is missing the result is null, and if there is no cursor or row the URI's own
     * path is used; the cursor is closed on every branch.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String filePath = null;
        Cursor cursor = getActivity().getContentResolver()
                .query(contentUri, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (index >= 0) {
                filePath = cursor.getString(index);
            }
            cursor.close();
        } else {
            filePath = contentUri.getPath();
            if (cursor != null) {
                cursor.close();
            }
        }

        return filePath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled camera, gallery or crop leaves the
        // dialog open with nothing reported.
        switch (resultCode) {

            case Activity.RESULT_OK:
                switch (requestCode) {
                    case PICK_FROM_CAMERA:
                        // The camera result intent is not read; null tells doCrop to use the path
                        // of the file chosen in onClick.
                        doCrop(null);
                        break;
                    case PICK_FROM_FILE:
                        mImageCaptureUri = data.getData();
                        // A null path here means the gallery row had no DATA column, and the user
                        // gets a toast instead of a crop.
                        String selectedImagePath = getRealPathFromURI(mImageCaptureUri);
                        if (selectedImagePath != null) {
                            doCrop(selectedImagePath);
                        } else {
                            ToastNotifUtils.showToastMessage(getActivity(), getString(R.string
                                    .toast_can_not_find_file));
                        }
                        break;
                    case REQ_CODE_CROP:
                        // The crop activity returns the path under the same "image-path" key that
                        // doCrop sent.
                        this.selectedImagePath = data.getStringExtra("image-path");
                        // The dialog is dismissed before the listener runs, so the listener sees
                        // it already closing.
                        dismiss();
                        callback.onImageSelected(this.selectedImagePath);

                        break;
                    default:
                        break;
                }
        }
    }

    /**
     * Starts CropImage with a 1:1 aspect and scaling on; its result comes back under
     * REQ_CODE_CROP.
     */
    private void doCrop(String selectedFilePath) {

        Intent intent = new Intent(getActivity(), CropImage.class);

        if (selectedFilePath == null) {
            selectedFilePath = mImageCaptureUri.getPath();
        }

        intent.putExtra("image-path", selectedFilePath);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        startActivityForResult(intent, REQ_CODE_CROP);
    }

    /**
     * Implemented by the target fragment to receive the cropped image's file path.
     */
    public interface PictureDialogListner {
        void onImageSelected(String selectedImagePath);
    }
}
