/*
 * Integer codes for message direction: SENT is 0 and RECEIVED is 1.
 */
package com.solvora.model;

public class MessageDirection {

	public static int SENT = 0;
	public static int RECEIVED = SENT + 1;
}
