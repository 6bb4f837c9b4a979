/*
 * Edits the status text, which the user can fill from a preset list, and sends it to the server
 * through NetworkHelper with this activity as the result listener. A successful reply is parsed
 * into a Profile and stored in the local database with a fresh timestamp. The same timestamp is
 * announced over IM presence, and ACTION_UPDATE_USER_INFO is broadcast so open profile screens
 * reload; then the screen closes. Error replies show the server's errorDescription, while timeouts
 * and transport errors are only logged.
 */
package com.solvora.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.solvora.R;
import com.solvora.adapters.StatusAdapter;
import com.solvora.db.DBHelper;
import com.solvora.fragments.ProfileFragment;
import com.solvora.im.IMHandler;
import com.solvora.listners.ApiResultListener;
import com.solvora.model.Profile;
import com.solvora.network.NetworkHelper;
import com.solvora.util.ActionUtils;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the user's status: a preset from the list or typed text, saved with api=saveprofile
 * in the same way as EditProfileScreen saves the profile.
 */
public class StatusUpdateScreen extends AppCompatActivity implements ApiResultListener {
    private EditText etStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_update_screen);
        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.status_update_title);

        // Both the preset click listener and onClickSave read etStatus, so it must be set before
        // either can run.
        etStatus = (EditText) findViewById(R.id.status_update_et_status);
        // The profile is null when ProfileFragment had not loaded it yet.
        Profile profile = (Profile) getIntent().getSerializableExtra(ProfileFragment.KEY_PROFILE);
        if (profile != null) {
            etStatus.setText(profile.getUser_status());
        }

        final String[] statuses = getResources().getStringArray(R.array.status_update_presets);
        ListView presetList = (ListView) findViewById(R.id.status_update_lv_presets);
        presetList.setAdapter(new StatusAdapter(this, statuses));
        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A preset replaces whatever was typed, and the cursor moves to the end so the
                // user can keep typing after it.
                etStatus.setText(statuses[position]);
                etStatus.setSelection(etStatus.length());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickSave(View v) {
        // The text is trimmed before the check, so a status of only spaces counts as empty and
        // nothing is sent.
        String status = etStatus.getText().toString().trim();
        if (status.length() == 0) {
            ToastNotifUtils.showToastMessage(this, getString(R.string.status_update_empty));
            return;
        }
        Bundle parameters = new Bundle();
        parameters.putString("api", "saveprofile");
        parameters.putString("user_status", status);
        // The outcome comes back through this activity's ApiResultListener methods: onApiResult,
        // onTimeOut or onError.
        NetworkHelper.SaveProfileAPI(this, parameters, this, null, true);
    }

    @Override
    public void onApiResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // optInt gives 0 when errorCode is missing, so a reply without that field is handled
            // as a success.
            if (jsonObject.optInt("errorCode") == 0) {
                // The reply is parsed as the user's own profile, keyed by the user-name stored in
                // preferences.
                Profile profile = Methods.ParseProfileResponse(jsonObject, PreferenceUtils.getFromPrefs("user-name", ""));
                // One timestamp for the DB row, the preference and the presence packet.
                long lastUpdatedTime = System.currentTimeMillis();
                profile.setLast_updated_time(lastUpdatedTime);
                DBHelper.getInstance().saveProfile(profile);
                PreferenceUtils.putLong("pref_last_updated", lastUpdatedTime);
                IMHandler.getInstance().sendPresencePacket(lastUpdatedTime);
                // ProfileScreen registers a receiver for this action and reloads its fragment when
                // it arrives.
                sendBroadcast(new Intent(ActionUtils.ACTION_UPDATE_USER_INFO));
                ToastNotifUtils.showToastMessage(this, getString(R.string.status_update_saved));
                finish();
            } else {
                ToastNotifUtils.showToastMessage(this, jsonObject.optString("errorDescription"));
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON is only printed; the screen stays open and shows no
            // message.
            e.printStackTrace();
        }
    }

    @Override
    public void onTimeOut() {
        // Only logged, so the user sees no feedback and can tap save again.
        Logger.i("StatusUpdateScreen::onTimeOut");
    }

    @Override
    public void onError(String error) {
        Logger.e("StatusUpdateScreen::onError " + error);
    }
}
