/*
 * Collects the SQLite database name, its version numbers and, for each table, the column-name
 * constants and the CREATE TABLE string built from them. The tables cover posts, thread
 * participants, chat threads, per-message chat details, a block list and a wall of notifications.
 * Each create string starts with an autoincrement _ID key. Code that reads or writes rows can use
 * the same constants as the schema. Some constants are shared across tables: COL_NUMBER_E1649
 * names a column in both the block list and the wall.
 */
package com.solvora.db;

import android.provider.BaseColumns;

public class DBUtils {
	
	public static final String dbName = "twaledb";
	
	//V1 - Version 1
	public static final int dbVersion_GENISIS = 1 ;
	
	//V2 - Version 2
	public static final int dbVersion_POST_N_PROFILE_TABLE = 2 ;
	
	//V3 - Version 3
	public static final int dbVersion_CONTACT_NAME_N_DATA_TABLES = 3 ;
	
	//V4 - Version 4
	public static final int dbVersion_MYWALL_TABLE = 4 ;
	
	//Change this to latest version
	public static final int dbVersion = dbVersion_MYWALL_TABLE ;
	
	//Posts/Feed Table
	public final static String TABLE_POSTS = "tb_app_posts";
	/**
	 * post_id is separate from the local _ID key and carries no unique constraint, unlike
	 * message_id in the chat details table.
	 */
	public final static String COL_POST_ID = "post_id";
	public final static String COL_POST_USER_ID = "post_user_id";
	public final static String COL_POST_RECEIVER_ID = "post_rec_id";
	public final static String COL_POST_TITLE = "post_title";
	public final static String COL_POST_TEXT = "post_text";
	public final static String COL_POST_IMAGE = "post_image";
	public final static String COL_POST_TYPE = "post_type";
	public final static String COL_POST_COMMENT_COUNT = "post_comment_count";
	public final static String COL_POST_LATI = "post_latitude";
	public final static String COL_POST_LONGI = "post_longitude";
	/**
	 * Timestamp and updated time are integer columns, while latitude and longitude are kept as
	 * text.
	 */
	public final static String COL_POST_TIMESTAMP = "post_timestamp";
	public final static String COL_POST_UPDATED_TIME = "post_updated_time";
	/**
	 * post_flags is the only nullable column in the posts table; every other column must be
	 * supplied on insert.
	 */
	public final static String COL_POST_FLAG = "post_flags";
	public final static String COL_POST_USER_NAME = "post_user_name";
	public final static String COL_POST_USER_PIC = "post_user_pic";
	public final static String COL_POST_USER_NUMBER = "post_user_number";
	
	public final static String COL_POST_SYNC_TIME = "post_sync_time";
	
	/**
	 * Distance is text, while page number and sync time are required integers.
	 */
	public final static String COL_POST_DISTANCE = "post_distance";
	public final static String COL_POST_PAGE_NUMBER = "post_page_number";
	
	public final static String Q_CREATE_TABLE_POSTS = "create table "
            + TABLE_POSTS
            + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + COL_POST_ID + " integer not null, " 
            + COL_POST_USER_ID+ " integer not null, " 
            + COL_POST_RECEIVER_ID+ " integer not null, " 
            + COL_POST_TITLE+ " text not null, " 
            + COL_POST_TEXT+ " text not null, " 
            + COL_POST_IMAGE+ " text not null, " 
            + COL_POST_TYPE+ " text not null, " 
            + COL_POST_COMMENT_COUNT+ " integer not null, " 
            + COL_POST_LATI+ " text not null, "
            + COL_POST_LONGI+ " text not null, "
            + COL_POST_TIMESTAMP+ " integer not null, "
            + COL_POST_UPDATED_TIME+ " integer not null, "
            + COL_POST_FLAG+ " integer, "
            + COL_POST_USER_NAME + " text not null, "
            + COL_POST_USER_PIC + " text not null, "
            + COL_POST_USER_NUMBER + " text not null, "
            + COL_POST_DISTANCE + " text not null, "
            + COL_POST_PAGE_NUMBER + " integer not null, "
            + COL_POST_SYNC_TIME + " integer not null"
            + ")";
	
