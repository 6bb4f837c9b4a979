package com.solvora.model;

/**
 * A place from the nearby search: its name, position and distance in km from the user's stored
 * location.
 */
public class NearbyPlace {

	private String placeName = "";
	private double latitude;
	private double longitude;
	private double distance;

	public NearbyPlace() {
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
