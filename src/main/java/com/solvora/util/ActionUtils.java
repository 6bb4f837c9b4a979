/*
 * Action strings for broadcast Intents sent within the app, so that senders and receivers share
 * one spelling.
 */
package com.solvora.util;

public class ActionUtils {
	/**
	 * ContactUtils sends this when a sync that followed a fresh contacts copy gets any answer from
	 * the server, even one that is not a success.
	 */
	public static final String ACTION_CONTACT_SYNC_PROCESS_COMPLETE = "solvora_contact_process_complete";
	public static final String ACTION_UPDATE_NOTIFICATIONS = "solvora_update_notifications";
	public static final String ACTION_UPDATE_CHAT_THREADS = "solvora_update_chat_threads";
	public static final String ACTION_BLOCKED_LIST_REFRESH ="solvora_privacy_list_refresh";
	public static final String ACTION_HANDLE_SUICIDE_CALL="kill_yourself";
	public static final String ACTION_HANDLE_APP_CRASHED="solvora_app_crashed";
	public static final String ACTION_MY_WALL_REFRESH = "solvora_my_wall_refresh";
	public static final String ACTION_UPDATE_USER_INFO = "solvora_update_user_info";
	public static final String ACTION_UPDATE_PRESENCE = "solvora_update_presence";
	
}
