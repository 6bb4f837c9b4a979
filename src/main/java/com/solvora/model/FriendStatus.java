/*
 * Enumerates three friendship states, from initial to request received to accepted.
 */
package com.solvora.model;

public enum FriendStatus {
	
	E_INITIAL,
	E_REQUEST_RECEIVED,
	E_REQUEST_ACCEPTED
	
}
