/*
 * Copies phone numbers from the device contacts provider into the tables tb_contact_names and
 * tb_contact_data, sends them to the server, and marks the numbers the server returns as app
 * users. Progress lives in boolean preferences: contacts-copy-started (with its start time) during
 * a copy, contacts-copied after it, contacts-syncing while a request is out and contacts-synced
 * after a successful reply. initializeContactModule reads these flags to choose the next step.
 * copyContactsAsync fills both tables and, if the user is logged in, calls postOnServer. The reply
 * then flows through parseContactSyncResponse into updateAppContacts. The static localNumbers map,
 * filled by a copy, is where the next sync takes its numbers from when it exists.
 */
package com.solvora.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.solvora.SolvoraApplication;
import com.solvora.db.AppContacts;
import com.solvora.db.AppContactsData;
import com.solvora.db.DBHelper;
import com.solvora.listners.ApiResultListener;
import com.solvora.model.Profile;
import com.solvora.network.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactUtils {

	public static final long COPY_THRESHOLD=15*1000; //if the copy has started but not completed in 15s, we restart it.
	/**
	 * Filled by copyContactsAsync with the digits-only form of each accepted number, keyed 0, 1, 2
	 * in cursor order. It is null until a copy runs in this process.
	 */
	protected static HashMap<Integer, String> localNumbers;

	/**
	 * Scans every phone row in the provider, converts each to E.164 and returns true if any equals
	 * number exactly, so number should already be in E.164 form. The application context replaces
	 * the argument whenever it is set.
	 */
	public static boolean numberExistInNativeContacts(Context context,
			String number) {
		boolean isExist = false;
		if(SolvoraApplication.context!=null){
			context = SolvoraApplication.context;
		}
		Cursor pCur = context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
				ContactsContract.Data.MIMETYPE + "=?",
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
				null);
		try{
			if (pCur.moveToFirst()) {		
				do {
					//get the contact's information
					String e164Number = PhoneNumberUtils.convertToE164(pCur.getString(pCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
					
					if (e164Number.equals(number))
						isExist = true;
				} while (pCur.moveToNext());
			}
			
		}catch(Exception e){
			// An exception while scanning, for example comparing a null conversion, ends the scan
			// and keeps whatever match was already found.
			e.printStackTrace();
		}finally{
			pCur.close();
		}
		return isExist;
	}

	/**
	 * Builds one comma-separated E.164 string for every contact with a phone number, in
	 * display-name order. It runs a separate phone query for each contact.
	 */
	public static String getAllNativeNumbers() {
		ContentResolver contentResolver = SolvoraApplication.context.getContentResolver();

		Cursor cursor = contentResolver.query(
				ContactsContract.Contacts.CONTENT_URI,
				null,
				ContactsContract.Contacts.HAS_PHONE_NUMBER + "!=?",
				new String[] { "0" },
				ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		StringBuilder result = new StringBuilder();
		if (cursor.moveToFirst())
			do {

				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				Cursor phoneCursor = contentResolver.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = " + contactId,
						null,
						null);
				if (phoneCursor.moveToFirst())
					do {

						String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						
						if(phoneNumber.contains("55501234")||phoneNumber.contains("555012345")){
							Log.i("", "");
						}
						String e164Number = PhoneNumberUtils.convertToE164(phoneNumber);
						// A comma is written only when text already exists and the new number is
						// non-empty, so the conversions "A", "", "B" give "A,B".
						if (result.length() > 0 && e164Number.length() > 0)
							result.append(',');
						result.append(e164Number);

					} while (phoneCursor.moveToNext());
				phoneCursor.close();

			} while (cursor.moveToNext());
		else
			result.setLength(0);
		cursor.close();
		return result.toString();
	}

	/**
	 * Inserts a raw contact with no account, plus optional name and mobile rows, in one batch.
	 * Returns true only when applyBatch finishes without throwing.
	 */
	public static boolean addAsContactAutomatic(Context ctx, Person p) {
		boolean result = false;
		String displayName = p.name;
		String mobileNumber = p.mobile;
		ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
		// This insert must stay at index 0, because the later rows use withValueBackReference(...,
		// 0) to take their raw contact id from its result.
		contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		if (displayName != null) {
			contentProviderOperations.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
					.build());
		}
		if (mobileNumber != null) {
			contentProviderOperations.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					.build());
		}

		try {
			ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Plain holder for addAsContactAutomatic; a null field skips the matching data row.
	 */
	public static class Person {

		public String name;
		public String mobile;
		
	}

	/**
	 * Once the copy is done, starts a sync only if none has succeeded, none is running and the
	 * user is logged in. Otherwise it starts a copy, unless one began less than COPY_THRESHOLD
	 * ago. The copy runs on the calling thread.
	 */
	public static void initializeContactModule() {

		boolean contactsCopied = PreferenceUtils.getBooleanFromPrefs("contacts-copied", false);
		
		if (contactsCopied) {
			//sync
			boolean isSynced = PreferenceUtils.getBooleanFromPrefs("contacts-synced", false);
			boolean isSyncing = PreferenceUtils.getBooleanFromPrefs("contacts-syncing", false);
			// A failed or timed-out sync clears both flags, so the next call here sends again.
			if (isSynced || isSyncing) {
				return;
			}
			
			
			boolean loggedIn = PreferenceUtils.getBooleanFromPrefs("user-logged-in", false);
			if (loggedIn) {
				//call sync
				postOnServer(false);
			}
			return;
		}
		
		boolean isBeingCopied = PreferenceUtils.getBooleanFromPrefs("contacts-copy-started", false);
		if(isBeingCopied){
			
			
			long timeWhenCopyStarted = PreferenceUtils.getLong("contacts-copy-start-time", 0);
			
			long now = System.currentTimeMillis();
			
			// A copy flagged 20000 ms ago exceeds the 15000 ms threshold and is restarted; at
			// 10000 ms it is left running. A missing start time reads as 0 and always counts as
			// stale.
			if(now - timeWhenCopyStarted > COPY_THRESHOLD){
				copyContactsAsync();
			}
			
		}else{
			copyContactsAsync();	
		}

	}

	/**
	 * Re-reads the phone's contacts and syncs them, on a background thread (ContactsFragment's
	 * refresh, and AddContact after a save).
	 */
	public static void reloadPhoneContacts() {
		// Everything below, including any copy and sync that initializeContactModule starts, runs
		// on this background-priority thread and not on the caller's.
		new Thread() {

			public void run() {
				android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				
				/**
				 * Reset the flag and clear tables. "Force" re-read the
				 * contacts from phone list.
				 */
				PreferenceUtils.putBooleanInPrefs(
						"contacts-copied",
						false);
				
				/**
				 * Delete old entries
				 */
				DBHelper.getInstance().clearTable("tb_contact_names", "name_contact_app_user!=3");
				// The prefs flag is reset and the rows copied from the phone are cleared from both
				// tables (rows added in the app are kept) before initializeContactModule, so the
				// module re-reads the phone contacts without duplicating them.
				DBHelper.getInstance().clearTable("tb_contact_data", "data_contact_data_id!=0");
				initializeContactModule();				

			}

		}.start();
	}

	/**
	 * Runs on the calling thread. The start flag and time are written first, so
	 * initializeContactModule can see a copy in progress. It then reads every phone row from the
	 * provider.
	 */
	private static void copyContactsAsync() {
		
		
		
		PreferenceUtils.putBooleanInPrefs("contacts-copy-started", true);
		PreferenceUtils.putLong("contacts-copy-start-time", System.currentTimeMillis());
		
		Logger.i("Contacts Copy Started");

		long time1=System.currentTimeMillis();

		DBHelper dbh = DBHelper.getInstance();

		// Any transaction still open on the shared DBHelper is ended before the copy opens its own
		// batches.
		if(dbh.isInTransaction()){
			dbh.endTransaction();
		}

		String[] projection = {
				ContactsContract.Data._ID,
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
				ContactsContract.Data.DATA1,
				ContactsContract.Data.DATA2,
				ContactsContract.Data.MIMETYPE};

		String selection = ContactsContract.Data.MIMETYPE +" =?";
		String[] selectionArgs = {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

		Cursor cursor = null;
		try {
			// Sorting by contact id keeps each contact's numbers next to each other, which the
			// name-row check below depends on. A failed query leaves cursor null and leads to the
			// else branch.
			cursor = SolvoraApplication.context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					projection, selection, selectionArgs, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(cursor!=null && cursor.moveToFirst()){

			dbh.beginTransaction();

			try{

				localNumbers = new HashMap<Integer, String>();
				// MIN_VALUE means no contact seen yet, so the first accepted row always writes a
				// name row.
				int contactIndex = Integer.MIN_VALUE;
				int contactCounter = 0;
				int dataCounter=0;
				int localIndex = 0;

				do{
					String data = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					String validNumber = PhoneNumberUtils.excludeNonNumerals(data);
					String phoneNumber = PhoneNumberUtils.convertToE164(validNumber);

					// A row is kept only when both the digits-only form and its E.164 form are
					// longer than 4 characters, and the E.164 form is not the user's own number
					// from the user-name preference. A 4-digit entry such as "1234" is dropped.
					if(phoneNumber!=null && phoneNumber.length()>4 &&
							validNumber!=null && validNumber.length()>4
							&&!phoneNumber.equalsIgnoreCase(PreferenceUtils.getFromPrefs("user-name", "") )){

						int contactID = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
						cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
						int dataID = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
						cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));


						// One name row per contact id, written on its first accepted number.
						// Further numbers of the same contact add only data rows.
						if(contactIndex!=contactID){
							String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
							ContentValues contentValues = new ContentValues();
							contentValues.put("name_contact_id", contactID);
							contentValues.put("contact_name", displayName);
							contentValues.put("name_contact_app_user", AppContacts.APP_NON_USER);
							dbh.insertInDB("tb_contact_names", contentValues);
							contactIndex = contactID;
							contactCounter++;
						}

						// Holds the digits-only form, not E.164; getAllNumbersFromLocalDB converts
						// it again when syncing.
						localNumbers.put(localIndex, validNumber);
						localIndex++;

						ContentValues cv = new ContentValues();
						cv.put("data_contact_id", contactID);
						cv.put("contact_number", validNumber);
						cv.put("contact_e_number", phoneNumber);
						// New rows start as non-users in the initial friend state;
						// updateAppContacts later changes those the server returns.
						cv.put("data_contact_app_user", AppContacts.APP_NON_USER);
						cv.put("friend_status", AppContactsData.FS_INITIAL);
						// The provider's data row id, which is the value that the clear in
						// reloadPhoneContacts tests against 0.
						cv.put("data_contact_data_id",dataID);
						cv.put("friend_resource","solvora");
						cv.put("friend_presence",0);

						dbh.insertInDB("tb_contact_data", cv);
						dataCounter++;
						// When either counter reaches TRANSACTION_THRESHOLD, the batch is marked
						// and ended, a new transaction opens and both counters restart. This way a
						// long list is written in several transactions.
						if(contactCounter>=DBHelper.TRANSACTION_THRESHOLD || dataCounter>=DBHelper.TRANSACTION_THRESHOLD){
							//commit the transaction
							Logger.i("commiting the batch");
							dbh.setTransaction();
							dbh.endTransaction();
							dbh.beginTransaction();
							dataCounter = contactCounter = 0;
						}

					}

				}while(cursor.moveToNext());

				cursor.close();

				// Marks the last partial batch before the finally ends it; if the loop throws,
				// this mark is skipped.
				if(dbh.isInTransaction()){
					dbh.setTransaction();
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				//commit all the pending transactions
				dbh.endTransaction();
			}

			// Set even when the loop threw, so initialize will not copy again. The copy is over,
			// so a forced re-read (ContactsFragment) copies again at once.
			PreferenceUtils.putBooleanInPrefs("contacts-copied", true);
			PreferenceUtils.putBooleanInPrefs("contacts-copy-started", false);
			
			Logger.i("Contacts Copied successfully");
			boolean isLoggedIn = PreferenceUtils.getBooleanFromPrefs("user-logged-in", false);
			if (isLoggedIn) {
				// Passing true makes any server answer broadcast the copy-complete action.
				postOnServer(true);
			}
		}else{
			Logger.i("cursor either empty or couldn't query.");
			// With no rows or a failed query, only the started flag is cleared. contacts-copied
			// stays false, so the next initializeContactModule copies again.
			PreferenceUtils.putBooleanInPrefs("contacts-copy-started", false);
		}
		long time2=System.currentTimeMillis();
		long totalTime = time2-time1;
		Logger.i("Contacts Copy Ended");
		Logger.i("Total Time::"+ totalTime);

	}

	/**
	 * Marks a sync as running, then sends every number as one comma-separated CONTACTS value.
	 * Timeout and error clear both flags so initializeContactModule retries; a result goes to
	 * parseContactSyncResponse, which sets the flags.
	 */
	public static void postOnServer(boolean syncAfterCopy) {
		
		// Set before the request, so initializeContactModule does not start a second sync while
		// this one is out.
		PreferenceUtils.putBooleanInPrefs("contacts-syncing", true);
		
		String contactsToSend = getAllNumbersFromLocalDB();
		Bundle data = new Bundle();
		data.putString(APIKeys.METHOD, APIKeys.METHOD_SYNC_CONTACTS);
		data.putString(APIKeys.CONTACTS, contactsToSend);
		final boolean notifyCopyComplete = syncAfterCopy;
		NetworkHelper.syncContactsAPI(null, data, new ApiResultListener() {
			
			@Override
			public void onTimeOut() {
				PreferenceUtils.putBooleanInPrefs("contacts-syncing", false);
				PreferenceUtils.putBooleanInPrefs("contacts-synced", false);
				
			}
			
			@Override
			public void onError(String error) {
				PreferenceUtils.putBooleanInPrefs("contacts-syncing", false);
				PreferenceUtils.putBooleanInPrefs("contacts-synced", false);
				
			}

			@Override
			public void onApiResult(String result) {
				parseContactSyncResponse(result);
				// The broadcast does not depend on parseContactSyncResponse: it follows any result
				// when syncAfterCopy was true.
				if (notifyCopyComplete) {
					SolvoraApplication.context.sendBroadcast(new Intent(ActionUtils.ACTION_CONTACT_SYNC_PROCESS_COMPLETE));	
				}
				
				
			}
		}, true);
		
	}

	/**
	 * A success reply updates local rows, then sets synced true and syncing false. A failed,
	 * malformed or throwing reply clears both flags, so the numbers are sent again later.
	 */
	public static void parseContactSyncResponse(String syncResponse) {
		boolean isSuccess = false;
		try {
			isSuccess = isSuccessResponse(syncResponse);
			if (isSuccess) {
				Logger.i("Contact updating starts");
				long time = System.currentTimeMillis();
				updateAppContacts(syncResponse);
				Logger.i("Contact updating ends");
				time = System.currentTimeMillis() - time;
				Logger.i("Total Time to update:" + time);
				PreferenceUtils.putBooleanInPrefs("contacts-synced", true);
				PreferenceUtils.putBooleanInPrefs("contacts-syncing", false);
			}else{
				PreferenceUtils.putBooleanInPrefs("contacts-syncing", false);
				PreferenceUtils.putBooleanInPrefs("contacts-synced", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			PreferenceUtils.putBooleanInPrefs("contacts-syncing", false);
			PreferenceUtils.putBooleanInPrefs("contacts-synced", false);
		}
		
	}
	
	/**
	 * Returns the profiles from the userinfo array keyed by position 0, 1, 2. A missing or empty
	 * array gives an empty map, and a parse error keeps the entries read so far.
	 */
	private static HashMap<Integer, Profile> parseResponseForUsers(String response) {

		HashMap<Integer, Profile> result = new HashMap<Integer, Profile>();

		JSONObject obj;
		DBHelper dbh = DBHelper.getInstance();

		try {

			obj = new JSONObject(response);

			JSONArray jarr = obj.optJSONArray(APIValues.USERINFO);

			if (jarr != null && jarr.length() > 0) {

				dbh.beginTransaction();

				for (int i = 0; i < jarr.length(); i++) {
					obj = jarr.getJSONObject(i);

					String username = obj.optString(APIKeys.USERNAME);

					Profile profile = Methods.ParseProfileResponse(obj, username);
					
					result.put(i, profile);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * For each returned profile, marks the matching data rows as app users and friends and saves
	 * the profile, committing every TRANSACTION_THRESHOLD profiles. After that, it carries the
	 * app-user mark over to the name rows.
	 */
	private static void updateAppContacts(String syncResponse) {

		Map<Integer, Profile> users = parseResponseForUsers(syncResponse);
		Iterator<Integer> iter = users.keySet().iterator();

		StringBuilder sb = new StringBuilder();
		
		DBHelper dbh = DBHelper.getInstance();
		dbh.beginTransaction();

		try {
			int counter = 0;
			while (iter.hasNext()) {
				
				int key = iter.next();
				
				Profile p = users.get(key);
				
				String number = p.getNumber();
				
				sb.append(number);
				sb.append(",");

				ContentValues cv = new ContentValues();
				cv.put("data_contact_app_user", AppContacts.APP_USER);
				cv.put("friend_status", AppContactsData.FS_FRIEND);
				// Only rows whose stored E.164 text exactly equals the returned number are
				// updated.
				dbh.updateInDB("tb_contact_data", cv,"contact_e_number",  number + "");

				dbh.saveProfile(p);
				counter++;
				
				if (counter >= DBHelper.TRANSACTION_THRESHOLD)
				{
					dbh.setTransaction();
					dbh.endTransaction();
					dbh.beginTransaction();
					counter = 0;
				}
					
				
			}
			// Marks the last partial batch before the finally ends the transaction.
			dbh.setTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			dbh.endTransaction();
		}

		// sb only shows whether any profile was handled; with none, tb_contact_names is left
		// untouched.
		if (sb.length() > 0) {
			String where = "data_contact_app_user=?";
			String[] selectionArgs = { AppContacts.APP_USER + "" };
			// Covers every app-user data row, including those marked by earlier syncs, and builds
			// one ContentValues per row. A contact with two app-user numbers therefore appears
			// twice.
			Cursor cursor = dbh.query("tb_contact_data", null, where, selectionArgs, null);
			ArrayList<ContentValues> contentList = new ArrayList<ContentValues>();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					long contactId = cursor.getLong(cursor.getColumnIndex("data_contact_id"));
					ContentValues cv = new ContentValues();
					cv.put("name_contact_id", contactId);
					cv.put("name_contact_app_user", AppContacts.APP_USER);
					contentList.add(cv);
				} while (cursor.moveToNext());
			}
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
			dbh.updateInDB("tb_contact_names", contentList, "name_contact_id");
			// The count is of app-user data rows, not of distinct contacts.
			Logger.i("Total app users after sync: " + contentList.size());

		}

	}

	/**
	 * True only when the JSON holds success equal to 1. A missing field reads as 0 and unparsable
	 * JSON is caught; both give false.
	 */
	private static boolean isSuccessResponse(String response) {
		boolean res = false;
		try {
			Logger.i("API Response:: " + response);

			JSONObject obj = new JSONObject(response);

			int success = obj.optInt(APIValues.SUCCESS);

			if (success == 1) {
				res = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
	/**
	 * Builds the list that postOnServer sends. Without a localNumbers map, it reads the stored
	 * numbers from the database and rewrites them to E.164 with a leading plus. Otherwise it
	 * converts the map's digit strings.
	 */
	public static String getAllNumbersFromLocalDB() {

		String result = "";

		if (localNumbers == null || localNumbers.size() < 0) {

			DBHelper dbh = DBHelper.getInstance();

			String numberString = dbh.getAllNumbers(",", false);
			String[] numbers = numberString.split(",");
			for (int i = 0; i < numbers.length; i++) {
				String s = PhoneNumberUtils.convertToE164(numbers[i].replaceAll("[^0-9]", ""));
				if (s == null || s.length() <= 4) {
					continue;
				}

				if (!s.startsWith("+")) {
					numbers[i] = "+" + s;
				} else if (!s.equalsIgnoreCase(PreferenceUtils.getFromPrefs("user-name", ""))){
					numbers[i] = s;
				}
			}
			for (String number : numbers)
				result += number + ",";
			if (result.endsWith(","))
				result = result.substring(0, result.length() - 1);

		} else {
			
			StringBuilder builder = new StringBuilder();
			
			Iterator<Integer> iterator = localNumbers.keySet().iterator();
			
			while (iterator.hasNext()) {
				String number = localNumbers.get(iterator.next());
				
				// Non-digits are stripped again before conversion, and a plus is added when the
				// result lacks one. Only results longer than 4 characters are appended.
				String numberToAppend = number.replaceAll("[^0-9]", "");
				numberToAppend = PhoneNumberUtils.convertToE164(numberToAppend);
				
				if (! numberToAppend.startsWith("+")) {
					numberToAppend = "+" + numberToAppend;
				}
				
				if (numberToAppend != null && numberToAppend.length() > 4) {
					
					builder.append(numberToAppend);
					
					if (iterator.hasNext()) {
						builder.append(",");
					}
				}
			
			}
			result = builder.toString();
			
		}

		return result;
	}

	/**
	 * Sets rows whose data_contact_app_user is "1" back to APP_NON_USER, skipping rows with
	 * data_contact_id 0. friend_status is left unchanged.
	 */
	public static void resetContactDataTable() {
		String where = "data_contact_app_user=? AND data_contact_id!=?";
		String[] selection = {"1","0"};
		ContentValues cv = new ContentValues();
		cv.put("data_contact_app_user", AppContacts.APP_NON_USER);
		DBHelper dbh = DBHelper.getInstance();
		dbh.updateInDB("tb_contact_data", cv,where,selection);
	}

	/**
	 * Returns the database's number list with getAllNumbers' flag set to true, without the E.164
	 * rewriting that getAllNumbersFromLocalDB applies.
	 */
	public static String getAllSyncedNumbersFromLocalDB() {

		return DBHelper.getInstance().getAllNumbers(",", true);
	}
}
