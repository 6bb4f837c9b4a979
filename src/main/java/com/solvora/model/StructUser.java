/*
 * Serializable record of a user: ids, presence and status codes, number, handle, name, image,
 * gender, coordinates, five visibility flags and a distance string.
 */
package com.solvora.model;

import java.io.Serializable;

public class StructUser implements Serializable {
	public String row_id;
	public String serverID;
	public String resourceID;
	public int presence;
	public String usernumber;
	public int status;
	public String handle;
	public String userName;
	public String appImage;
	public boolean isMale;

	public double lat, lng;

	public boolean show_last_seen,show_profile_pic,show_my_birthday,show_my_number,show_in_nearby;

	// Distance
	public String distance;

	/**
	 * Sets strings to empty, row_id to "-1", codes and coordinates to 0 and every visibility flag
	 * to true; isMale stays false and distance stays null.
	 */
	public StructUser() {
		super();
		this.row_id = "-1";
		this.serverID = "";
		this.resourceID = "";
		this.presence = 0;
		this.usernumber = "";
		this.status = 0;
		this.handle = "";
		this.userName = "";
		this.appImage = "";
		this.lat = 0;
		this.lng = 0;

		this.show_last_seen=true;
		this.show_profile_pic=true;
		this.show_my_birthday=true;
		this.show_my_number=true;
		this.show_in_nearby=true;

	}
}
