package com.solvora.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.solvora.R;
import com.solvora.util.PreferenceUtils;

/**
 * Shown once after the first profile setup: how many contacts the sync found on Solvora, then on
 * to HomeScreen.
 */
public class SyncStatusScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_status_screen);
        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        getSupportActionBar().setTitle(R.string.sync_status_title);
        // Stored as a String by InitialSetupScreen and ContactsFragment.
        String count = PreferenceUtils.getFromPrefs(this, "contacts-sync-count", "0");
        ((TextView) findViewById(R.id.sync_status_tv_count)).setText(getString(R.string.sync_status_count, count));
    }

    public void onClickContinue(View v) {
        startActivity(new Intent(this, HomeScreen.class));
        finish();
    }
}
