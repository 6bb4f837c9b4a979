/*
 * Shows the confirmed phone number, then, on a background thread, syncs contacts, waits until the
 * sync flag clears, starts the XMPP login and, for new users, adds each synced number to the
 * roster. The proceed button is enabled on the UI thread only after those steps finish. Clicking
 * it opens FBConnectScreen for new users or HomeScreen for existing ones, and back presses are
 * ignored throughout.
 */
package com.solvora.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvora.R;
import com.solvora.im.IMHandler;
import com.solvora.util.ContactUtils;
import com.solvora.util.Logger;
import com.solvora.util.PreferenceUtils;

public class InitialSetupScreen extends AppCompatActivity {

    ProgressBar progressBar;
    TextView nextButton;
    String phoneNumber = "", userNumber = "", countryCode = "";
    private boolean isAlreadyUser = false;
    private int totalSyncedNumbers = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_initial_setup);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.nav_logo);
        getSupportActionBar().setTitle(R.string.tw_lbl_registration);

        TextView confirmationTextView = (TextView) findViewById(R.id.idtvConfirmation);
        nextButton = (TextView) findViewById(R.id.idtvNext);
        // The button stays disabled until the background thread enables it, so onClickNext cannot
        // run before the roster work is done.
        nextButton.setEnabled(false);
        nextButton.setText(R.string.tw_lbl_please_wait);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        userNumber = getIntent().getExtras().getString(PinCodeScreen.USER_NUMBER);
        countryCode = getIntent().getExtras().getString(PinCodeScreen.COUNTRY_CODE);
        isAlreadyUser = getIntent().getExtras().getBoolean(PinCodeScreen.ALREADY_USER);

        // Example: countryCode "91" and userNumber "9876" give "+919876"; a countryCode that
        // already holds "+91" gives "+919876" without a second plus.
        phoneNumber = countryCode + userNumber;
        if (!phoneNumber.startsWith("+")) {
            phoneNumber = "+" + phoneNumber;
        }
        String text = getString(R.string.tw_lbl_congratulations, phoneNumber);
        Spannable spannableString = new SpannableString(text);
        // The colour span starts at the first '+' in the formatted text and covers
        // phoneNumber.length() characters, so it lines up with the number only when that '+'
        // belongs to the number.
        int indexOfPlus = text.indexOf('+');
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tw_text_dk_blue)), indexOfPlus, phoneNumber.length() + indexOfPlus, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        confirmationTextView.setText(spannableString);

        new Thread() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                ContactUtils.initializeContactModule();
                // The upload runs only when the "contacts-synced" flag is false.
                boolean isSynced = PreferenceUtils.getBooleanFromPrefs("contacts-synced", false);
                if (!isSynced) {
                    ContactUtils.postOnServer(false);
                }
                // Polls every 100 ms until the "contacts-syncing" flag turns false; interruptions
                // are swallowed, so the loop simply keeps waiting.
                while (PreferenceUtils.getBooleanFromPrefs("contacts-syncing", false)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                // Read only after syncing stops, as one comma-separated string of numbers.
                String numbers = ContactUtils.getAllSyncedNumbersFromLocalDB();
                IMHandler.getInstance().startXmppLogin(false, !isAlreadyUser);
                Logger.d("After Xmpp Login isAlreadyUser " + isAlreadyUser);
                if (!isAlreadyUser) {
                    // An empty string splits into one empty element, so the stored count is 1
                    // while no number is added; the length check skips that element and any empty
                    // entries between commas.
                    String[] list = numbers.split(",");
                    totalSyncedNumbers = list.length;
                    PreferenceUtils.putInPrefs("contacts-sync-count", "" + totalSyncedNumbers);
                    for (String number : list) {
                        if (number.length() != 0)
                            IMHandler.getInstance().addInRoster(number);
                    }
                } else {
                    // Existing users skip the roster step and get the "skip-to-home" flag instead.
                    PreferenceUtils.putBooleanInPrefs("skip-to-home", true);
                }
                Logger.d("Going to Run on UI thread.");
                // View changes are posted to the UI thread because this code runs on a worker
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        nextButton.setText(R.string.tw_lbl_proceed);
                        nextButton.setEnabled(true);
                        nextButton.setTextColor(getResources().getColor(R.color.hf_white));
                    }
                });
                try {
                    Thread.sleep(1500);
                } catch (Exception e) {
                }
            }
        }.start();

    }

    /**
     * New users go to FBConnectScreen and existing users to HomeScreen; finish() removes this
     * setup screen from the back stack.
     */
    public void onClickNext(View v) {
        Class<?> targetClass = FBConnectScreen.class;
        if (isAlreadyUser) {
            targetClass = HomeScreen.class;
        }
        PreferenceUtils.putBooleanInPrefs(InitialSetupScreen.this, "pref_show_tour", true);
        startActivity(new Intent(getApplicationContext(), targetClass));
        finish();
    }

    /**
     * super is not called, so the back key never leaves this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
