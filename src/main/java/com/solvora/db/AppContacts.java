/*
 * Names the columns of the tb_contact_names table and builds its create statement. Each row gets
 * an autoincrement _ID plus a required contact id, name and app-user column. APP_USER and
 * APP_NON_USER are the int constants 1 and 0.
 */
package com.solvora.db;

import android.provider.BaseColumns;

public class AppContacts {
	
	public static final int APP_NON_USER = 0;
	public static final int APP_USER = 1;
	
	public static class CLS
	{
		public static final String CONTACT_ID = "name_contact_id";
		public static final String CONTACT_NAME = "contact_name";
		public static final String CONTACT_APP_USER = "name_contact_app_user";
	}
	
	public static final String TABLE_CONTACT_NAMES= "tb_contact_names";
	
	public final static String Q_CREATE_TABLE_CONTACT_NAMES = "create table "
            + TABLE_CONTACT_NAMES
            + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + CLS.CONTACT_ID+ " integer not null, " 
            + CLS.CONTACT_NAME+ " text not null, "
            + CLS.CONTACT_APP_USER + " integer not null"
            + " )";

}