	//Participants table
	public final static String TABLE_PARTICIPANTS = "tb_members";
	/**
	 * Uses the same column name, thread_id, as COL_CD_THREAD_ID; the two live in different tables,
	 * so they do not clash.
	 */
	public final static String COL_MUC_THREAD_ID = "thread_id";
	public final static String COL_MUC_USER_JID = "user_jid";
	public final static String COL_MUC_ROLE = "user_role";
	/**
	 * One row per member, so a thread holds a row for each of its members.
	 */
	public final static String Q_CREATE_TABLE_PARTICIPANTS = "create table "
            + TABLE_PARTICIPANTS
            + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + COL_MUC_THREAD_ID + " text not null, " 
            + COL_MUC_USER_JID+ " text not null, " 
            + COL_MUC_ROLE+ " integer not null " 
            +  ")";
	
	
	//Received Chats(Per thread)
	public final static String TABLE_CHAT_THREADS = "chat_threads";
	/**
	 * A required text column; xmpp_id beside it is the one nullable column in the chat threads
	 * table.
	 */
	public final static String COL_USER_NUMBERS = "user_numbers";
	public final static String COL_THREAD_ID_XMPP = "xmpp_id";
	public final static String COL_LAST_MESSAGE = "last_message";
	/**
	 * Declared with type LONG, which SQLite maps to NUMERIC affinity because the word contains
	 * none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB. Whole-number times are still stored
	 * as integers.
	 */
	public final static String COL_UPDATED_TIME = "updated_time";
	public final static String COL_THREAD_TYPE = "thread_type";
	public final static String COL_THREAD_SEEN = "thread_seen";
	
	/**
	 * thread_type and thread_seen are required integers alongside the text and time columns.
	 */
	public final static String Q_CREATE_TABLE_CHAT_THREADS = "create table "
            + TABLE_CHAT_THREADS
            + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + COL_USER_NUMBERS + " text not null, " 
            + COL_THREAD_ID_XMPP+ " text, " 
            + COL_LAST_MESSAGE+ " text not null, " 
            + COL_UPDATED_TIME+ " LONG not null, " 
            + COL_THREAD_TYPE+ " integer not null, " 
            + COL_THREAD_SEEN+ " integer not null" 
            +  ")";
	
	//Chat thread details
	public final static String TABLE_CHAT_THREAD_DETAILS = "chat_thread_details";
	public final static String COL_CD_THREAD_ID = "thread_id";
	public final static String COL_CD_THREAD_ID_XMPP = "xmpp_id";
	public final static String COL_CD_USER_ID = "user_id";
	public final static String COL_CD_MESSAGE = "user_message";
	public final static String COL_CD_FILE_URL = "file_url";
	public final static String COL_CD_REMOTE_URL = "file_remote_url";
	public final static String COL_CD_UPLOAD_ID = "file_upload_id";
	public final static String COL_CD_FILE_SIZE = "file_size";
	
	public final static String COL_CD_FILE_NAME = "msg_file_name";
	
	public final static String COL_CD_THUMBNAIL = "file_thumb";
	public final static String COL_CD_DOWNLOADED = "file_download";
	public final static String COL_CD_MESSAGE_STATUS = "message_status";
	public final static String COL_CD_MESSAGE_TIME = "message_time";
	/**
	 * message_id is declared unique and not null. Inserting a second row with an existing id
	 * therefore fails with a constraint error, unless the insert asks for another conflict action.
	 */
	public final static String COL_CD_MESSAGE_ID = "message_id";
	public final static String COL_CD_MESSAGE_DIRECTION = "message_direction";
	
	public final static String COL_CD_MESSAGE_TYPE = "message_type";
	/**
	 * im_type defaults to 0 when an insert omits it.
	 */
	public final static String COL_CD_IM_TYPE = "im_type";//Differenciate between simple chat and group chat
	public final static String COL_CD_MESSAGE_SEEN = "message_seen";
	
