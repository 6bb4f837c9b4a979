package com.solvora.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.solvora.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Merges one header row per used letter section into the cursor rows, so list positions and cursor
 * positions differ. With A rows at cursor 0-2 and C rows at 3-4, the list is: header A at 0, rows
 * 1-3, header C at 4, rows 5-6, seven entries in all. AlphabetIndexer expects the cursor sorted by
 * contact_name.
 */
public class AllContactsAdapter extends SimpleCursorAdapter implements SectionIndexer{
	private static final int TYPE_NORMAL = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_COUNT = 2; 
	
    public HashMap<String,Boolean> hmSelected = new HashMap<String, Boolean>();
    public int selectedContacts = 0;
	Cursor currentCursor = null;
	private boolean showSelection = false;
	private Map<Integer, Integer> sectionToPosition;
	private Map<Integer, Integer> sectionToOffset;
	private int[] usedSectionNumbers;
	private int rowCount = 0;
	private AlphabetIndexer indexer;
	private int selectedNumbers = 0;
	private Context invokerContext = null;
	private String appStatus = "";
	private String inviteStatus = "";
	/**
	 * Section numbers are indexes into this string, which is also what getSections returns.
	 */
	private String sectionHeaders = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	/**
	 * Constructor
	 * 
	 * @param context Context.
	 * @param layout Inflation layout.
	 * @param cursor Data cursor containing query results.
	 * @param from Columns to query for.
	 * @param to Corresponding layout views to populate.
	 * @param flags Adapter flags.
	 */
	public AllContactsAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
		super(context, layout, cursor, from, to, flags);
	}

	/**
	 * Constructor
	 * 
	 * @param context Context.
	 * @param layout Inflation layout.
	 * @param cursor Data cursor containing query results.
	 * @param showSelection Enables or disables selection of the contacts.
	 */
	public AllContactsAdapter(Context context, Cursor cursor,int layout, boolean showSelection) {
		// No from/to columns are given because bindView fills the row views by hand.
		super(context, layout, cursor, new String[] {}, new int[] {},0);
		invokerContext = context;
		this.showSelection = showSelection;
		currentCursor = cursor;
		// Runs after currentCursor is set, because initialize reads it. The cursor must not be
		// null.
		initialize();
		appStatus = invokerContext.getString(R.string.tw_default_status);
		inviteStatus = invokerContext.getString(R.string.hf_invite_status);
	}

	/**
	 * Replaces the old cursor with a new one.
	 * 
	 * @param cursor New cursor containing the contacts.
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		// The super call comes first so that super.getCount in initialize sees the new cursor.
		// Each new cursor clears the selections. A null cursor leaves the list empty (getCount
		// returns 0) and skips initialize, which reads the cursor.
		super.changeCursor(cursor);
		currentCursor = cursor;
		if (cursor != null)
			initialize();
	}

	/**
	 * Initializes the selection header positions and calculates the offsets for the
	 * list view.
	 */
	private void initialize() {
		hmSelected = new HashMap<String, Boolean>();
		rowCount = currentCursor.getCount();
		indexer = new AlphabetIndexer(currentCursor, currentCursor.getColumnIndex("contact_name"), sectionHeaders);
		sectionToPosition = new TreeMap<Integer, Integer>();
		sectionToOffset = new HashMap<Integer, Integer>();

		// Map each used section to the first cursor position belonging to it.
		for (int i = super.getCount() - 1; i >= 0; i--) {
			sectionToPosition.put(indexer.getSectionForPosition(i),i);
		}
		// Create a backward lookup map
		usedSectionNumbers = new int[sectionToPosition.keySet().size()];
		int offset = 0;
		// TreeMap keys come in ascending section order, so offset is the number of headers placed
		// before this section.
		for (Integer i : sectionToPosition.keySet()) {     
			sectionToOffset.put(i, offset);
			usedSectionNumbers[offset] = i;
			offset++;   
		}
		// Adjust positions with correct offsets
		for (Integer i : sectionToPosition.keySet()) {
			// Adds the earlier headers to each start, which gives the header's list position. For
			// example, C starts at cursor 3 with one earlier header, so its header is at 4. Only
			// values of existing keys change, so the iteration is not disturbed.
			sectionToPosition.put(i, sectionToPosition.get(i) + sectionToOffset.get(i));
		}
     
		if(showSelection)
			initializeSelection();
		
		selectedContacts = 0;
	}

	/**
	 * Sets all the flags to false in the selection HashMap.
	 */
	private void initializeSelection() {      
		// The cursor is shared with the adapter, so its position is restored after the scan.
		int currentPosition = currentCursor.getPosition();
		
		if (currentCursor.moveToFirst()) {
			do {
				String id = currentCursor.getString(currentCursor.getColumnIndex("_id"));
				// Ids missing from the map read as unchecked in bindView.
				hmSelected.put(id, false);
			} while (currentCursor.moveToNext());
		}
		currentCursor.moveToPosition(currentPosition);
	}

	/**
	 * Overridden method to bind the view with the contact name and it's current status.
	 * 
	 * @param view Row the contact is displayed in.
	 * @param context Context the view is in.
	 * @param cursor Cursor pointing to the data to display.
	 */
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		String contactName = cursor.getString(cursor.getColumnIndex("contact_name"));

		String contactStatus = cursor.getString(cursor.getColumnIndex("user_status"));
		
		// An empty status falls back to a default text, chosen by the app-user flag (1 means app
		// user).
		if (contactStatus == null || contactStatus.length() == 0) {
			if(cursor.getInt(cursor.getColumnIndex("data_contact_app_user")) == 1)
				contactStatus = appStatus;
			else
				contactStatus = inviteStatus;
		}  
		String id = cursor.getString(cursor.getColumnIndex("_id"));
		view.setTag(id);
		TextView tv1_Name = (TextView)view.findViewById(R.id.id_tv_ContactName);
		tv1_Name.setText(contactName);
		
		TextView tv2_Status = (TextView)view.findViewById(R.id.id_tv_ContactStatus);
		tv2_Status.setText(contactStatus);
       
		CheckBox cb = (CheckBox)view.findViewById(R.id.id_cb_ContactSelected);
		if (showSelection) {
			if (cb.getVisibility() != View.VISIBLE) {
				cb.setVisibility(View.VISIBLE);
			}
			// Both branches set the state because rows are recycled.
			if (hmSelected.get(id) == null ? false : hmSelected.get(id)) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} else {
			if (cb.getVisibility() != View.GONE) {
				cb.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Overridden method to create a new view.
	 * 
	 * @param context Context view is created in.
	 * @param cursor Cursor pointing to the data to display.
	 * @param parent Parent list view.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.view_contact_row, null);
		return v;
	}

	/**
	 * Calculates the total number of elements in the list view.
	 * 
	 * @return Total count of the list elements.
	 */
	@Override
	public int getCount() {
		// Total together items and headers
		return ((super.getCount() != 0) ? super.getCount() + usedSectionNumbers.length : 0); 
	}

	/**
	 * Returns the item at the given position in the list.
	 * 
	 * @param position List index position of the element
	 * 
	 * @return The element at the given list position.
	 */
	public Object getItem(int position) { 
		// Subtracting the section's earlier headers and its own header gives the cursor row. List
		// 5 is in C with offset 1, so it maps to cursor 5-1-1=3. Header positions return null.
		return (getItemViewType(position) == TYPE_NORMAL ? super.getItem(position - sectionToOffset.get(getSectionForPosition(position)) - 1) : null); 
	}

	/**
	 * Returns the row id of the element at the given list position, mapped to its cursor row as in
	 * getItem. Header positions return 0.
	 */
	@Override
	public long getItemId(int position) {
		return (getItemViewType(position) == TYPE_NORMAL ? super.getItemId(position - sectionToOffset.get(getSectionForPosition(position)) - 1) : 0);
	}

	/**
	 * Returns the list view index for the given section list position.
	 * 
	 * @param section Header position in the list.
	 * 
	 * @return Index location of the header.
	 */
	public int getPositionForSection(int section) {
	    // A section with no rows maps to the header of the next used section. A section past the
	    // last used one returns getCount.
	    if (!sectionToOffset.containsKey(section)) {
	         // Find the closest used section at or after the requested one
	         int i = 0;
	         int maxLength = usedSectionNumbers.length;
	         for (i = 0; i < maxLength; i++) {
	              if (section <= usedSectionNumbers[i]) {
	            	  break;
	              }
	         }                
	         
	         if (i == maxLength)
	             return getCount();
	         else {
	             // The indexer gives the cursor position of the section's first row, and adding
	             // the offset gives the header's list position.
	             int defaultPosition = indexer.getPositionForSection(usedSectionNumbers[i]);
	             return defaultPosition + sectionToOffset.get(usedSectionNumbers[i]);
	         }
	    } else {
	         int defaultPosition = indexer.getPositionForSection(section);
	         return defaultPosition + sectionToOffset.get(section);
	    }
	}

	/**
	 * Returns the section number the element is supposed to be in.
	 * 
	 * @param position Position of the element in the list view.
	 * 
	 * @return Section number of the position in the list view.
	 */
	public int getSectionForPosition(int position) {
		// Returns the last section whose header is at or before position. This needs a non-empty
		// list and position >= 0; the first header is always at 0.
		int i = 0;
		for (int m = usedSectionNumbers.length; i < m; i++) {
		     if (position < sectionToPosition.get(usedSectionNumbers[i])){
		    	 break;
			}
		}                
         
		return usedSectionNumbers[i - 1];
	}

	/**
	 * Returns all the sections available in the list.
	 * 
	 * @return All the sections in the list.
	 */
	public Object[] getSections() {
		return indexer.getSections();
	}

	/**
	 * Returns type number for the current position of the element.
	 * 
	 * @param position Position of the element in the list view.
	 * 
	 * @return View type of the element.
	 */
	public int getItemViewType(int position) {
		// A position is a header exactly when it equals its own section's header position.
		return (position == getPositionForSection(getSectionForPosition(position)) ? TYPE_HEADER : TYPE_NORMAL);
	}

	/**
	 * Returns the total number of view types available for the entire list.
	 */
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * Overridden method to support header population in the list view.
	 * 
	 * @param position Position of the element.
	 * @param convertView View to which the data bindings take place.
	 * @param parent The parent viewgroup holding the view.
	 * 
	 * @return Newly bound view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With two view types, ListView only passes a convertView of the matching type, so a
		// header view is reused here.
		if (getItemViewType(position) == TYPE_HEADER) {
			if(convertView == null)
				convertView = LayoutInflater.from(invokerContext).inflate(R.layout.view_list_header, parent, false);

			TextView tv = (TextView)convertView.findViewById(R.id.id_tv_ListHeader);
			tv.setText((String)getSections()[getSectionForPosition(position)]);
		} else {
			// Uses the same list-to-cursor mapping as getItem.
			convertView = super.getView(position - sectionToOffset.get(getSectionForPosition(position)) - 1, convertView, parent);
		}
		return convertView;
	}
	
	/**
	 * Overridden method to report that not all elements in the list view are enabled.
	 * 
	 * @return Enabled status of the view.
	 */
	@Override
	public boolean areAllItemsEnabled()	{
		return false; //The individual item's enabled status [isEnabled] is taken into account
	}
	
	/**
	 * Overridden method to enable only elements of type normal in the list.
	 * 
	 * @param position Position of the element.
	 * 
	 * @return Enabled status of the element.
	 */
	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_HEADER);
	}
	
	/**
	 * Only ids already in hmSelected are marked, and the map is filled only when selection is
	 * shown. Replacing values is not a structural change, so the keySet iteration stays valid.
	 * selectedContacts is not updated here.
	 */
	public void selectAll(){
		Iterator<String> keys = hmSelected.keySet().iterator();
		while(keys.hasNext()){
			String key = keys.next();
			hmSelected.put(key, true);
		}
	}
}
