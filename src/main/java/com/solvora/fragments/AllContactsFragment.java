/*
 * Hosts the contact list screen: it sets the action bar title, shows how many device contacts have
 * a phone number, embeds an AllContacts list in tap mode and offers an add-contact menu item. Each
 * onResume replaces the embedded list with a fresh one and counts again, so both are rebuilt every
 * time the screen comes back to the front.
 */
package com.solvora.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvora.R;
import com.solvora.ui.AddContact;

public class AllContactsFragment extends Fragment {

	TextView contactCountView;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be an AppCompatActivity; the title is skipped when there
		// is no action bar.
		ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
		if(actionBar!=null) actionBar.setTitle(getString(R.string.ttl_all_contacts));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requests onCreateOptionsMenu so the add-contact item appears.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.frag_main_all_contacts, null);
		contactCountView = (TextView) view.findViewById(R.id.id_frag_tv_ContactCount);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		AllContacts allContacts = new AllContacts();
		Bundle data = new Bundle();
		// Selection is off, so tapping a contact opens a chat or sends an invite.
		data.putBoolean(AllContacts.KEY_SHOW_SELECTION, false);
		allContacts.setArguments(data);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.id_AllContacts_fl_FragmentHolder, allContacts);
		ft.commit();
		getContactCount();
	}	

	private void getContactCount() {
		try {
			String[] projection = {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
			};
			// Counts only contacts in visible groups that have at least one phone number, read
			// from the device's contacts provider rather than the app's database.
			String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP+" = 1 AND has_phone_number!=0";
			String[] selectionArgs = null;	
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC"; 

			Cursor cursor = getActivity()
					.getContentResolver()
					.query(
							ContactsContract.Contacts.CONTENT_URI,
							projection,
							selection,
							selectionArgs,
							sortOrder);

			cursor.moveToFirst();
			String contactCount = cursor.getCount()+"";
			contactCountView.setText(getString(R.string.hf_lbl_x_contacts,contactCount));
			cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only this screen's items in the menu.
		menu.clear();
		inflater.inflate(R.menu.allcontacts, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if(item.getItemId()==(R.id.id_ab_add_contact)){
			startActivity(new Intent(getActivity(), AddContact.class));
			result = true;
		}else result = super.onOptionsItemSelected(item);
		return result;
	}
	
}
