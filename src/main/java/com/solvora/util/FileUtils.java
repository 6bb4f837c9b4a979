package com.solvora.util;

import android.os.Environment;

import com.solvora.SolvoraApplication;

import java.io.File;

/**
 * The app's folders, each created when missing.
 */
public class FileUtils {

	private static final String APP_FOLDER = "Solvora";
	private static final String WALLPAPERS_FOLDER = APP_FOLDER + File.separator + "Wallpapers";

	/** The app's private files folder (the profile picture dp.jpg is kept here). */
	public static String getFilesPath() {
		return makeDir(SolvoraApplication.context.getFilesDir());
	}

	/** Camera captures go to external storage, since the camera app writes the file. */
	public static String getImagesDirPath() {
		return makeDir(new File(Environment.getExternalStorageDirectory(), APP_FOLDER + File.separator + "Images"));
	}

	/** The image chooser's folder name, relative to external storage as the chooser resolves it. */
	public static String getWallpapersDir() {
		makeDir(new File(Environment.getExternalStorageDirectory(), WALLPAPERS_FOLDER));
		return WALLPAPERS_FOLDER;
	}

	private static String makeDir(File dir) {
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
