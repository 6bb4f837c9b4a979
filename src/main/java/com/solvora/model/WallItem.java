/*
 * Display record for one wall or notification item: user details, description, photo, timing, read
 * and type codes, a bitmap icon, collapse state, likes and rating.
 */
package com.solvora.model;

import android.graphics.Bitmap;

public class WallItem {

	public int _id;
	public String userName;
	public String userStatus;
	public String userDPUrl;
	public String itemDescription;
	public String ageRestriction;
	public String photoUrl;
	public String e164FormatedNumber;
	public long timeStamp;
	public long notificationID;
	public int readStatus;
	public int notificationType;
	public Bitmap icon;
	public boolean isCollapsed = false;
	public int likesCounter = 0;
	public float rating = 0;

}
