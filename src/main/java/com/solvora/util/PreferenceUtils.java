/*
 * Wraps Android SharedPreferences behind static getters and setters keyed by the string constants
 * below, so callers never open the file themselves. Reads go through getAppPrefs, and writes use a
 * fresh editor from getAppPrefEditor that is committed synchronously, returning commit's success
 * flag. Overloads that take a Context at most null-check it before falling back to the application
 * context. clearAll resets the file but carries the coordinate and contact copy/sync keys across
 * the wipe.
 */
package com.solvora.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.solvora.SolvoraApplication;

/**
 * All reads and writes here go to the single private preferences file named by APP_PREFERENCE,
 * opened through SolvoraApplication.context.
 */
public class PreferenceUtils {
	
	/**
	 * Renaming this value points every accessor at a different, initially empty file, so keys
	 * saved before would no longer be read.
	 */
	private static final String APP_PREFERENCE = "solvora-prefs";
	
	public static final String BL_APP_FIRST_TIME = "app-first-time";
	public static final String BL_APP_ROSTER_SYNCED = "roster-synced";
	public static final String BL_USER_LOGGED_IN = "user-logged-in";
	public static final String BL_USER_PROFILE_SETUP = "user-profile-setup";
	public static final String SKIP_TO_HOME = "skip-to-home";
	
	public static final String ST_SESSION_ID = "session-id";
	public static final String ST_USERNAME = "username";
	public static final String ST_USER_PNUMBER = "user-name";
	public static final String ST_USER_IMAGE = "user-image";
	
	/**
	 * The latitude and longitude keys are among those that clearAll restores after wiping the
	 * file.
	 */
	public static final String ST_LATITUDE = "latitude";
	public static final String ST_LONGITUDE = "longitude";
	public static final String ST_PIN = "pin";
	public static final String ST_COUNTRY_CODE = "country-code";
	public static final String ST_BACKGROUND_PATTERN = "pref_selected_wallpaper";

	public static final String PREF_NOTIFY_CONVERSATION_TONES = "notify_conversation_tones";
	public static final String PREF_NOTIFY_MESSAGE_PREVIEW = "notify_message_preview";
	public static final String PREF_NOTIFY_NOTIFICATION_TONES = "notify_notification_tones";
	public static final String PREF_NOTIFY_ALERTS = "notify_alerts";

	public static final String PREF_ACCOUNT_FB_ACCOUNT = "account_fb_email";
	public static final String PREF_ACCOUNT_TWITTER_ACCOUNT = "account_twitter";

	public static final String PREF_CHAT_ENTER_SEND = "chat_enter_send";
	public static final String PREF_CHAT_WALLPAPER = "chat_current_wallpaper";
	public static final String PREF_CHAT_AUTO_MEDIA = "chat_auto_media";
	
	public static final String PREF_FRIENDS_BIRTHDAY_ALERTS = "friends_current_wallpaper";
	
	public static final String PREF_PRIVACY_MY_NUMBER = "privacy_number";
	public static final String PREF_PRIVACY_PROFILE_PIC = "privacy_profile_pic";
	public static final String PREF_PRIVACY_LAST_SEEN = "privacy_last_seen";
	public static final String PREF_PRIVACY_PEOPLE_NEARBY = "privacy_nearby";
	public static final String PREF_PRIVACY_BIRTHDAY = "privacy_birthday";
	public static final String PREF_PRIVACY_LIST_CREATED = "privacy_list_created";
	
	public static final String PREF_LAST_FETCH_TIME_ADMIN_1 = "last_fetch_time_1";
	public static final String PREF_LAST_FETCH_TIME_ADMIN_2 = "last_fetch_time_2";

	public static final String PREF_LAST_UPDATED_TIME = "pref_last_updated";
	public static final String PREF_FORCE_UPDATE_DATE = "pref_force_update";
	public static final String PREF_NEED_TO_LOAD_DATA = "pref_load_data";
	
	/**
	 * These four contact keys, plus CONTACTS_SYNCED, are carried across clearAll;
	 * CONTACTS_SYNC_COUNT is not.
	 */
	public static final String CONTACTS_COPIED = "contacts-copied";
	public static final String CONTACTS_COPY_STARTED = "contacts-copy-started";
	public static final String CONTACTS_COPY_START_TIME = "contacts-copy-start-time";
	public static final String CONTACTS_SYNCING = "contacts-syncing";
	
	public static final String PREF_SHOW_TOUR = "pref_show_tour";

	public static final String CONTACTS_SYNCED = "contacts-synced";
	public static final String CONTACTS_SYNC_COUNT = "contacts-sync-count";
	
	public static final String IS_GCM_SENT = "is-gcm-sent";
	public static final String IS_GCM_SENT_ON_IM = "is-gcm-sent-im";
	public static final String PREF_TOKEN_IM = "pref_gcm_token";

