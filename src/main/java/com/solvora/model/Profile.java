/*
 * Serializable user profile holding name, picture, number, status, birthday and location strings,
 * a gender code, an id, a last-update time and five show flags. The string setters for name,
 * picture, birthdays, latitude, longitude and status skip null and the text "null" in any letter
 * case, so such input keeps the earlier value, which starts as the empty string. setNumber and the
 * numeric setters store their input as given.
 */
package com.solvora.model;

import java.io.Serializable;

public class Profile implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Sentinel the filtering setters compare case-insensitively; for example setName("NULL")
	 * leaves name unchanged.
	 */
	private final String strNULL = "null";
	private String userStatus = "", number = "", name = "", img = "";
	private String birthdays = "", latitude = "", longitude = "";
	/**
	 * Starts at -1 until setGender is called; any int is accepted.
	 */
	private int gender = -1;

	/**
	 * Each show flag starts at 1, and its setter stores whatever int it is given.
	 */
	private int show_last_seen = 1;
	private int show_my_picture = 1;
	private int show_my_birthday = 1;
	private int show_in_nearby = 1;
	private int show_my_number = 1;

	/**
	 * Both the update time and the ID start at -1 until set.
	 */
	private long last_updated_time = -1L;
	private long ID = -1L;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (name != null && !name.equalsIgnoreCase(strNULL)) {
			this.name = name;
		}
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		if (img != null && !img.equalsIgnoreCase(strNULL)) {
			this.img = img;
		}
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getBirthdays() {
		return birthdays;
	}

	public void setBirthdays(String birthdays) {
		if (birthdays != null && !birthdays.equalsIgnoreCase(strNULL)) {
			this.birthdays = birthdays;
		}
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		if (latitude != null && !latitude.equalsIgnoreCase(strNULL)) {
			this.latitude = latitude;
		}
	}

	public String getLongitude() {
		return longitude;
	}

	/**
	 * Writes the longitude field that getLongitude reads, with the same null and "null" filtering
	 * as the other string setters.
	 */
	public void setLongititude(String longitude) {
		if (longitude != null && !longitude.equalsIgnoreCase(strNULL)) {
			this.longitude = longitude;
		}
	}

	public String getUser_status() {
		return userStatus;
	}

	public void setUser_status(String user_status) {
		if (user_status != null && !user_status.equalsIgnoreCase(strNULL)) {
			this.userStatus = user_status;
		}
	}

	public long getID() {
		return ID;
	}

	public void setID(long iD) {
		ID = iD;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Unlike the filtered setters, this stores null or "null" exactly as passed.
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	public int getShowLastSeen() {
		return show_last_seen;
	}

	public void setShowLastSeen(int show_last_seen) {
		this.show_last_seen = show_last_seen;
	}

	public int getShowMyPicture() {
		return show_my_picture;
	}

	public void setShowMyPicture(int show_my_picture) {
		this.show_my_picture = show_my_picture;
	}

	public int getShowMyBirthday() {
		return show_my_birthday;
	}

	public void setShowMyBirthday(int show_my_birthday) {
		this.show_my_birthday = show_my_birthday;
	}

	public int getShowInNearby() {
		return show_in_nearby;
	}

	public void setShowInNearby(int show_in_nearby) {
		this.show_in_nearby = show_in_nearby;
	}

	public int getShowMyNumber() {
		return show_my_number;
	}

	public void setShowMyNumber(int show_my_number) {
		this.show_my_number = show_my_number;
	}

	public long getLast_updated_time() {
		return last_updated_time;
	}

	public void setLast_updated_time(long last_updated_time) {
		this.last_updated_time = last_updated_time;
	}

	public Profile() {
		super();
	}

}
