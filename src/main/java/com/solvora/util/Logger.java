/*
 * Wraps logcat with per-channel switches: e, d and i check LOG_ENABLED, h checks HTTP_LOG_ENABLED,
 * and x checks XMPP_LOG_ENABLED. Every method except printMessage also writes to FileLogger,
 * whatever the switches say.
 */
package com.solvora.util;

import android.util.Log;

import org.jivesoftware.smack.packet.Message;

public class Logger {
	
	public static boolean LOG_ENABLED = true;
	public static boolean XMPP_LOG_ENABLED = true;
	public static boolean HTTP_LOG_ENABLED = true;
	
	private static String TAG = "solvora::";
	private static String TAG_CHAT = "solvora-Chat::";
	private static String TAG_HTTP = "solvora-Http::";
	
	public static void e(String message){
		if(LOG_ENABLED){
			Log.e(TAG, message);
		}
		
		FileLogger.write("e::"+message, true);
	}
	
	public static void d(String message){
		if(LOG_ENABLED){
			Log.d(TAG, message);
		}
		FileLogger.write("d::"+message, true);
	}
	
	public static void i(String message){
		if(LOG_ENABLED){
			Log.i(TAG, message);
		}
		FileLogger.write("i::"+message, true);
	}
	
	public static void h(String message){
		if(HTTP_LOG_ENABLED){
			Log.i(TAG_HTTP, message);
		}
		FileLogger.write("h::"+message, true);
	}
	
	public static void x(String message){
		if(XMPP_LOG_ENABLED){
			Log.i(TAG_CHAT, message);
		}
		// Chat lines reach the file with the same i:: prefix that i uses.
		FileLogger.write("i::"+message, true);
	}
	
	public static void printMessage(Message m){
		if(LOG_ENABLED){
			String s = "From:"+m.getFrom()+"||Body:"+m.getBody();
			Log.i(TAG, s);
		}
	}
}
