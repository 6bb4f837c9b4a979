/*
 * Holds the app's single SQLite database. It creates the chat, post, profile, contact, block list,
 * wall and group member tables, and offers typed reads and writes over them. Most methods open the
 * database through getWritableDatabase. They either return a Cursor that the caller must close, or
 * read a cursor to build a model object and close it themselves. getInstance lazily builds one
 * shared helper on the application context. Batch writes run in SQLite transactions, and
 * beginTransaction, setTransaction and endTransaction let callers group their own writes when
 * called in that order on one thread.
 */
package com.solvora.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Process;

import com.solvora.SolvoraApplication;
import com.solvora.model.MessageDirection;
import com.solvora.model.MessageHistoryInfo;
import com.solvora.model.MessageStatus;
import com.solvora.model.Notification;
import com.solvora.model.Post;
import com.solvora.model.Profile;
import com.solvora.model.StructUser;
import com.solvora.util.Logger;
import com.solvora.util.Methods;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Number of rows updated per committed transaction in makeReadAll. It is public and non-final,
	 * so any caller can change it, and a value of 1 or less commits after every row.
	 */
	public static int TRANSACTION_THRESHOLD = 100;

	/**
	 * The shared instance handed out by getInstance; it stays null until the first call.
	 */
	private static DBHelper dbHelper = null;



	/**
	 * Opens the database file twaledb at the schema version taken from DBUtils.dbVersion, using
	 * the given context.
	 */
	public DBHelper(Context ctx) {
		super(ctx, "twaledb", null,
				DBUtils.dbVersion);
	}

	/**
	 * Uses SolvoraApplication.context, so that field must already be set when this runs, as it is
	 * on the getInstance path.
	 */
	public DBHelper() {
		super(SolvoraApplication.context, "twaledb", null,
				DBUtils.dbVersion);
	}

	/**
	 * The outer check skips the lock once the instance exists. The inner check, under the class
	 * lock, stops two threads that both saw null from each building a helper.
	 */
	public static DBHelper getInstance() {
		if (dbHelper == null) {
			synchronized (DBHelper.class) {
				if (dbHelper == null)
					dbHelper = new DBHelper();
			}
		}
		return dbHelper;
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file is first created, so schema edits
	 * here do not reach an existing file. message_id is declared unique, so inserting a repeated
	 * message_id is rejected and SQLiteDatabase.insert returns -1.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {

		database.execSQL("create table chat_threads"
				+ " (_id integer primary key autoincrement, "
				+ "user_numbers text not null, xmpp_id text, last_message text not null, updated_time LONG not null,"
				+ " thread_type integer not null, thread_seen integer not null)");

		database.execSQL("create table chat_thread_details"
				+ " (_id integer primary key autoincrement, "
				+ "thread_id text not null, xmpp_id text, user_id text not null, user_message text not null, file_url text, file_remote_url text, file_upload_id text,"
				+ " file_size text, file_thumb text, file_download integer, message_status integer, message_time LONG not null, "
				+ "message_id text unique not null, message_direction integer not null, message_type integer not null,"
				+ " msg_file_name text, im_type integer DEFAULT 0, message_seen integer not null)");

		// ######################### App posts
		database.execSQL("create table tb_app_posts"
				+ " (_id integer primary key autoincrement, "
				+ "post_id integer not null, post_user_id integer not null, post_rec_id integer not null, post_title text not null,"
				+ " post_text text not null, post_image text not null, post_type text not null, "
				+ "post_comment_count integer not null, post_latitude text not null, post_longitude text not null,"
				+ " post_timestamp integer not null, post_updated_time integer not null,"
				+ " post_flags integer, post_user_name text not null, post_user_pic text not null,"
				+ " post_user_number text not null, post_distance text not null, post_page_number integer not null,"
				+ " post_sync_time integer not null)");

		// ###################################### User details
		database.execSQL("create table tb_friend_profiles (_id integer primary key autoincrement, "
				+ "user_id integer, user_name text not null,"
				+ " user_profile_number text not null, user_image text, "
				+ "user_gender integer, bday text, user_lati text, user_longi text, show_last integer not null DEFAULT 1,"
				+ " show_my_bd integer not null DEFAULT 1, show_nearby integer not null DEFAULT 1,"
				+ " show_my_number integer not null DEFAULT 1, show_profile_pic integer not null DEFAULT 1,"
				+ " last_update_time text, user_status text )");

		// ###################################### Contacts Details

		database.execSQL("create table tb_contact_data (_id integer primary key autoincrement, "
				+ "data_contact_id integer, data_contact_data_id integer, contact_number text not null, contact_e_number text not null, friend_status integer not null,"
				+ " friend_resource text not null, friend_presence integer not null, data_contact_app_user integer not null )");

		// ########################## Names
		database.execSQL("create table tb_contact_names (_id integer primary key autoincrement, "
				+ "name_contact_id integer not null, contact_name text not null, name_contact_app_user integer not null )");


        // ########################## Blocked User List
        database.execSQL("create table tb_blocklist (_id integer primary key autoincrement, "
                + "user_number text not null, user_jid text not null, user_status integer not null)");

        // readstatus, newitem and counter default to 0. getUnreadCount counts rows whose newitem
        // is still 0, and markReadMyWall sets newitem to 1.
        database.execSQL("create table tb_mywall (_id integer primary key autoincrement, "
                + "user_number text not null, name text not null, description text ,"
                + "notification_type text not null, photo_url text, status text ,"
                + "datetime long not null, readstatus int not null DEFAULT 0, newitem int not null DEFAULT 0, counter int not null DEFAULT 0, notification_id text not null )");

        // ########################## Group Members
        database.execSQL("create table tb_members (_id integer primary key autoincrement, "
                + "thread_id text not null, user_jid text not null, user_role integer not null )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}



	/**
	 * Copies the live database file byte for byte into solvora.db in the private files folder,
	 * replacing any earlier copy. Nothing happens if the folder is not writable or the database
	 * file does not exist yet, and any I/O error is only printed.
	 */
	public void exportDatabse() {
		try {
			// The app's private files folder: external storage, even the app's own folder there, is readable by other apps.
			File backupDir = SolvoraApplication.context.getFilesDir();

			if (backupDir.canWrite()) {
				String backupDBPath = "solvora.db";
				File currentDB = SolvoraApplication.context.getDatabasePath("twaledb");
				File backupDB = new File(backupDir, backupDBPath);

				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB)
							.getChannel();
					FileChannel dst = new FileOutputStream(backupDB)
							.getChannel();
					// The size is read once, here, and that many bytes are copied starting at
					// offset 0 of the destination.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
					Logger.i("==========db exported============");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The inner query picks the newest rows of the thread, and the outer query puts them back in
	 * oldest-first order for display. For page 2 the limit is 15 + 2 * 15 = 45, so each page
	 * returns all earlier pages as well. With showAll the limit is dropped and the whole thread
	 * comes back. showAll is a Boolean object, so passing null throws on unboxing.
	 */
	public Cursor getChatDetails(String threadId, int page, Boolean showAll) {
		// 15 messages per page
		int limit = 15 + page * 15;
		SQLiteDatabase database = getWritableDatabase();
		String query;
		if (showAll) {
			query = "SELECT * FROM"+
					"(SELECT * FROM chat_thread_details"
					+ " WHERE thread_id"
					+ " = ?" +
					" ORDER BY message_time)" +
					" ORDER BY message_time ASC";
		} else {
			query = "SELECT * FROM" +
					"(SELECT * FROM chat_thread_details"
					+ " WHERE thread_id"
					+ " = ?" +
					" ORDER BY message_time DESC LIMIT "
					+ limit + ")" +
					" ORDER BY message_time ASC";
		}
		Logger.i("Thread Details Query:: " + query);
		// The caller owns the returned cursor and must close it.
		return database.rawQuery(query, new String[] { threadId });
	}

	/**
	 * Returns the new row id, or -1 when the insert fails, for example on a repeated message_id.
	 */
	public long insertInDB(String table, ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.insert(table, null, values);
	}

	/**
	 * All the inserts share one transaction, so they commit together when endTransaction runs
	 * after setTransactionSuccessful.
	 */
	public long insertInDB(String table, ArrayList<ContentValues> valuesList) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		for (ContentValues cv : valuesList) {
			db.insert(table, null, cv);
		}
		try {
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		} finally {
			db.endTransaction();
		}
		return 0;
	}

	/**
	 * Each ContentValues must hold the filter column, because its value chooses the rows to
	 * change. Example: with filter message_id, a set holding message_id m1 and message_status 2
	 * updates the row whose message_id is m1. Any exception rolls back the whole batch and returns
	 * false.
	 */
	public boolean updateInDB(String table, ArrayList<ContentValues> valuesList, String filter) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			for (ContentValues cv : valuesList) {
				db.update(table, cv, filter + "=?", new String[] { cv.getAsString(filter) });
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Matches on the _id primary key and returns the number of rows changed, which is 0 when the
	 * id is absent.
	 */
	public long updateInDB(String table, ContentValues values, String id) {
		SQLiteDatabase database = this.getWritableDatabase();
		return database.update(table, values, "_id=?",
				new String[] { id });
	}

	public long updateInDB(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		SQLiteDatabase database = this.getWritableDatabase();
		return database.update(table, values, whereClause, whereArgs);
	}

	/**
	 * Only the value is bound. The column name is spliced into the SQL as is, so it must be a real
	 * column name.
	 */
	public long updateInDB(String table, ContentValues values, String column,
			String value) {
		SQLiteDatabase database = this.getWritableDatabase();
		return database.update(table, values, column + "=?",
				new String[] { value });
	}

	/**
	 * Deletes rows, not tables, so the schema stays and the autoincrement counters keep their
	 * values.
	 */
	public void clearAllTables() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("chat_thread_details", null, null);
		db.delete("chat_threads", null, null);
		db.delete("tb_app_posts", null, null);
		db.delete("tb_blocklist", null, null);
        db.delete("tb_mywall", null, null);
		db.delete("tb_contact_names", null, null);
		db.delete("tb_contact_data", null, null);
		db.delete("tb_friend_profiles", null, null);
	}

	/**
	 * Android SQLite transactions belong to the calling thread. If one is already open, it is
	 * ended without being marked successful, which rolls back its uncommitted writes, and then a
	 * new one starts.
	 */
	public void beginTransaction() {
		SQLiteDatabase db = getWritableDatabase();
		if (db.inTransaction()) {
			db.endTransaction();
		}
		db.beginTransaction();
	}

	public boolean isInTransaction() {
		SQLiteDatabase db = getWritableDatabase();
		return db.inTransaction();
	}

	/**
	 * Marks the open transaction successful so that the next endTransaction commits it. It must
	 * follow beginTransaction on the same thread.
	 */
	public void setTransaction() {
		SQLiteDatabase db = getWritableDatabase();
		db.setTransactionSuccessful();
	}

	/**
	 * Commits if setTransaction was called since beginTransaction, and rolls back otherwise. It
	 * does nothing when no transaction is open, so it can be called unconditionally, for example
	 * in a finally block.
	 */
	public void endTransaction() {
		SQLiteDatabase db = getWritableDatabase();
		if (db.inTransaction()) {
			db.endTransaction();
		}
	}

	/**
	 * A null where clause deletes every row, and the count removed is returned.
	 */
	public int clearTable(String table) {
		SQLiteDatabase db = getWritableDatabase();
		return db.delete(table, null, null);
	}

	/**
	 * whereClause is used word for word, with no bound arguments.
	 */
	public int clearTable(String table, String whereClause) {
		SQLiteDatabase db = getWritableDatabase();
		return db.delete(table, whereClause, null);
	}

	/**
	 * Counts by loading every row of the table into a cursor; an empty table gives 0.
	 */
	public int getCount(String table) {
		SQLiteDatabase db = getWritableDatabase();
		int count = 0;
		Cursor cr = db.query(table, null, null, null, null, null, null);
		if (cr != null) {
			count = cr.getCount();
			cr.close();
		}
		return count;
	}

	/**
	 * Runs the SQL text as given, with no bound arguments; the caller closes the cursor.
	 */
	public Cursor getCursorForQuery(String query) {
		SQLiteDatabase db = getWritableDatabase();
		return db.rawQuery(query, null);
	}

	/**
	 * True when any contact row carries this number, whatever its friend_status.
	 */
	public boolean isFavourite(String phoneNumber){
		SQLiteDatabase db = getWritableDatabase();
		Cursor cr = db.query("tb_contact_data",
				null, "contact_e_number=?",
				new String[] { phoneNumber }, null, null, null);
		boolean isFav = false;
		if (cr != null && cr.getCount() > 0) {
			isFav = true;
		}
		if (cr != null) {
			cr.close();
		}
        return isFav;
    }

	/**
	 * Like isFavourite, but counts only rows whose friend_status is bound as 3.
	 */
	public boolean isFriend(String phoneNumber) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cr = db.query("tb_contact_data",
				null, "contact_e_number=? AND friend_status=?",
				new String[] { phoneNumber, "3" }, null, null, null);
		boolean isFriend = false;
		if (cr != null && cr.getCount() > 0) {
			isFriend = true;
		}
		if (cr != null) {
			cr.close();
		}
		return isFriend;
	}

	/**
	 * Inner-joins contact data, profile and name rows on the number and the contact id. A number
	 * missing from any of the three tables therefore yields a StructUser with none of these fields
	 * set. Only the first joined row is read. The display name falls back from contact_name to the
	 * profile user_name, then to the number itself.
	 */
	public StructUser getUser(String phoneNumber){
		StructUser bean = new StructUser();
		SQLiteDatabase db = getWritableDatabase();

		Cursor upper_query = db
				.rawQuery(
						"select * from tb_contact_data,tb_friend_profiles,tb_contact_names"
								+" where contact_e_number=user_profile_number and "
								+"data_contact_id=name_contact_id and "
								+"contact_e_number=?", new String[] { phoneNumber });

		if (upper_query != null && upper_query.moveToFirst()) {
			bean.row_id=upper_query.getString(upper_query.getColumnIndex("_id"));
			bean.status = upper_query.getInt(upper_query.getColumnIndex("friend_status"));
			bean.serverID = upper_query.getString(upper_query.getColumnIndex("data_contact_id"));
			bean.usernumber = upper_query.getString(upper_query.getColumnIndex("contact_e_number"));
			bean.resourceID = upper_query.getString(upper_query.getColumnIndex("friend_resource"));
			bean.presence = upper_query.getInt(upper_query.getColumnIndex("friend_presence"));
			bean.userName = upper_query.getString(upper_query.getColumnIndex("contact_name"));
			if (bean.userName == null || bean.userName.length() == 0) {
				bean.userName = upper_query
						.getString(upper_query.getColumnIndex("user_name"));
			}
			bean.appImage = upper_query
					.getString(upper_query.getColumnIndex("user_image"));
			// The privacy flags are stored as integers, and only 1 maps to true.
			bean.show_last_seen = upper_query
					.getInt(upper_query.getColumnIndex("show_last")) == 1;
			bean.show_profile_pic = upper_query
					.getInt(upper_query
							.getColumnIndex("show_profile_pic")) == 1;
			bean.show_my_birthday = upper_query
					.getInt(upper_query.getColumnIndex("show_my_bd")) == 1;
			bean.show_my_number = upper_query
					.getInt(upper_query
							.getColumnIndex("show_my_number")) == 1;
			bean.show_in_nearby = upper_query
					.getInt(upper_query
							.getColumnIndex("show_nearby")) == 1;

			if (bean.userName == null || bean.userName.length() == 0) {
				bean.userName = bean.usernumber;
			}
			// A null image becomes an empty string and a null row id becomes -1, so callers need
			// no null checks on these two.
			if (bean.appImage == null) {
				bean.appImage = "";
			}
			if (bean.row_id == null) {
				bean.row_id = "-1";
			}
		}
		if (upper_query != null) {
			upper_query.close();
		}
		return bean;
	}

	/**
	 * Returns one row per chat thread whose number belongs to a contact with a received friend
	 * request. The left join keeps such rows when no profile exists, with the profile columns
	 * null. The caller closes the cursor.
	 */
	public Cursor getNotifications() {
		SQLiteDatabase db = getWritableDatabase();
		String q = "select * from tb_contact_data,"
				+ "chat_threads left join tb_friend_profiles" +
                " on user_profile_number=contact_e_number where " +
				"tb_contact_data."
				+ "friend_status="
				+ AppContactsData.FS_REQUEST_RECEIVED + " and "
				+ "tb_contact_data."
				+ "contact_e_number="
				+ "chat_threads."
				+ "user_numbers";
		Logger.i("Query:" + q);
		return db.rawQuery(q, null);
	}

	/**
	 * Counts wall items whose newitem is still 0, meaning not yet cleared by markReadMyWall; an
	 * empty table gives 0.
	 */
	public int getUnreadCount() {
		SQLiteDatabase db = getWritableDatabase();
		int myNotificationCount = 0;
        String countForMyWall = "select newitem from tb_mywall where newitem=0";
        Logger.i("Query:" + countForMyWall);
        Cursor myWallCursor = db.rawQuery(countForMyWall, null);
        if (myWallCursor != null) {
            myNotificationCount = myWallCursor.getCount();
            myWallCursor.close();
        }

		return myNotificationCount;
	}

    /**
     * Marks all wall items as seen on a background thread.
     */
    public void markReadMyWall(){
        // The method returns before the update runs, so a getUnreadCount call made right after it
        // may still see the old count.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv=new ContentValues();
                cv.put("newitem", 1);
                db.update("tb_mywall", cv, null, null);
            }
        }).start();
    }
    /**
     * Finds the thread's messages whose message_seen is still STATE_DEFAULT and sets each to
     * STATE_SENT_RECEIVED, one update per row. Example: 250 matching rows commit after row 100,
     * after row 200, and the last 50 at the end. If a later row fails, batches already committed
     * stay; only the open batch rolls back and false is returned. With no matching rows, no
     * transaction starts and true is returned.
     */
    public boolean makeReadAll(String threadID){
        SQLiteDatabase writableDatabase = getWritableDatabase();
        boolean wasSuccess = true;
        Cursor cursor = writableDatabase.query("chat_thread_details",
                new String[]{"message_seen","_id"},
                "thread_id=? AND "+
                "message_seen=?",
                new String[]{threadID,String.valueOf(MessageStatus.STATE_DEFAULT)},
                null, null, null);
        if(cursor!=null && cursor.moveToFirst()) {
            try {
                writableDatabase.beginTransaction();
                int rowId, i = 0;
                do {
                    ++i;
                    rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                    ContentValues cv = new ContentValues();
                    cv.put("message_seen", MessageStatus.STATE_SENT_RECEIVED);
                    writableDatabase.update("chat_thread_details", cv,
                            "_id=?",
                            new String[]{rowId + ""});

                    // commit in batches of 100 updates
                    if(i >= TRANSACTION_THRESHOLD) {
                        writableDatabase.setTransactionSuccessful();
                        writableDatabase.endTransaction();
                        // A new transaction opens at once, so the following rows and the final
                        // setTransactionSuccessful still run inside a transaction.
                        writableDatabase.beginTransaction();
                        i=0;
                    }
                } while (cursor.moveToNext());
                writableDatabase.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
                wasSuccess = false;
            } finally {
                // Ends the last batch: it commits if marked successful and rolls back after an
                // exception.
                writableDatabase.endTransaction();
            }
        }
        if(cursor!=null)cursor.close();
        return wasSuccess;
    }
	/**
	 * Counts received messages in the thread whose message_seen equals STATE_SENT_RECEIVED.
	 * MessageDirection.RECEIVED is concatenated into the SQL, while the other two values are
	 * bound. An empty result gives 0.
	 */
	public int getUnreadMessages(String threadId) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Cursor cr = writableDatabase.query("chat_thread_details",
                new String[]{"_id"},
                "message_direction="+MessageDirection.RECEIVED+
                        " AND message_seen=? AND "+
                        "thread_id=?",
                new String[]{String.valueOf(MessageStatus.STATE_SENT_RECEIVED), threadId},
                null, null, null);
        int count = 0;
        if (cr != null && cr.moveToFirst()) {
           count = cr.getCount();
        }
        if(cr!=null)cr.close();
        return count;
	}
	/**
	 * The same count taken across every thread.
	 */
	public int getUnreadMessages() {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        Cursor cr = writableDatabase.query("chat_thread_details",
                new String[]{"_id"},
                "message_direction="+MessageDirection.RECEIVED+
                        " AND message_seen=?",
                new String[]{String.valueOf(MessageStatus.STATE_SENT_RECEIVED)},
                null, null, null);
        int count = 0;
        if (cr != null && cr.moveToFirst()) {
           count = cr.getCount();
        }
        return count;
	}

	// Not synchronized, for the reason given at getProfile.
	public MessageHistoryInfo getChatThread(String recNumbers) {
		// The left joins keep the thread row even with no matching contact, profile or name,
		// leaving those columns null. Only chat_threads is selected with *, so _id and xmpp_id
		// come from the thread row. The name falls back from contact_name to profile_user_name to
		// the number. When no thread matches, only recNumbers and recNames are set, both to the
		// given number.
		SQLiteDatabase db = getWritableDatabase();
		MessageHistoryInfo mChatThread = new MessageHistoryInfo();
		Cursor cr = db
				.rawQuery(
						"SELECT contact_name , chat_threads."
								+ "*,user_image,tb_friend_profiles.user_name"
                                + " as profile_user_name "
                                + " from "
								+"chat_threads left join tb_contact_data"
								+" on contact_e_number"
								+"=user_numbers left join tb_friend_profiles"
								+" on user_profile_number=user_numbers"
								+" left join tb_contact_names on name_contact_id"
								+"=data_contact_id WHERE user_numbers=?",
						new String[] { recNumbers });
		if (cr != null && cr.moveToFirst()) {
			mChatThread.threadID = cr.getString(cr
					.getColumnIndex("_id"));
			mChatThread.lastMessage = cr.getString(cr
					.getColumnIndex("last_message"));
			mChatThread.lastMessageTime = cr.getLong(cr
					.getColumnIndex("updated_time"));
			mChatThread.recNumbers = cr.getString(cr
					.getColumnIndex("user_numbers"));
			mChatThread.recNames = cr.getString(cr
					.getColumnIndex("contact_name"));
			mChatThread.recPics = cr.getString(cr.getColumnIndex("user_image"));
			mChatThread.xmppThreadID= cr.getString(cr.getColumnIndex("xmpp_id"));
			if (mChatThread.recNames == null || mChatThread.recNames.length() <= 0)
				mChatThread.recNames = cr.getString(cr
						.getColumnIndex("profile_user_name"));
			if (mChatThread.recNames == null || mChatThread.recNames.length() <= 0)
				mChatThread.recNames = mChatThread.recNumbers;
		} else {
			mChatThread.recNumbers = recNumbers;
			mChatThread.recNames = recNumbers;
		}
		if(cr!=null && !cr.isClosed())
		cr.close();
		return mChatThread;
	}

	/**
	 * Collects app-user contacts that have no profile user_name, including those with no profile
	 * row at all. Numbers of 3 characters or fewer are skipped, and the rest get a leading + if
	 * missing. Example: 12345 and +6789 give +12345,+6789. With no match, the result is an empty
	 * string.
	 */
	public String getNonSyncedNumbers() {

		SQLiteDatabase db = getWritableDatabase();
		String query = "select * from tb_contact_data"
				+ " left join tb_friend_profiles on "
				+ "contact_e_number="
				+ "user_profile_number where "
				+ "data_contact_app_user=1";
		Logger.i("*************Query:: "+query);
		Cursor cr = db.rawQuery(query,null);
		StringBuilder builder = new StringBuilder();
		if (cr != null && cr.moveToFirst()) {

			do {
				String name = cr.getString(cr
						.getColumnIndex("user_name"));
				if (name == null || name.length() == 0) {
					String number = cr.getString(cr
							.getColumnIndex("contact_e_number"));
					if (number != null && number.length() > 3) {
						if (!number.startsWith("+")) {
							number = "+" + number;
						}
						builder.append(number).append(",");
					}
				}

			} while (cr.moveToNext());
		}
		// Drops the trailing comma that the loop leaves after the last number.
		if (builder.toString().length() > 0)
			builder.deleteCharAt(builder.length() - 1);
		if (cr != null) {
			if (!cr.isClosed())
				cr.close();
		}
		Logger.i("NonSynced:" + builder.toString());
		return builder.toString();
	}

	/**
	 * Sets friend_presence on every contact row. The string 0 is stored as the integer 0 because
	 * the column has integer affinity. Returns the number of rows changed, or 0 after an
	 * exception.
	 */
	public long makeAllOffline() {

		SQLiteDatabase db = getWritableDatabase();
		long count = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put("friend_presence", "0");
			count = db.update("tb_contact_data", cv, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return count;
	}

	/**
	 * Returns friends whose contact name contains q anywhere; SQLite LIKE ignores case for ASCII
	 * letters. A contact with no name row has a null contact_name, which LIKE never matches, so
	 * that contact is left out. GROUP BY contact_e_number gives one row per number when several
	 * name or profile rows join to it.
	 */
	public Cursor getFriends(String q) {
		SQLiteDatabase db = getWritableDatabase();
		String query = "select * from "
				+ "tb_contact_data"
				+ " LEFT JOIN "
				+ "tb_contact_names"
				+ " on "
				+ "tb_contact_data"
				+ "."
				+ "data_contact_id"
				+ "="
				+ "tb_contact_names"
				+ "."
				+ "name_contact_id"
				+ " LEFT JOIN "
				+ "tb_friend_profiles"
				+ " on "
				+ "tb_contact_data"
				+ "."
				+ "contact_e_number"
				+ "="
				+ "tb_friend_profiles"
				+ "."
				+ "user_profile_number"
				+ " where "
				+ "friend_status"
				+ "="
				+ AppContactsData.FS_FRIEND
				+ " AND "
				+ "contact_name"
				+ " LIKE ?"
				+ " GROUP BY "
				+ "contact_e_number";
		Logger.i("Query Contacts: " + query);
		// q is passed as a bound argument wrapped in %, so any % or _ typed in q still acts as a
		// wildcard. The caller closes the cursor.
		return db.rawQuery(query, new String[] { "%" + q + "%" });
	}

	/**
	 * Returns posts of one type, most recently updated first; the caller closes the cursor.
	 */
	public Cursor getPosts(String type) {
		SQLiteDatabase db = getWritableDatabase();
		return db.query("tb_app_posts", null,
				"post_type=?", new String[] { type },
				null, null, "post_updated_time DESC");
	}
    /**
     * Adds the sender's profile name and image when a profile matches user_number. GROUP BY
     * tb_mywall._id keeps one row per wall item even if several profiles match. Only the 100 items
     * with the highest _id are returned, newest first.
     */
    public Cursor getMyWallNotifications() {
        SQLiteDatabase db = getWritableDatabase();

        String q="SELECT tb_mywall.*,user_name,user_image from "
                +"tb_mywall LEFT JOIN tb_friend_profiles"+
                " ON user_number=user_profile_number"
                + " GROUP BY tb_mywall."
                + "_id"
                + " ORDER BY "
                + "_id DESC LIMIT 100 ";
        Logger.i("MyWall Query:: "+q);
        return db.rawQuery(q,null);

    }

	/**
	 * True when at least one row with this _id was removed.
	 */
	public boolean deleteWallNotification(String id) {
		SQLiteDatabase db = getWritableDatabase();
		int affectedRows = db.delete("tb_mywall",
                "_id=?", new String[] { id });
        return affectedRows!=0;
	}

	/**
	 * ids is placed inside IN (...) as raw SQL text, so it must already be a comma-separated list
	 * such as 4,7,9. Returns the number of rows deleted.
	 */
	public int deletePosts(String ids) {
		SQLiteDatabase db = getWritableDatabase();
		int deleted=db.delete("tb_app_posts", "post_id"
				+ " IN (" + ids + ") ", null);
		Logger.i("deleted posts:"+deleted);
		return deleted;
	}

	// Not synchronized: getWritableDatabase locks this helper, and a read holding that lock while it
	// waits for a connection that another thread's transaction holds would block that thread.
	public Profile getProfile(String number) {
		// Fills the Profile from the first matching row. When nothing matches, it comes back with
		// no setter called, not even setNumber.
		SQLiteDatabase db = getWritableDatabase();
		Cursor cr = db.query("tb_friend_profiles", null,
				"user_profile_number=?",
				new String[] { number }, null, null, null);
		Profile mProfile = new Profile();
		if (cr != null && cr.moveToFirst()) {
			mProfile.setGender(cr.getInt(cr
					.getColumnIndex("user_gender")));
			mProfile.setID(cr.getLong(cr.getColumnIndex("user_id")));
			mProfile.setImg(cr.getString(cr
					.getColumnIndex("user_image")));
			mProfile.setName(cr.getString(cr
					.getColumnIndex("user_name")));
			mProfile.setLatitude(cr.getString(cr
					.getColumnIndex("user_lati")));
			mProfile.setLongititude(cr.getString(cr
					.getColumnIndex("user_longi")));
			mProfile.setBirthdays(cr.getString(cr
					.getColumnIndex("bday")));
			mProfile.setUser_status(cr.getString(cr
					.getColumnIndex("user_status")));
			mProfile.setShowMyBirthday(cr.getInt(cr
					.getColumnIndex("show_my_bd")));
			mProfile.setShowLastSeen(cr.getInt(cr
					.getColumnIndex("show_last")));
			mProfile.setShowInNearby(cr.getInt(cr
					.getColumnIndex("show_nearby")));
			mProfile.setShowMyNumber(cr.getInt(cr
					.getColumnIndex("show_my_number")));
			mProfile.setShowMyPicture(cr.getInt(cr
					.getColumnIndex("show_profile_pic")));
			mProfile.setNumber(number);
		}
		if (cr != null) {
			if (!cr.isClosed())
				cr.close();
		}

		return mProfile;

	}

	/**
	 * Upserts by user_profile_number. An existing row is overwritten through updateProfile, and
	 * the result is the number of rows changed. Otherwise insertProfile adds a row, and the result
	 * is the new row id, or -1 on failure.
	 */
	public long saveProfile(Profile mProfile) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cr = db
				.query("tb_friend_profiles",
						null,
                        "user_profile_number=?",
                        new String[] { mProfile.getNumber() },
                        null, null, null);
		long updated_row_count;
		if (cr != null && cr.getCount() > 0) {

			cr.close();
			updated_row_count = updateProfile(mProfile);
		} else {
			if (cr != null)
				cr.close();
			updated_row_count = insertProfile(mProfile);
		}
		return updated_row_count;
	}

	private long insertProfile(Profile mProfile) {
		SQLiteDatabase db = getWritableDatabase();
		// The column values come from Methods.getProfileContentValues, which updateProfile also
		// uses, so both paths write the same columns.
		long id = db.insert("tb_friend_profiles", null,
				Methods.getProfileContentValues(mProfile));
		Logger.i("profile added:" + id);
		return id;
	}

	private long updateProfile(Profile mProfile) {
		SQLiteDatabase db = getWritableDatabase();
		long updatedRows = db.update("tb_friend_profiles",
				Methods.getProfileContentValues(mProfile),
				"user_profile_number=?",
				new String[] { mProfile.getNumber() });
		Logger.i("profile udpated");
		return updatedRows;
	}

	/**
	 * Reads only postImage and postText; a missing id gives a Post with neither set.
	 */
	public Post getPostById(String id) {
		SQLiteDatabase db = getWritableDatabase();
		Post mPost = new Post();
		Cursor cr = db.query("tb_app_posts", null,
                "post_id=?",
                new String[] { id }, null, null, null);
		if (cr != null && cr.moveToFirst()) {
			mPost.postImage = cr.getString(cr
					.getColumnIndex("post_image"));
			mPost.postText = cr.getString(cr
					.getColumnIndex("post_text"));
		}

		if (cr != null) {
			if (!cr.isClosed())
				cr.close();
		}

		return mPost;
	}

	/**
	 * Joins the contact_e_number of every contact row whose data_contact_id is not 0, optionally
	 * limited to app users, with sep between entries and none after the last. Example: numbers a,
	 * b and c with sep ; give a;b;c. No rows give an empty string.
	 */
	public String getAllNumbers(String sep, boolean onlyForAppUsers) {
		String number;
		StringBuilder builder = new StringBuilder();
		SQLiteDatabase db = getWritableDatabase();
		String q = "data_contact_id!=?";
		String[] selectionArgs = new String[] { "0" };
		if (onlyForAppUsers) {
			q += " AND data_contact_app_user=?";
			// Rebuilds the argument array so its order matches the two placeholders in q.
			selectionArgs = new String[] { selectionArgs[0], "1" };
		}

		Cursor cr = db.query("tb_contact_data", null, q,
				selectionArgs, null, null, null);
		if (cr != null && cr.moveToFirst()) {
			do {
				number = cr.getString(cr
						.getColumnIndex("contact_e_number"));

				builder.append(number);

				if (!cr.isLast())
					builder.append(sep);

			} while (cr.moveToNext());
		}
		if (cr != null) {
			if (!cr.isClosed())
				cr.close();
		}
		return builder.toString();
	}

	/**
	 * message_id is unique, so at most one row matches, and 0 is returned when none does. This
	 * method opens the readable database, while the other methods here use the writable one.
	 */
	public int getSeenStatus(String id) {
		int seenStatus = 0;
		String q = "SELECT message_seen"
				+ " FROM chat_thread_details WHERE "
				+ "message_id= ?";
		Logger.x("Seen Query:: "+q);
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.rawQuery(q, new String[] { id });
		if (cr != null && cr.moveToFirst()) {
			seenStatus = cr.getInt(cr.getColumnIndex("message_seen"));
		}
		return seenStatus;
	}

	/**
	 * Thin wrapper over SQLiteDatabase.query with no grouping or having clause; the caller closes
	 * the cursor.
	 */
	public Cursor query(String table, String[] col, String where, String[] args, String orderBy){
		SQLiteDatabase db= getWritableDatabase();
		return db.query(table,col,where,args,null,null,orderBy);
	}

	/**
	 * Behaves the same as getCursorForQuery.
	 */
	public Cursor executeRawQuery(String query) {
		SQLiteDatabase database = this.getWritableDatabase();
		return database.rawQuery(query, null);
	}

    /**
     * count(*) always returns exactly one row, so the result is true exactly when at least one
     * profile row has this number.
     */
    public boolean isProfileSynced(String event_from) {
        SQLiteDatabase writableDatabase = this.getWritableDatabase();
        Cursor cr=writableDatabase.rawQuery("select count(*) from tb_friend_profiles where user_profile_number=?",new String[] { event_from });
        boolean profileSynced = false;
        int count = 0;
        if (cr != null && cr.moveToFirst()) {
            count = cr.getInt(0);
        }
        if (cr != null&&!cr.isClosed()) {
            cr.close();
        }
        if (count != 0) {
            profileSynced = true;
        }
        return profileSynced;
    }
    /**
     * Removes the thread's messages first, matched on the text column thread_id, then the thread
     * row by _id. The result reflects only the thread row: it is true if that row existed, even
     * when the thread had no messages.
     */
    public boolean deleteChatThread(String threadID) {
        SQLiteDatabase database = this.getWritableDatabase();

        database.delete("chat_thread_details",
                "thread_id=?", new String[] { threadID });

        int delete = database.delete("chat_threads",
                "_id=?", new String[] { threadID });
        Logger.i("Delete Chat Threads " + delete);
        return delete != 0;
    }

    public int deleteInDB(String tableName, String selection, String[] args) {

        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete(tableName, selection, args);
    }

    /**
     * With deleteMessagesOnly, threads are kept and the result says whether any message was
     * deleted. Otherwise both tables are emptied, and the result comes from the chat_threads
     * delete alone, so it is false when there were messages but no threads.
     */
    public boolean clearChatHistory(boolean deleteMessagesOnly) {
        int del;
        if (deleteMessagesOnly) {
            del = clearTable("chat_thread_details");
            Logger.i("Delete Chat Threads Details " + del);
        } else {
            del = clearTable("chat_thread_details");

            Logger.i("Delete Chat Threads Details " + del);
            del = clearTable("chat_threads");
            Logger.i("Delete Chat Threads " + del);
        }
        return del != 0;
    }

    /**
     * Returns messages still at STATE_DEFAULT or at STATE_FAILED, oldest first. Both status
     * constants are concatenated into the SQL.
     */
    public Cursor getFailedOrPendingMessages() {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM "
                + "chat_thread_details WHERE "
                + "message_seen = "
                +MessageStatus.STATE_DEFAULT
                + " OR message_seen="
                +MessageStatus.STATE_FAILED
                + " ORDER BY message_time";
        Logger.i("Thread Details Query:: " + query);
        return db.rawQuery(query, null);
    }

    /**
     * The left joins keep each block list entry even without a profile, contact or name row,
     * adding user_name, user_image and contact_name when present. Rows whose user_number equals
     * the literal in the where clause are left out. Sorting is by profile user_name, and SQLite
     * puts null names first in ascending order.
     */
    public Cursor getBlockedContacts() {
        SQLiteDatabase db = getWritableDatabase();
        String q = "select tb_blocklist.*,"
                + "user_name,"
                + "user_image,contact_name"
                + " FROM tb_blocklist LEFT JOIN "
                + "tb_friend_profiles ON "
                + "user_number = "
                + "user_profile_number left join "
                + "tb_contact_data ON "
                + "user_number = "
                + "contact_e_number LEFT JOIN "
                + "tb_contact_names ON "
                + "data_contact_id = "
                + "name_contact_id where "
                + "user_number!='+923000000000' order by user_name ASC";
        Logger.i("Blocked Query:: "+q);
        return db.rawQuery(q, null);
    }

    /**
     * True when the block list has any row for this number.
     */
    public boolean isUserBlocked(String event_from) {
        SQLiteDatabase db = getWritableDatabase();
        String q="SELECT * FROM tb_blocklist where user_number=?";
        Logger.i("isBlocked Query:: "+q);
        Cursor cr=db.rawQuery(q, new String[] { event_from });
        return cr.getCount() > 0;
    }

    /**
     * Returns the string -1 when no profile matches. It returns null when a profile exists but its
     * last_update_time was never set.
     */
    public String getLastUpdatedTime(String number) {
        SQLiteDatabase db = getWritableDatabase();
        String q="select last_update_time FROM tb_friend_profiles where user_profile_number=?";
        Logger.i("LastUpdateTime:: "+q);
        Cursor cr=db.rawQuery(q,new String[] { number });
        String lastUpdatedTime="-1";
        if(cr!=null && cr.moveToFirst()) {
            lastUpdatedTime=cr.getString(cr.getColumnIndex("last_update_time"));
        }
        return lastUpdatedTime;
    }
    /**
     * Writes readstatus and counter to the wall item chosen either by notification_id or by _id.
     * Returns true only when exactly one row changed. If several rows share the notification_id,
     * all of them are updated, yet false is returned.
     */
    public boolean updateNotificationStatus(int id,int status,boolean byNotificationId,int counter){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("readstatus", status);
        cv.put("counter",counter);
        int affectedRows = 0;
        if(byNotificationId){
            affectedRows = db.update("tb_mywall", cv, "notification_id=?", new String[]{String.valueOf(id)});
        }else{
            affectedRows =db.update("tb_mywall", cv, "_id=?", new String[]{String.valueOf(id)});
        }
        return affectedRows==1;
    }

    /**
     * Updates the counter of the wall item with this notification_id whose type matches type or
     * ownType. Example: type 7 with ownType 0 binds 7 twice, so only type 7 matches. True only
     * when exactly one row changed.
     */
    public boolean updateLikesCounterInDB(String notfication_id,int type,int ownType,int counter){
        SQLiteDatabase db=getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("counter",counter);
        if(ownType<=0)ownType=type;
        int affectedRows = db.update("tb_mywall", cv, "(notification_type=? OR notification_type=?) AND "+
                        "notification_id=?",
                new String[]{String.valueOf(type),String.valueOf(ownType),notfication_id});
        return affectedRows==1;
    }

    /**
     * Returns the notification_id of wall items of the two types written into the query; the
     * caller closes the cursor.
     */
    public Cursor getNotificationIDs() {
        SQLiteDatabase db=getWritableDatabase();
        String query="SELECT notification_id FROM tb_mywall WHERE "+
                "notification_type=1009 OR notification_type"+
                "=1013";
        Logger.i("Query:: "+query);
        return db.rawQuery(query, null);
    }

    /**
     * Applies every counter in one transaction, so any exception rolls all of them back and
     * returns false. Items with no matching row are skipped without error.
     */
    public boolean updateLikesCounter(List<Notification> notificationList) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.beginTransaction();
        Notification notification;
        ContentValues cv = new ContentValues();
        boolean wasSuccessful = true;
        try {
            for (int j = 0, size = notificationList.size(); j < size; j++) {
                // One ContentValues is reused, so it is cleared before each item to avoid carrying
                // values over.
                cv.clear();
                notification = notificationList.get(j);
                cv.put("counter", notification.conter);
                database.update("tb_mywall", cv, "notification_type=? AND notification_id=?",
                        new String[]{String.valueOf(notification.pushType), String.valueOf(notification.notificationId)});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            wasSuccessful = false;
        } finally {
            database.endTransaction();
        }
        return wasSuccessful;
    }
}
