/*
 * Hosts a ChatHistory list in selection mode under a toolbar with an up arrow. The fragment, not
 * this activity, returns the chosen chat and closes the screen.
 */
package com.solvora.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.solvora.R;
import com.solvora.fragments.ChatHistory;

/**
 * Lets the user pick a chat for ChatSettings. ChatHistory in selection mode sets the result
 * (key_email_chat_id, key_email_chat_name) and finishes this screen.
 */
public class SelectChatHistory extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_chat_history);
        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.select_chat_history_title);
        // Only the first creation adds the fragment. After a recreation the fragment manager
        // restores the existing one, and adding another would stack a second list in
        // frame_container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_container, ChatHistory.getInstance(true)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without a pick; any other item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
