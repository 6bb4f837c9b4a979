/*
 * Enumerates three conversation kinds: P2P, group and broadcast.
 */
package com.solvora.model;

public enum IMType {
	TYPE_P2P,
	TYPE_GROUP,
	TYPE_BROADCAST,
	
}
