/*
 * Lets the user pick contacts from the local friends table and passes their numbers to
 * BroadcastScreen. The list is a cursor adapter whose selection lives in the adapter's HashMap
 * keyed by contact_e_number: a row tap toggles one key, the select-all label adds every visible
 * row, and both refresh the subtitle count and the select-all checkbox. Friends load on a
 * background thread and are swapped in on the UI thread, while search text re-queries through the
 * adapter's filter provider. The menu action joins the selected keys into one comma-separated
 * string.
 */
package com.solvora.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvora.R;
import com.solvora.adapters.BroadcastContactsAdapter;
import com.solvora.db.DBHelper;
import com.solvora.listners.ApiResultListener;
import com.solvora.util.LeshyParser;
import com.solvora.util.Logger;
import com.solvora.util.ToastNotifUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ContactsSelectionScreen extends AppCompatActivity implements SearchView.OnQueryTextListener,ApiResultListener
{
    private ListView mList = null;
    private TextView selectAll;
    BroadcastContactsAdapter adapter = null;
    /**
     * False unless the launch extras contain a true "select_contact".
     */
    boolean selectContactMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_broadcast);
        Toolbar actionToolbar = (Toolbar) findViewById(R.id.actionToolar);
        setSupportActionBar(actionToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.nav_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.ttl_title_broadcast));

        selectAll = (TextView) findViewById(R.id.selectAll);
        mList = (ListView) findViewById(R.id.list_favourite);
        InitializeViews();

        // Starts with no cursor; updateFriends supplies the first one.
        adapter = new BroadcastContactsAdapter(this, this, R.layout.row_friend, null);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Each filter pass queries friends matching the typed text, so filtering runs
                // against the database, not the loaded rows.
                return DBHelper.getInstance().getFriends(constraint.toString());
            }
        });
        mList.setAdapter(adapter);

        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty())
        {
            selectContactMode = extras.getBoolean("select_contact");
        }

        // Select-all only adds keys and never deselects; it walks adapter.getCount(), so with a
        // search active only matching rows are added, while keys chosen earlier stay selected.
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = adapter.getCount();
                HashMap<String, Boolean> selHash = adapter.getHashMap();
                Cursor cursor = null;
                String eNumber = "";

                // With 10 friends filtered to 3 visible rows, one of them already selected, this
                // loop adds 2 keys.
                for (int i = 0; i < count; i++) {
                    cursor = (Cursor) adapter.getItem(i);
                    eNumber = cursor.getString(cursor.getColumnIndex("contact_e_number"));
                    if (!selHash.containsKey(eNumber)) {
                        selHash.put(eNumber, true);
                    }
                }
                adapter.notifyDataSetChanged();

                // Counts every selected key, including ones hidden by the current filter.
                int selectedContacts = selHash.size();
                Logger.i("Broadcast selected contacts: " + selectedContacts);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setSubtitle(selectedContacts + getString(R.string.ttl_subtitle_broadcast));
                }

                // The box shows checked only when the number of selected keys equals the visible
                // row count and the list is not empty.
                toggleSelectAll((adapter.getHashMap().size() == adapter.getCount() && adapter.getCount() > 0));
            }
        });

        updateFriends();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private void toggleSelectAll(boolean sel) {
        if (sel) {
            // Only the right-hand drawable changes, so the label text is untouched.
            selectAll.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chak_box_active, 0);
        } else {
            selectAll.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chak_box_normal, 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Clearing first keeps items from doubling when the menu is built again.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_broadcast, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;

            // This item moves on to onClickContinue rather than changing the selection.
            case R.id.id_select_all:
                onClickContinue();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickContinue()
    {
        // The keys {"111","222"} give "111,222," with a trailing comma, in HashMap order rather
        // than list order.
        HashMap<String, Boolean> eNumbers = adapter.getHashMap();
        if (eNumbers != null && eNumbers.size() > 0)
        {
            String numbers = "";
            Iterator<String> it = eNumbers.keySet().iterator();
            while (it.hasNext())
            {
                numbers += it.next() + ",";
            }

            Intent intntChat = new Intent(this, BroadcastScreen.class);
            intntChat.putExtra("user-number", numbers);
            startActivity(intntChat);
            // Finishing means Back from BroadcastScreen skips this picker.
            finish();
        }
        else
        {
            // Nothing is launched while no contact is selected.
            ToastNotifUtils.showToastMessage(this,"Please select at least one contacts");
        }
    }

    private void InitializeViews()
    {
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                     {
                                         @Override
                                         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                         {
                                             // Skips header rows; with no headers
                                             // getHeaderViewsCount() is 0 and every position
                                             // passes.
                                             if (position > mList.getHeaderViewsCount() - 1)
                                             {
                                                 Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                                                 String eNumber = cursor.getString(cursor.getColumnIndex("contact_e_number"));

                                                 HashMap<String, Boolean> selHash = adapter.getHashMap();

                                                 // A second tap on the same number removes it, so
                                                 // each row toggles.
                                                 if (selHash.containsKey(eNumber)) {
                                                     selHash.remove(eNumber);
                                                 } else {
                                                     selHash.put(eNumber, true);
                                                 }
                                                 // parent.getCount() includes any header rows, unlike
                                                 // adapter.getCount() used by select-all.
                                                 toggleSelectAll((adapter.getHashMap().size() == parent.getCount() && parent.getCount() > 0));

                                                 adapter.notifyDataSetChanged();

                                                 int selectedContacts = selHash.size();
                                                 Logger.i("Broadcast selected contacts: " + selectedContacts);
                                                 ActionBar actionBar = getSupportActionBar();
                                                 if (actionBar != null) {
                                                     actionBar.setSubtitle(selectedContacts + getString(R.string.ttl_subtitle_broadcast));
                                                 }
                                             }
                                         }
                                     }
        );

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Sets the starting "0" count before any row is tapped.
            actionBar.setSubtitle("0" + getString(R.string.ttl_subtitle_broadcast));
        }
    }

    private void updateFriends()
    {
        // The database query runs off the UI thread; the adapter is only touched inside
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Cursor cursor = DBHelper.getInstance().getFriends("");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecks the box against the fresh cursor, since keys kept from earlier
                        // may now cover every row.
                        toggleSelectAll((adapter.getHashMap().size() == cursor.getCount() && cursor.getCount() > 0));
                        // changeCursor also closes the previous cursor.
                        adapter.changeCursor(cursor);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * errorCode 0, or no errorCode at all, stores the user info through LeshyParser and reloads
     * friends; any other code shows errorDescription.
     */
    @Override
    public void onApiResult(String result)
    {
        try
        {
            JSONObject json=new JSONObject(result);

            int errorCode=json.optInt("errorCode");

            if(errorCode==0)
            {
                LeshyParser.parseUserInfoResult(result);

                if (!isFinishing() && adapter != null) {
                    updateFriends();
                }
            }
            else if(!isFinishing())
            {
                Toast.makeText(this,json.optString("errorDescription"),Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            // Bad JSON or a parsing failure is only logged.
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeOut()
    {

    }

    @Override
    public void onError(String error)
    {

    }

    @Override
    protected void onDestroy()
    {
        // Closes the list's cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        Logger.d("onQueryTextSubmit:: " + query);

        // Returning false leaves submission to the SearchView's own handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        Logger.d("onQueryTextChange:: " + query);

        // Filtering runs the provider query above with the new text, so clearing the field reloads
        // every friend.
        adapter.getFilter().filter(query);

        return false;
    }
}
