/*
 * Integer message states, each one more than the previous: DEFAULT 0, SENDING_RECEIVING 1, FAILED
 * 2, SENT_RECEIVED 3, DELIVERED 4, SEEN 5.
 */
package com.solvora.model;

public class MessageStatus {
	
	public static int STATE_DEFAULT=0;
	public static int STATE_SENDING_RECEIVING=STATE_DEFAULT+1;
	public static int STATE_FAILED=STATE_SENDING_RECEIVING+1;
	public static int STATE_SENT_RECEIVED=STATE_FAILED+1;
	public static int STATE_DELIVERED=STATE_SENT_RECEIVED+1;
	public static int STATE_SEEN=STATE_DELIVERED+1;
	

}
