// Stands in for com.kbeanie.imagechooser.api.ImageChooserManager of the kbeanie image-chooser
// library (not served by any registry here). A small working replacement: type 291 picks an image
// from the gallery, type 294 takes one with the camera into the folder; submit puts the image in the
// folder and reports its path to the listener.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

    private static final int REQUEST_PICK_PICTURE = 291;
    private static final int REQUEST_CAPTURE_PICTURE = 294;
    private static final String DEFAULT_FOLDER = "ImageChooser";

    private final Activity activity;
    private final Fragment fragment;
    private final int type;
    private final String folderName;
    private ImageChooserListener listener;
    private String capturePath;

    /**
     * @param folderName an absolute path, or a folder name under the external storage root
     */
    public ImageChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
        this(activity, null, type, folderName);
    }

    public ImageChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        this(activity, null, type, DEFAULT_FOLDER);
    }

    public ImageChooserManager(Fragment fragment, int type, boolean shouldCreateThumbnails) {
        this(null, fragment, type, DEFAULT_FOLDER);
    }

    private ImageChooserManager(Activity activity, Fragment fragment, int type, String folderName) {
        this.activity = activity;
        this.fragment = fragment;
        this.type = type;
        this.folderName = folderName;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the gallery or the camera for a result with the chooser type as request code. Returns
     * the file the camera writes to (null for the gallery), which reinitialize takes back.
     */
    public String choose() throws Exception {
        if (listener == null) {
            throw new IllegalArgumentException("ImageChooserListener cannot be null");
        }
        Intent intent;
        if (type == REQUEST_PICK_PICTURE) {
            capturePath = null;
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            }
        } else if (type == REQUEST_CAPTURE_PICTURE) {
            capturePath = new File(getFolder(), "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));
        } else {
            throw new IllegalArgumentException("Unknown chooser type " + type);
        }
        if (fragment != null) {
            fragment.startActivityForResult(intent, type);
        } else {
            activity.startActivityForResult(intent, type);
        }
        return capturePath;
    }

    /** Restores the camera file returned by choose() after the caller was recreated. */
    public void reinitialize(String path) {
        capturePath = path;
    }

    /**
     * Takes the result of the activity choose() started: the camera's file is already in the
     * folder, a gallery image is copied into it. Then onImageChosen gets that file, or onError.
     */
    public void submit(int requestCode, Intent data) {
        String path = null;
        String error = null;
        try {
            if (requestCode == REQUEST_CAPTURE_PICTURE) {
                File file = capturePath == null ? null : new File(capturePath);
                if (file == null || file.length() == 0) {
                    error = "The camera gave no picture";
                } else {
                    path = file.getAbsolutePath();
                }
            } else if (requestCode == REQUEST_PICK_PICTURE) {
                Uri uri = data == null ? null : data.getData();
                if (uri == null) {
                    error = "No picture was picked";
                } else {
                    File file = new File(getFolder(), "IMG_" + System.currentTimeMillis() + "." + getExtension(uri));
                    copy(uri, file);
                    path = file.getAbsolutePath();
                }
            } else {
                error = "Unknown request code " + requestCode;
            }
        } catch (IOException | SecurityException e) {
            error = "Could not read the picture: " + e.getMessage();
        }
        if (listener == null) {
            return;
        }
        if (path != null) {
            listener.onImageChosen(new ChosenImage(path));
        } else {
            listener.onError(error);
        }
    }

    private Context getContext() {
        return fragment != null ? fragment.getActivity() : activity;
    }

    /** The named folder, made when missing; the app's own external files folder if it can't be. */
    private File getFolder() throws IOException {
        File folder = new File(folderName).isAbsolute() ? new File(folderName)
                : new File(Environment.getExternalStorageDirectory(), folderName);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            File base = getContext().getExternalFilesDir(null);
            folder = new File(base != null ? base : getContext().getFilesDir(), folder.getName());
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot make the folder " + folder);
            }
        }
        return folder;
    }

    private String getExtension(Uri uri) {
        String type = getContext().getContentResolver().getType(uri);
        String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        if (extension == null) {
            String name = uri.getLastPathSegment();
            int dot = name == null ? -1 : name.lastIndexOf('.');
            extension = dot >= 0 ? name.substring(dot + 1) : null;
        }
        return extension == null || extension.isEmpty() ? "jpg" : extension.toLowerCase();
    }

    private void copy(Uri uri, File target) throws IOException {
        InputStream in = uri.getScheme() == null || "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath()) : getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("No data at " + uri);
        }
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
