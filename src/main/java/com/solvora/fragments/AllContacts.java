/*
 * Lists the contacts stored in the app's database, joined with their names and friend profiles,
 * and lets the user either tap one contact or mark several. onCreate reads the selection flag from
 * the arguments, and onCreateView runs the joined query and hands the cursor to the adapter.
 * applyFilter later swaps in a narrower cursor with the same columns. In tap mode the row's data
 * id goes to checkNumberDetails, which opens a chat for app users or sends an invitation through
 * the network helper, whose reply arrives in onApiResult.
 */
package com.solvora.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solvora.R;
import com.solvora.adapters.AllContactsAdapter;
import com.solvora.db.DBHelper;
import com.solvora.listners.ApiResultListener;
import com.solvora.model.MessageHistoryInfo;
import com.solvora.network.NetworkHelper;
import com.solvora.ui.ChatScreen;
import com.solvora.util.Logger;
import com.solvora.util.ToastNotifUtils;

import org.json.JSONObject;

public class AllContacts extends Fragment implements ApiResultListener {
	/**
	 * Argument key; when its value is true, taps toggle selection marks instead of opening a chat
	 * or sending an invite.
	 */
	public static final String KEY_SHOW_SELECTION = "key-select-all";
	String[] projection = { "_id", "display_name" };
	/**
	 * Cursor of the joined contact query behind the adapter; applyFilter replaces it and
	 * onDestroyView closes it.
	 */
	Cursor cursor = null;
	AllContactsAdapter adapter;
	/**
	 * Stays false when no arguments are given, so such a fragment opens chats or invites on tap.
	 */
	private boolean showSelection = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			if(bundle.containsKey(KEY_SHOW_SELECTION))
				showSelection = bundle.getBoolean(KEY_SHOW_SELECTION);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewFrag = inflater.inflate(R.layout.frag_all_contacts, null);

		// Both joins are LEFT joins, so a contact row shows even without a name or a friend
		// profile, while rows with data_contact_id 0 are left out; names sort without regard to
		// case, so "anna" comes before "Bob".
		String query = "SELECT * FROM " + "tb_contact_data"
				+ " LEFT JOIN " + "tb_contact_names" + " ON "
				+ "data_contact_id" + "=" + "name_contact_id"
				+ " LEFT JOIN " + "tb_friend_profiles" + " ON "
				+ "user_profile_number" + "=" + "contact_e_number"
				+ " where " + "data_contact_id" + "!=0"
				+ " ORDER BY " + "contact_name" + " collate nocase";