	/**
	 * Looks the file up again on each call; SolvoraApplication.context must already be set, or
	 * this dereference throws NullPointerException.
	 */
	public static SharedPreferences getAppPrefs() {
		return SolvoraApplication.context.getSharedPreferences(APP_PREFERENCE, Context.MODE_PRIVATE);
	}

	/**
	 * Each call yields a new editor, so staged edits take effect only when the caller commits or
	 * applies that same editor.
	 */
	public static Editor getAppPrefEditor() {
		return getAppPrefs().edit();
	}

	/**
	 * Returns false without writing only when both the argument and the application context are
	 * null; otherwise it returns commit's result, which blocks until the value is written.
	 */
	public static boolean putInPrefs(final Context context, String key, String value) {
		
		Context _context = context;
		
		if(_context == null) {
            _context = SolvoraApplication.context;
		}
		
		if(_context == null) {
			return false;
		}
		Editor editor = getAppPrefEditor();
		editor.putString(key, value);
		return editor.commit();
	}

	public static boolean putInPrefs(String key, String value) {
		Editor editor = getAppPrefEditor();
		editor.putString(key, value);
		return editor.commit();
	}

	/**
	 * When both contexts are null, the default comes back exactly as passed, even null; otherwise
	 * a null default becomes the empty string, so a missing key reads as "" rather than null.
	 */
	public static String getFromPrefs(Context context, String key, String defaultValue) {
		
		Context _context = context;
		
		if(_context == null) {
            _context = SolvoraApplication.context;
		}
		
		String val = defaultValue;
		if(_context == null) {
			return val;
		}
		if (defaultValue == null) {
			defaultValue = "";
		}
		return getAppPrefs().getString(key, defaultValue);
	}

	public static String getFromPrefs(String key, String defaultValue) {
		if (defaultValue == null) {
			defaultValue = "";
		}
		return getAppPrefs().getString(key, defaultValue);
	}

	public static boolean getBooleanFromPrefs(Context context, String key, boolean defaultValue) {
		
		Context _context = context;
		
		if(_context == null) {
            _context = SolvoraApplication.context;
		}
		
		if(_context == null) {
			return defaultValue;
		} 
		return getAppPrefs().getBoolean(key, defaultValue);
	}

	public static boolean getBooleanFromPrefs(String key, boolean defaultValue) {
		return getAppPrefs().getBoolean(key, defaultValue);
	}

	/**
	 * As with every typed getter here, a key stored under a different type makes SharedPreferences
	 * throw ClassCastException.
	 */
	public static long getLong(String key, long defaultValue) {
		return getAppPrefs().getLong(key, defaultValue);
	}

	public static int getIntFromPref(String key, int defaultvalue) {
		return getAppPrefs().getInt(key, defaultvalue); 
	}
	
	/**
	 * The context argument is not read; the write goes through the shared editor, like the
	 * two-argument overload.
	 */
	public static boolean putBooleanInPrefs(Context context, String key, boolean value) {
		Editor editor = getAppPrefEditor();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public static boolean putBooleanInPrefs(String key, boolean value) {
		Editor editor = getAppPrefEditor();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public static boolean putLong(String key, long value) {
		Editor editor = getAppPrefEditor();
		editor.putLong(key, value);
		return editor.commit();
	}

	/**
	 * Snapshots the preserved keys first, wipes the file, then writes the snapshots back, so the
	 * reads must stay ahead of the clear. Keys that were absent come back as explicit values: a
	 * missing latitude is stored as "" and a missing CONTACTS_SYNCED as false.
	 */
	public static void clearAll() {
		
		String lat = getFromPrefs(null,ST_LATITUDE,"");
		String lng = getFromPrefs(null,ST_LONGITUDE,"");
		
		boolean copied = getBooleanFromPrefs(CONTACTS_COPIED, false);
		long startTime = getLong(CONTACTS_COPY_START_TIME, 0);
		boolean copyStarted = getBooleanFromPrefs(CONTACTS_COPY_STARTED, false);
		boolean synced = getBooleanFromPrefs(CONTACTS_SYNCED, false);
		boolean syncing = getBooleanFromPrefs(CONTACTS_SYNCING, false);
		
		Editor editor = getAppPrefEditor();
		// Committed synchronously so the wipe finishes before the restores below; each restore
		// then commits on its own, so a failure partway leaves only some keys back.
		editor.clear().commit();

		putInPrefs(null,ST_LATITUDE,lat);
		putInPrefs(null,ST_LONGITUDE,lng);

		putBooleanInPrefs(CONTACTS_COPIED, copied);
		putLong(CONTACTS_COPY_START_TIME, startTime);
		putBooleanInPrefs(CONTACTS_COPY_STARTED, copyStarted);
		putBooleanInPrefs(CONTACTS_SYNCED, synced);
		putBooleanInPrefs(CONTACTS_SYNCING, syncing);

	}

    /**
     * Wipes every key and, unlike clearAll, preserves nothing.
     */
    private boolean clearAllPreference() {

        Editor editor = getAppPrefEditor();
        if(null != editor) {
            editor.clear().commit();
            return true;
        }
        return false;
    }
	
}
