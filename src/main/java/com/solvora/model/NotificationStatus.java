/*
 * Fixed integer codes 0 to 4 for notification kinds: normal, two like kinds and two request
 * outcomes.
 */
package com.solvora.model;

public class NotificationStatus {
	
	public static final int NORMAL=0;
	public static final int STATUS_LIKED=1;
	public static final int PHOTO_LIKED=2;
	public static final int REQUEST_ACCEPTED=3;
	public static final int REQUEST_REJECTED=4;
}
