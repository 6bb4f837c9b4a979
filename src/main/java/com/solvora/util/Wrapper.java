/*
 * Converts FriendStatus to and from the stored ints 0, 1 and 2.
 */
package com.solvora.util;

import com.solvora.model.FriendStatus;

public class Wrapper {
	
	public static FriendStatus wrap_int_to_friendstatus(int input) {
		FriendStatus status = FriendStatus.E_INITIAL;
		// Any other int falls back to E_INITIAL.
		switch(input) {
		case 0:
			status = FriendStatus.E_INITIAL;
			break;
		case 1:
			status = FriendStatus.E_REQUEST_RECEIVED;
			break;
		case 2:
			status = FriendStatus.E_REQUEST_ACCEPTED;
		    break;
		
		}
		return status;
	}
	
	public static int wrap_friendstatus_to_int(FriendStatus status) {
		
		int input = 0;
		// A null status makes this enum switch throw NullPointerException.
		switch(status) {
		case E_INITIAL:
			input = 0;
			break;
		case E_REQUEST_RECEIVED:
			input = 1;
			break;
		case E_REQUEST_ACCEPTED:
			input = 2;
		    break;
		
		}
		return input;
	}

}
