/*
 * Supplies the user-agent string, which getUserAgent returns empty.
 */
package com.solvora.util;

public class LeshyUtils {

	public static String getUserAgent(){
		return "";
	}
}
