/*
 * Shows five privacy checkboxes, seeded from stored booleans, and lets the user toggle them. When
 * something has changed, the Done action sends all five to the server as "1"/"0" fields. On a
 * successful reply, the profile is saved locally with a fresh timestamp, a presence packet is
 * sent, the checkbox states are written back to preferences, and the screen closes. Apart from the
 * last-seen flag, preferences change only after the server accepts, so edits are lost if the
 * screen is left unsaved.
 */
package com.solvora.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.solvora.R;
import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.listners.ApiResultListener;
import com.solvora.model.Profile;
import com.solvora.network.NetworkHelper;
import com.solvora.util.Methods;
import com.solvora.util.NetworkUtils;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySettings extends AppCompatActivity implements ApiResultListener {

    private CheckBox chkShowLastSeen, chkProfilePicture, chkBirthday, chkShowMyNumber, chkShowInNearby;

    /**
     * Set by every click handler and never reset, so toggling a box twice back to its start still
     * counts as a change.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.nav_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setupUI();
        // Must follow setupUI, since the checkbox fields stay null until they are looked up there.
        loadPrivacySettings();
    }

    private void setupUI() {
        chkShowLastSeen = (CheckBox) findViewById(R.id.chklastseen);
        chkProfilePicture = (CheckBox) findViewById(R.id.chkpic);
        chkBirthday = (CheckBox) findViewById(R.id.chkBD);
        chkShowMyNumber = (CheckBox) findViewById(R.id.chknumber);
        chkShowInNearby = (CheckBox) findViewById(R.id.chknearby);
    }

    private void loadPrivacySettings() {
        // Every key defaults to true, so each box shows checked when nothing has been stored yet,
        // such as on first launch.
        chkShowLastSeen.setChecked(PreferenceUtils.getBooleanFromPrefs(this, "privacy_last_seen", true));
        chkProfilePicture.setChecked(PreferenceUtils.getBooleanFromPrefs(this, "privacy_profile_pic", true));
        chkBirthday.setChecked(PreferenceUtils.getBooleanFromPrefs(this, "privacy_birthday", true));
        chkShowMyNumber.setChecked(PreferenceUtils.getBooleanFromPrefs(this, "privacy_number", true));
        chkShowInNearby.setChecked(PreferenceUtils.getBooleanFromPrefs(this, "privacy_nearby", true));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_privacy_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_id_done:
                // When nothing was toggled, Done does nothing and the screen stays open.
                if (changed) {
                    saveProfileAPI();
                }
                break;
        }
        return super.onOptionsItemSelected(item);

    }


    /**
     * Each click handler flips its checkbox and marks the screen as changed, which enables saving.
     */
    public void onClickShowNearBy(View v) {
        if (chkShowInNearby.isChecked())
            chkShowInNearby.setChecked(false);
        else
            chkShowInNearby.setChecked(true);
        changed=true;
    }

    public void onClickShowBD(View v) {
        if (chkBirthday.isChecked())
            chkBirthday.setChecked(false);
        else
            chkBirthday.setChecked(true);
        changed=true;
    }

    public void onClickShowNumber(View v) {
        if (chkShowMyNumber.isChecked())
            chkShowMyNumber.setChecked(false);
        else
            chkShowMyNumber.setChecked(true);
        changed=true;
    }

    public void onClickShowPic(View v) {
        if (chkProfilePicture.isChecked())
            chkProfilePicture.setChecked(false);
        else
            chkProfilePicture.setChecked(true);
        changed=true;
    }

    public void onClickLastSeen(View v) {
        if (chkShowLastSeen.isChecked())
            chkShowLastSeen.setChecked(false);
        else
            chkShowLastSeen.setChecked(true);
        // The last-seen choice reaches the IM layer at once, whether or not Done is pressed or the
        // server save succeeds.
        IMHandler.getInstance().setLastActivityStatus(chkShowLastSeen.isChecked());
        changed=true;
    }


    private void saveProfileAPI() {
        Bundle bundle = new Bundle();
        bundle.putString("api", "saveprofile");
        // Each box is sent as "1" when checked and "0" otherwise; all five are sent even if only
        // one changed.
        bundle.putString("show_last", chkShowLastSeen.isChecked() ? "1" : "0");
        bundle.putString("show_nearby", chkShowInNearby.isChecked() ? "1" : "0");
        bundle.putString("show_my_bd", chkBirthday.isChecked() ? "1" : "0");
        bundle.putString("show_my_number", chkShowMyNumber.isChecked() ? "1" : "0");
        bundle.putString("show_profile_pic", chkProfilePicture.isChecked() ? "1" : "0");

        // When offline, only a toast is shown; changed stays true, so pressing Done again retries.
        if (NetworkUtils.isNetworkConnected())
            NetworkHelper.SaveProfileAPI(this, bundle, this, null, true);
        else {
            ToastNotifUtils.showToastMessage(this, getString(R.string.toast_not_connected_internet));
        }
    }

    @Override
    public void onApiResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // optInt returns 0 when errorCode is absent, so a reply without that field is treated
            // as success.
            if (json.optInt("errorCode") == 0) {
                // The profile is rebuilt from the reply using the stored user name.
                Profile profile = Methods.ParseProfileResponse(json, PreferenceUtils.getFromPrefs("user-name", ""));
                // One timestamp is shared by the stored profile, the preference and the presence
                // packet so that all three agree.
                long time = System.currentTimeMillis();
                profile.setLast_updated_time(time);
                DBHelper.getInstance().saveProfile(profile);
                PreferenceUtils.putLong("pref_last_updated", time);
                IMHandler.getInstance().sendPresencePacket(time);
                // The preferences are written only here, after the server accepts, so the next
                // launch shows what the server holds.
                PreferenceUtils.putBooleanInPrefs(this, "privacy_profile_pic", chkProfilePicture.isChecked());
                PreferenceUtils.putBooleanInPrefs(this, "privacy_last_seen", chkShowLastSeen.isChecked());
                PreferenceUtils.putBooleanInPrefs(this, "privacy_number", chkShowMyNumber.isChecked());
                PreferenceUtils.putBooleanInPrefs(this, "privacy_birthday", chkBirthday.isChecked());
                PreferenceUtils.putBooleanInPrefs(this, "privacy_nearby", chkShowInNearby.isChecked());
                ToastNotifUtils.showToastMessage(this, "Saved");
                finish();
            } else {
                ToastNotifUtils.showToastMessage(this, json.optString("errorDescription"));
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON is only logged; no toast appears and the screen stays
            // open.
            e.printStackTrace();
        }
    }

    /**
     * Network errors are ignored; the screen stays open and keeps its edits.
     */
    @Override
    public void onError(String error) {

    }

    /**
     * Timeouts are ignored in the same way, with no message to the user.
     */
    @Override
    public void onTimeOut() {

    }
}
