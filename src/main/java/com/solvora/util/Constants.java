/*
 * Activity request codes and the sync interval for admin messages; the later request codes are
 * offsets of the first, so all three stay distinct.
 */
package com.solvora.util;

public class Constants {

	public static final int REQUEST_CODE_LOCATION_ENABLE = 35012;
	public static final int REQ_CODE_EDIT_PROFILE = REQUEST_CODE_LOCATION_ENABLE + 1;
	public static final int REQ_CODE_CROP_IMAGE = REQUEST_CODE_LOCATION_ENABLE + 2;
	
	public static final int ADMIN_MESSAGES_SYNC_INTERVAL = 15 * 60 * 1000; // 15 minutes in millis

}