	/**
	 * Only thread id, user id, message, time, message id, direction, type and seen are required.
	 * The xmpp id, file fields, upload id, size, thumbnail, download and status flags and file
	 * name may be null.
	 */
	public final static String Q_CREATE_TABLE_CHAT_THREAD_DETAILS = "create table "
            + TABLE_CHAT_THREAD_DETAILS
            + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + COL_CD_THREAD_ID + " text not null, " 
            + COL_CD_THREAD_ID_XMPP+ " text, " 
            + COL_CD_USER_ID+ " text not null, " 
            + COL_CD_MESSAGE+ " text not null, "
            + COL_CD_FILE_URL+ " text, "
            + COL_CD_REMOTE_URL+ " text, "
            + COL_CD_UPLOAD_ID+ " text, "
            + COL_CD_FILE_SIZE+ " text, "
            + COL_CD_THUMBNAIL+ " text, "
            + COL_CD_DOWNLOADED+ " integer, "
            + COL_CD_MESSAGE_STATUS+ " integer, "
            + COL_CD_MESSAGE_TIME+ " LONG not null, "
            + COL_CD_MESSAGE_ID+ " text unique not null, "
            + COL_CD_MESSAGE_DIRECTION+ " integer not null, "
            + COL_CD_MESSAGE_TYPE+ " integer not null, "
            + COL_CD_FILE_NAME + " text, "
            + COL_CD_IM_TYPE+ " integer DEFAULT 0, "
            + COL_CD_MESSAGE_SEEN+ " integer not null" 
            +  ")";
	
	//Block list table
	public final static String TABLE_BLOCK_LIST = "tb_blocklist";
	/**
	 * Named user_number; the wall table reuses this constant for its own required number column.
	 */
	public final static String COL_NUMBER_E1649 = "user_number";
	public final static String COL_USER_JID = "user_jid";
	/**
	 * Uses the same column name, user_status, that AppProfiles uses for STATUS, but in a different
	 * table.
	 */
	public final static String COL_BLOCKED_STATUS = "user_status";
	
	public final static String Q_CREATE_TABLE_TABLE_BLOCK_LIST = "create table "
            + TABLE_BLOCK_LIST
            + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + COL_NUMBER_E1649 + " text not null, " 
            + COL_USER_JID+ " text not null, " 
            + COL_BLOCKED_STATUS+ " integer not null" 
            +  ")";
	
	
	public static final String TABLE_MYWALL= "tb_mywall";
		
	public final static String COL_NAME = "name";
	public final static String COL_DESCRIPTION = "description";
	public final static String COL_NOTIFICATION_TYPE = "notification_type";
	public final static String COL_PHOTO_URL  = "photo_url";
	public final static String COL_STATUS = "status";
	/**
	 * Stored in a column typed long, which, like LONG in the chat tables, takes NUMERIC affinity.
	 */
	public final static String COL_TIME = "datetime";
	/**
	 * The read, new and counter columns use type int, which gives them INTEGER affinity, and they
	 * default to 0 when an insert leaves them out.
	 */
	public final static String COL_WALL_READ = "readstatus";
	public final static String COL_IS_NEW = "newitem";
	public final static String COL_LIKES_COUNTER = "counter";
	public final static String COL_NOTIFICATION_ID = "notification_id";
	
	/**
	 * Description, photo URL and status are the wall's optional columns. The rest must be
	 * supplied, apart from the three that default to 0.
	 */
	public final static String Q_CREATE_TABLE_MYWALL = "create table "
            + TABLE_MYWALL
            + " ("
            + BaseColumns._ID + " integer primary key autoincrement, "
            + COL_NUMBER_E1649+ " text not null, " 
            + COL_NAME+ " text not null, " 
            + COL_DESCRIPTION + " text ,"
            + COL_NOTIFICATION_TYPE + " text not null, "
            + COL_PHOTO_URL + " text, "
            + COL_STATUS + " text ,"
            + COL_TIME + " long not null, "
            + COL_WALL_READ + " int not null DEFAULT 0, "
            + COL_IS_NEW + " int not null DEFAULT 0, "
            + COL_LIKES_COUNTER + " int not null DEFAULT 0, "
            + COL_NOTIFICATION_ID + " text not null "
            + ")";

	
}
