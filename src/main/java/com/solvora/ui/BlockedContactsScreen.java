/*
 * Lists the blocked contacts stored in the local database and lets the user unblock one. A cursor
 * from DBHelper.getBlockedContacts feeds BlockedContactsAdapter, which shows the "user_number"
 * column; the cursor is reloaded on every resume and whenever the local broadcast
 * "solvora_privacy_list_refresh" arrives while the screen is resumed. Tapping a row reads its
 * "user_jid" and asks for confirmation; confirming unblocks through IMHandler and reports the
 * unblock to the server through NetworkHelper. The receiver is registered in onResume and
 * unregistered in onPause, so refreshes only happen while visible.
 */
package com.solvora.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solvora.R;
import com.solvora.adapters.BlockedContactsAdapter;
import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.network.NetworkHelper;
import com.solvora.util.Logger;

public class BlockedContactsScreen extends AppCompatActivity {

    private BlockedContactsAdapter adapter;
    /**
     * Current result set, replaced by each updateCursor call; the last one is closed in onDestroy.
     */
    private Cursor cursor = null;
    ListView listView = null;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_contacts_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.nav_logo);
        getSupportActionBar().setTitle(getString(R.string.lbl_blocked_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        listView = (ListView) findViewById(R.id.idlvContacts);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BlockedContactsScreen.this.onListItemClick(view, position, id);
            }
        });
        // Built while cursor is still null, so the adapter starts empty and gets real data from
        // updateCursor; "user_number" is bound to the name text view.
        adapter = new BlockedContactsAdapter(getApplicationContext(), R.layout.blocked_contacts_row_layout, cursor, new String[]{"user_number"}, new int[]{R.id.tv_app_contact_name}, 0, false);
        adapter.showCheckbox();
        // Loaded before setAdapter so the list has rows when attached; onResume runs updateCursor
        // again, so a first launch queries twice.
        updateCursor();
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void updateCursor() {
        // The adapter check guards calls made before onCreate has created the adapter.
        cursor = DBHelper.getInstance().getBlockedContacts();
        if (adapter != null) {
            adapter.changeCursor(cursor);
        }
    }


    /**
     * Fires only between onResume and onPause, when it is registered.
     */
    BroadcastReceiver unblockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCursor();
        }
    };


    private void onListItemClick(View v, int index, long id) {
        // The list position equals the cursor row because the adapter is backed by this same
        // cursor.
        cursor.moveToPosition(index);
        String userJid = cursor.getString(cursor.getColumnIndex("user_jid"));
        createDialog(userJid);
    }

    public void createDialog(final String userJid) {
        dialog = new AlertDialog.
                Builder(this)
                .setPositiveButton(getString(R.string.hf_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dia,
                                                int which) {
                                dialog.dismiss();
                                Logger.i("unBlock User:: " + userJid);
                                // The list is not refreshed here. It reloads when
                                // "solvora_privacy_list_refresh" is broadcast, or on the next
                                // resume.
                                IMHandler.getInstance().unBlockUser(userJid);
                                // The server id is the part of the jid before the first "@", e.g.
                                // "12345@host" gives "12345"; "0" requests the unblock, and the
                                // null listener means no reply is handled.
                                NetworkHelper.blockUser(BlockedContactsScreen.this, userJid.split("@")[0], "0", null);
                            }
                        })
                .setNegativeButton(getString(R.string.hf_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dia,
                                                int which) {
                                dialog.dismiss();
                            }
                        })
                .setTitle(
                        getString(R.string.action_lbl_unblock_user))
                .setMessage(
                        getString(R.string.lbl_unblock_user_details))
                .show();

    }


    @Override
    protected void onDestroy() {
        // Closes the last cursor handed out by updateCursor.
        if (cursor != null)
            cursor.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        updateCursor();
        // Registered after the reload, so broadcasts received while resumed trigger further
        // reloads.
        LocalBroadcastManager.getInstance(this).registerReceiver(unblockReceiver, new IntentFilter("solvora_privacy_list_refresh"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering is wrapped so that any exception is only printed and onPause completes.
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(unblockReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
