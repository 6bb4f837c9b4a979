/*
 * Static helpers for reading a text asset and checking that a string has content.
 */
package com.solvora.network;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class Globals {

	/**
	 * Sizes the buffer from available(), fills it with a single read, closes the stream and
	 * decodes the bytes as UTF-8; any IOException is logged and yields null.
	 */
	public static String loadJSONFromAsset(Context ctx, String fileName) {
		String json = null;
		try {
			InputStream is = ctx.getAssets().open(fileName);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}

		return json;

	}
	
	/**
	 * True only for a non-null string longer than zero characters; a whitespace-only string counts
	 * as non-empty.
	 */
	public static boolean validateNotNullNonEmpty(String str){
		if(str!=null && str.length()>0)
			return true;
		return false;
	}
}
