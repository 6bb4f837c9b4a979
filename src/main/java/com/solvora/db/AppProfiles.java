/*
 * Defines the tb_friend_profiles table through column-name constants and a create statement, plus
 * the int constants 0 and 1 named APP_NON_USER and APP_USER. Only the user name and number are
 * required text. Image, gender, birthday, coordinates, update time and status may be null.
 */
package com.solvora.db;

import android.provider.BaseColumns;

public class AppProfiles {
	
	public static final int APP_NON_USER = 0;
	public static final int APP_USER = 1;
	
	public static class CLS
	{
		public static final String USER_ID = "user_id"; 
		public static final String USER_NAME = "user_name";
		public static final String USER_NUMBER = "user_profile_number";
		public static final String USER_IMAGE = "user_image";
		public static final String GENDER = "user_gender";
		public static final String BDAY = "bday";
		/**
		 * Latitude and longitude are stored as text, not numbers, so they come back as strings.
		 */
		public static final String LATI = "user_lati";
		public static final String LONGI= "user_longi";
		public static final String LAST_UPDATED_TIME= "last_update_time";
		
		public static final String SHOW_LAST = "show_last";
		public static final String SHOW_BD = "show_my_bd";
		public static final String SHOW_NEARBY = "show_nearby";
		public static final String SHOW_NUMBER = "show_my_number";
		public static final String SHOW_PICTURE = "show_profile_pic";
		
		public static final String STATUS = "user_status"; 
		
		
	}
	
	public static final String TABLE_PROFILES= "tb_friend_profiles";
	
	/**
	 * The five SHOW_ columns default to 1, so an insert that leaves them out stores 1 in each;
	 * they still reject an explicit null.
	 */
	public final static String Q_CREATE_TABLE_FRIEND_PROFILES = "create table "
            + TABLE_PROFILES
            + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + CLS.USER_ID+ " integer, " 
            + CLS.USER_NAME+ " text not null, " 
            + CLS.USER_NUMBER + " text not null, "
            + CLS.USER_IMAGE + " text, "
            + CLS.GENDER + " integer, "
            + CLS.BDAY + " text, "
            + CLS.LATI + " text, "
            + CLS.LONGI + " text, "
            + CLS.SHOW_LAST + " integer not null DEFAULT 1, "
            + CLS.SHOW_BD + " integer not null DEFAULT 1, "
            + CLS.SHOW_NEARBY + " integer not null DEFAULT 1, "
            + CLS.SHOW_NUMBER + " integer not null DEFAULT 1, "
            + CLS.SHOW_PICTURE + " integer not null DEFAULT 1, "
            
            + CLS.LAST_UPDATED_TIME + " text, "
            + CLS.STATUS + " text "
            + ")";
	
	
}
