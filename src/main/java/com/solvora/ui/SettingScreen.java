/*
 * Shows the settings menu and opens a separate screen for each entry: help, account, privacy,
 * notifications, chat and friends. It also closes itself when a local broadcast with the action
 * kill_yourself arrives; the receiver is registered in onCreate and unregistered in onDestroy, so
 * it acts only while this screen exists.
 */
package com.solvora.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.solvora.R;
import com.solvora.util.Logger;

public class SettingScreen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);
        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.nav_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);// show back button
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_settings);

        // Registered with the application context's local manager, so only broadcasts sent inside
        // this app reach it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(suicider, new IntentFilter("kill_yourself"));
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(suicider);
    }
    /**
     * Finishes this screen on kill_yourself, so other components can close settings without
     * holding a reference to it.
     */
    private BroadcastReceiver suicider = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.i("killing settings");
            finish();
        }
    };
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:{
                // app icon in action bar clicked; goto parent activity.
                finish();
            }break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickHelp(View v){
        // Only the help screen receives this screen's launch extras, copied onto the new intent.
        startActivity(new Intent(getApplicationContext(), HelpSettings.class).putExtras(getIntent().getExtras()));
    }

    public void onClickAccount(View v){
        startActivity(new Intent(getApplicationContext(), AccountSettings.class));
    }

    public void onClickPrivacy(View v){
        startActivity(new Intent(getApplicationContext(),PrivacySettings.class));
    }

    public void onClickNotification(View v){
        startActivity(new Intent(getApplicationContext(),NotificationSettings.class));
    }

    public void onClickChatSettings(View v){
        startActivity(new Intent(getApplicationContext(),ChatSettings.class));
    }

    public void onClickFriends(View v){
        startActivity(new Intent(getApplicationContext(),ManageFriends.class));
    }
}
