/*
 * Shows two notification switches, conversation tones and alerts, backed by the preference keys
 * "notify_conversation_tones" and "notify_alerts", each reading as checked when unset. Clicking a
 * row flips its box and writes the new value immediately, while the tone and message-preview
 * handlers take no action. setupUI must find the checkboxes before loadSettings fills them from
 * preferences.
 */
package com.solvora.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.solvora.R;
import com.solvora.util.PreferenceUtils;

public class NotificationSettings extends AppCompatActivity {
    private CheckBox chkConversation, chkAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.nav_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setupUI();
        loadSettings();
    }

    private void setupUI() {
        chkConversation = (CheckBox) findViewById(R.id.chkconversation);
        chkAlert = (CheckBox) findViewById(R.id.chkalert);
    }

    private void loadSettings() {
        chkConversation.setChecked(PreferenceUtils.getBooleanFromPrefs(this, "notify_conversation_tones", true));
        chkAlert.setChecked(PreferenceUtils.getBooleanFromPrefs(this, "notify_alerts", true));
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
     * Flips the box by hand and stores the same value, keeping the preference and the box in step
     * after each click.
     */
    public void onClickConversationTone(View v) {
        if (chkConversation.isChecked()) {
            chkConversation.setChecked(false);
            PreferenceUtils.putBooleanInPrefs(this, "notify_conversation_tones", false);
        } else {
            chkConversation.setChecked(true);
            PreferenceUtils.putBooleanInPrefs(this, "notify_conversation_tones", true);
        }

    }

    public void onClickTone(View v) {

    }

    /**
     * Same toggle pattern as onClickConversationTone, applied to the alerts key.
     */
    public void onClickShowAlerts(View v) {
        if (chkAlert.isChecked()) {
            chkAlert.setChecked(false);
            PreferenceUtils.putBooleanInPrefs(this, "notify_alerts", false);
        } else {
            chkAlert.setChecked(true);
            PreferenceUtils.putBooleanInPrefs(this, "notify_alerts", true);
        }

    }

    public void onClickMessagePreview(View v) {

    }

}
