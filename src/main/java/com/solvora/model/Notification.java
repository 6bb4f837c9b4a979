/*
 * Plain holder for a push notification's type, its conter value and its id.
 */
package com.solvora.model;

public class Notification {

	public int pushType;
	public int conter;
	public int notificationId;

}
