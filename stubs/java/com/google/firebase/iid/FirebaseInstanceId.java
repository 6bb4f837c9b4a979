// Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase. A plain stand-in: the
// Firebase push server can't be had here. getToken returns this install's token: a random UUID
// made on first use and kept in the app's preferences.
package com.google.firebase.iid;

import com.solvora.util.PreferenceUtils;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREF_TOKEN = "firebase-iid-token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        String token = PreferenceUtils.getFromPrefs(PREF_TOKEN, null);
        if (token.length() == 0) {
            token = UUID.randomUUID().toString();
            PreferenceUtils.putInPrefs(PREF_TOKEN, token);
        }
        return token;
    }
}
