/*
 * Defines the tb_contact_data table through its column names and create statement, plus six FS_
 * integer codes from 0 to 5. In the schema only the contact id and contact data id may be null.
 * The numbers, friend status, resource, presence and app-user columns are all required on insert.
 */
package com.solvora.db;

import android.provider.BaseColumns;

public class AppContactsData {
	
	public static class CLS
	{
		public static final String CONTACT_ID = "data_contact_id"; 
		public static final String CONTACT_DATA_ID = "data_contact_data_id";
		public static final String CONTACT_NUMBER = "contact_number";
		public static final String CONTACT_E164NUMBER = "contact_e_number";
		public static final String CONTACT_FRIEND_STATUS = "friend_status";
		public static final String CONTACT_PRESENCE = "friend_presence";
		public static final String CONTACT_RESOURCE_ID = "friend_resource";
		public static final String CONTACT_APP_USER = "data_contact_app_user";
	}
	
	public static final String TABLE_CONTACT_DATA= "tb_contact_data";
	public final static String Q_CREATE_TABLE_CONTACT_DATA = "create table "
            + TABLE_CONTACT_DATA
            + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + CLS.CONTACT_ID+ " integer, " 
            + CLS.CONTACT_DATA_ID+ " integer, " 
            + CLS.CONTACT_NUMBER+ " text not null, " 
            + CLS.CONTACT_E164NUMBER+ " text not null, " 
            + CLS.CONTACT_FRIEND_STATUS+ " integer not null, " 
            + CLS.CONTACT_RESOURCE_ID+ " text not null, " 
            + CLS.CONTACT_PRESENCE+ " integer not null, " 
            + CLS.CONTACT_APP_USER + " integer not null"
            + " )";
	
	/**
	 * The FS_ values are plain ints with no check in the schema, so the friend_status column
	 * accepts any integer.
	 */
	public static final int FS_INITIAL = 0;
	public static final int FS_REQUEST_SENT = 1;
	public static final int FS_REQUEST_RECEIVED = 2;
	public static final int FS_FRIEND = 3;
	public static final int FS_RRA = 4;//Request received added
	public static final int FS_RSA = 5;//Request sent added
	
	
}
