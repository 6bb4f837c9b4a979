/*
 * Creates a phone contact from a typed name and country code plus number, then asks the server to
 * sync that number. onClickSave validates the fields, writes the device contact through
 * ContactUtils, and only if that succeeds sends a "synccontacts" request and reloads the phone
 * contacts. The server reply arrives in onApiResult, which hands it to ContactUtils for parsing
 * when its errorCode is 0.
 */
package com.solvora.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.solvora.R;
import com.solvora.listners.ApiResultListener;
import com.solvora.network.NetworkHelper;
import com.solvora.util.ContactUtils;
import com.solvora.util.ToastNotifUtils;

import org.json.JSONObject;

public class AddContact extends Activity implements ApiResultListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
    }

    public void onClickSave(View v) {
        // Trimmed first, so a name of only spaces counts as empty.
        String name = ((EditText) findViewById(R.id.id_et_NewContactName)).getText().toString().trim();
        if (name.length() == 0) {
            ToastNotifUtils.showToastMessage(this, getString(R.string.toast_name_required));
        } else {
            String code = ((EditText) findViewById(R.id.id_addcontact_et_CountryCode)).getText().toString().trim();
            String number = ((EditText) findViewById(R.id.id_addcontact_et_Number)).getText().toString().trim();
            // Code and number are joined with no separator, e.g. "+44" and "7700900" give
            // "+447700900"; the emptiness check below applies to this joined string.
            number = code + number;

            if (number.length() == 0) {
                ToastNotifUtils.showToastMessage(this, getString(R.string.toast_number_required));
            } else {
                ContactUtils.Person contact = new ContactUtils.Person();
                contact.name = name;
                contact.mobile = number;
                // The sync and the re-read of the phone's contacts (so the new one is listed on
                // return) run only if the device contact was written.
                if (ContactUtils.addAsContactAutomatic(getApplicationContext(), contact)) {
                    syncContact(number);
                    ContactUtils.reloadPhoneContacts();
                } else
                    ToastNotifUtils.showToastMessage(this, getString(R.string.toast_can_not_add_contact));
            }
        }
    }

    public void onClickBack(View v) {
        finish();
    }

    /**
     * Sends just this one number in "contacts"; this activity is the listener, so the reply
     * reaches onApiResult.
     */
    private void syncContact(String number) {
        Bundle args = new Bundle();
        args.putString("api", "synccontacts");
        args.putString("contacts", number);

        NetworkHelper.syncContactsAPI(this, args, this, true);
    }

    @Override
    public void onApiResult(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            // optInt returns 0 when "errorCode" is absent, so a response without that field is
            // also parsed as a sync result.
            int errorCode = jObj.optInt("errorCode");
            if (errorCode == 0) {
                ContactUtils.parseContactSyncResponse(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Timeouts are ignored; the contact already added on the device stays.
     */
    @Override
    public void onTimeOut() {

    }

    /**
     * Errors are ignored, like timeouts.
     */
    @Override
    public void onError(String error) {

    }
}
