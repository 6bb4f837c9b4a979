/*
 * Describes one wallpaper package: its id, name, preview icon path, item count and an array of
 * wallpaper entries, starting as empty strings, zero and an empty array.
 */
package com.solvora.model;

public class WallpaperInfo 
{
	private String previewIconPath = "";
	private String packageName = "";
	private int numberOfItemsInPackage = 0;
	private String[] wallpapers = new String[0];
	private String packageId = "";
	

	public String getPackageId() {
		return packageId;
	}
	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}
	public String getPreviewIconPath() {
		return previewIconPath;
	}
	public void setPreviewIconPath(String previewIconPath) {
		this.previewIconPath = previewIconPath;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public int getNumberOfItemsInPackage() {
		return numberOfItemsInPackage;
	}
	/**
	 * Stored apart from wallpapers.length; setting one never updates the other.
	 */
	public void setNumberOfItemsInPackage(int numberOfItemsInPackage) {
		this.numberOfItemsInPackage = numberOfItemsInPackage;
	}
	/**
	 * Returns the stored array itself, so element changes made by the caller show up in this
	 * object.
	 */
	public String[] getWallpapers() {
		return wallpapers;
	}
	public void setWallpapers(String[] wallpapers) {
		this.wallpapers = wallpapers;
	}
}