		cursor = DBHelper.getInstance().executeRawQuery(query);
		ListView listView = (ListView) viewFrag.findViewById(R.id.id_lv_AllContacts);
		adapter = new AllContactsAdapter(getActivity(), cursor, R.layout.view_contact_row, showSelection);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(showSelection){
					String tag = view.getTag().toString();
					boolean isSelected = adapter.hmSelected.get(tag);
					
					// The count moves first and is checked after: marking an 11th contact raises
					// it to 11, which is over 10, so it steps back to 10, the mark is left
					// unchanged and a toast is shown. Unmarking only lowers the count, so it never
					// hits the limit.
					if(isSelected)
						adapter.selectedContacts--;
					else 
						adapter.selectedContacts++;
					
					if(adapter.selectedContacts>10){
						adapter.selectedContacts--;
						Toast.makeText(getActivity(), 
								getString(R.string.hf_can_not_select_more_then_x), Toast.LENGTH_SHORT).show();
					}else{
						// The row's tag is the key of its mark in the adapter's map; the refresh
						// redraws the rows with the new mark.
						adapter.hmSelected.put(tag, !isSelected);
						adapter.notifyDataSetChanged();
					}
					
				}else{	
					Cursor cursor = (Cursor) parent.getItemAtPosition(position);
					if (cursor != null) {
						// Reads data_contact_data_id from the fragment's own cursor, logs it with
						// the name, then looks the number up.
						long dataContactId = 
								AllContacts.this.cursor.getLong(AllContacts.this.cursor.getColumnIndex("data_contact_data_id"));
						Logger.i("Clicked contact data id:"
								+ dataContactId + ","
								+ AllContacts.this.cursor.getString(AllContacts.this.cursor.getColumnIndex("contact_name")));
						checkNumberDetails(dataContactId);
					}
				}
			}

		});
		return viewFrag;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The list goes with the view; onCreateView opens a new cursor for the next one.
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Logs _id and display_name for every row, then moves the cursor back to its starting position
	 * so the caller's place is kept; an empty cursor logs nothing.
	 */
	private void testCursor(Cursor cursor) {
		if (cursor != null) {
			int initPos = cursor.getPosition();

			if (cursor.moveToFirst()) {
				do {
					Logger.i(cursor.getString(cursor.getColumnIndex("_id")) + "||"
							+ cursor.getString(cursor.getColumnIndex("display_name")));
				} while (cursor.moveToNext());
			}
			cursor.moveToPosition(initPos);
		}
	}
	
	/**
	 * Marks every contact through the adapter and redraws the list; adapter is only set in
	 * onCreateView, so that must have run first.
	 */
	public void selectAll(){
		adapter.selectAll();		
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fetches every tb_contact_data row with the given data id and acts on each one: rows whose
	 * data_contact_app_user is 1 open ChatScreen with the stored chat thread, and any other row
	 * sends an invitation to its number.
	 */
	private void checkNumberDetails(long dataContactId) {

		Cursor cursor = null;
		DBHelper dbHelper = DBHelper.getInstance();
		cursor = dbHelper.query(
				"tb_contact_data",
				null,
				"data_contact_data_id" + "=?",
				new String[] { "" + dataContactId },
				null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				String eNumber = cursor.getString(cursor.getColumnIndex("contact_e_number"));
				/* open the chat screen if the number belongs to an app user */

				int appUser = cursor.getInt(cursor.getColumnIndex("data_contact_app_user"));

				if (appUser == 1) {
					MessageHistoryInfo info = dbHelper.getChatThread(eNumber);
					Intent in = new Intent(getActivity(), ChatScreen.class);
					// ChatScreen starts only when a thread exists for the number; without one the
					// tap does nothing.
					if (info != null) {
						Bundle data = new Bundle();
						data.putSerializable(ChatScreen.KEY_THREAD, info);
						in.putExtras(data);
						startActivity(in);
					}
				} else {
					/* otherwise send an invitation to the number through the invite API */
					callInviteApi(eNumber, true);
				}
			} while (cursor.moveToNext());
		}

		// This lookup cursor is local to the method, so it is closed here and not in
		// onDestroyView.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

	}

	private void callInviteApi(String eNumber, boolean showProgress) {
		// Request parameters are the api name and the number to invite, with this fragment as the
		// listener for the reply.
		Bundle param = new Bundle();
		param.putString("api", "inviteviasms");
		param.putString("phonenumbers", eNumber);
		NetworkHelper.inviteContactsAPI(getActivity(), param, this, showProgress);
	}

	@Override
	public void onApiResult(String response) {
		// A reply that arrives while the fragment is hidden or gone is dropped, so getActivity and
		// the toast are not touched then.
		if(!isVisible())
			return;

		try {			
			JSONObject jo = new JSONObject(response);
			// optInt gives 0 when success is absent, so such a reply shows errorDescription, which
			// optString gives as an empty string when missing; a body that is not JSON is only
			// printed.
			int status = jo.optInt("success");
			if(status==1){
				String message = getString(R.string.hf_invitation_sent);
				ToastNotifUtils.showToastMessage(getActivity(), message);
			}else{
				String errorMessage = jo.optString("errorDescription");
				ToastNotifUtils.showToastMessage(getActivity(), errorMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String error) {
	}

	@Override
	public void onTimeOut() {
	}

	/**
	 * Swaps the adapter onto the rows of onCreateView's query whose name holds the search text, so
	 * the rows keep the columns that the adapter and the tap read. An empty search lists all of
	 * them.
	 */
	public void applyFilter(String searchString) {
		String selection = null;
		String[] selectionArgs = null;
		
		// Example: "an" gives the arguments "0" and "%an%", matching any name containing "an"; an
		// empty string keeps only the data_contact_id filter.
		if(searchString.length()>0){
			selection = "data_contact_id" + "!=? AND " + "contact_name" + " like ?";
			selectionArgs = new String[]{ "0", "%" + searchString + "%"};
		}else {
			selection = "data_contact_id" + "!=?";
			selectionArgs = new String[]{ "0"};
		}
		
		// Without an activity the fragment is detached, so the current cursor is left in place.
		if(getActivity()!=null){
			cursor = DBHelper.getInstance().query("tb_contact_data" + " LEFT JOIN " + "tb_contact_names" + " ON "
					+ "data_contact_id" + "=" + "name_contact_id" + " LEFT JOIN " + "tb_friend_profiles" + " ON "
					+ "user_profile_number" + "=" + "contact_e_number", null, selection, selectionArgs,
			        "contact_name" + " collate nocase");
			// Before onCreateView there is no adapter, so the new cursor is only kept in the
			// field.
			if(adapter!=null)
				adapter.changeCursor(cursor);
		}		
	}
}
