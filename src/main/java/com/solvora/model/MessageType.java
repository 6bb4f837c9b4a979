/*
 * Fixed integer codes for message content kinds, from TYPE_TEXT 0 up to TYPE_STICKER 5.
 */
package com.solvora.model;

public class MessageType {
	
	public static final int TYPE_TEXT=0;
	public static final int TYPE_IMAGE=1;
	public static final int TYPE_VIDEO=2;
	public static final int TYPE_AUDIO=3;
	public static final int TYPE_FILE=4;
	public static final int TYPE_STICKER=5;

}
