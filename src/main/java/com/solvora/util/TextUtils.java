/*
 * Small string helpers: a null-or-empty test, and a stream reader that returns all text as one
 * string, giving "" for a null stream and whatever was read before any exception.
 */
package com.solvora.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextUtils {
	
	public static boolean isEmpty(String value) {
		if(value == null || value.length() == 0) {
			return true;
		}
		return false;
	}
	
	public static String getTextFromStream(InputStream in) {

		if (in == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			sb = new StringBuilder(in.available());
			String line = null;
			// readLine strips line terminators, so the lines are joined with no separator between
			// them.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
