/*
 * Shows one friends setting as a checkbox, backed by the preference key
 * "friends_current_wallpaper", which reads as checked when nothing has been stored yet. Clicking
 * the row flips the box and writes the new value at once, so there is no separate save step.
 * Another row opens BlockedContactsScreen, and the up arrow closes the screen.
 */
package com.solvora.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.solvora.R;
import com.solvora.util.PreferenceUtils;

public class ManageFriends extends AppCompatActivity {
    private CheckBox chkBirthday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_friends);
        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.nav_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_manage_friends);
        // setupUI must run first, because loadSettings uses the checkbox it looks up.
        setupUI();
        loadSettings();
    }

    private void setupUI() {
        chkBirthday = (CheckBox) findViewById(R.id.chkBD);
    }

    private void loadSettings() {
        chkBirthday.setChecked(PreferenceUtils.getBooleanFromPrefs(this, "friends_current_wallpaper", true));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The box is flipped by hand and the matching value stored, so after each click the preference
     * equals what the box shows.
     */
    public void onClickBD(View v) {
        if (chkBirthday.isChecked()) {
            chkBirthday.setChecked(false);
            PreferenceUtils.putBooleanInPrefs(this, "friends_current_wallpaper", false);
        } else {
            chkBirthday.setChecked(true);
            PreferenceUtils.putBooleanInPrefs(this, "friends_current_wallpaper", true);
        }
    }

    public void onClickBlocked(View v) {
        startActivity(new Intent(this, BlockedContactsScreen.class));
    }
}
