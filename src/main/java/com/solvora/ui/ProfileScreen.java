package com.solvora.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.solvora.R;
import com.solvora.fragments.ProfileFragment;
import com.solvora.util.ActionUtils;
import com.solvora.util.PreferenceUtils;

/**
 * Shows the profile of the number in the "user-number" extra in a ProfileFragment. On the user's
 * own profile the menu offers action_edit_profile, which the fragment handles.
 */
public class ProfileScreen extends AppCompatActivity {
    private ProfileFragment profileFragment;
    private boolean isOwnProfile;

    /** Reloads the profile after it was saved elsewhere (status or profile edit). */
    private BroadcastReceiver updateUserInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (profileFragment != null && profileFragment.getView() != null) {
                profileFragment.updateProfile();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_screen);
        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        String number = getIntent().getStringExtra("user-number");
        isOwnProfile = number.equals(PreferenceUtils.getFromPrefs(this, "user-name", null));
        if (savedInstanceState == null) {
            profileFragment = ProfileFragment.getInstance(number, "profile");
            getSupportFragmentManager().beginTransaction().add(R.id.frame_container, profileFragment).commit();
        } else {
            profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.frame_container);
        }
        registerReceiver(updateUserInfoReceiver, new IntentFilter(ActionUtils.ACTION_UPDATE_USER_INFO));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateUserInfoReceiver);
        super.onDestroy();
    }

    public void updateTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // ProfileFragment clears the menu when it is created, so the edit item is added here,
        // after it. The fragment handles the item.
        if (isOwnProfile && menu.findItem(R.id.action_edit_profile) == null) {
            getMenuInflater().inflate(R.menu.menu_profile_screen, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
