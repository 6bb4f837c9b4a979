/*
 * String prefixes ending in '|' that mark file and sticker message bodies.
 */
package com.solvora.model;

public class MessagePrefixes {

	public static final String PREFIX_FILE="FILE|";
	public static final String PREFIX_STICKER="STICKER|";
}
