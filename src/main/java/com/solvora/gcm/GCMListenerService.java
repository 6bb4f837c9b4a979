package com.solvora.gcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class GCMListenerService extends FirebaseInstanceIdService {
    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called when the InstanceID token is updated; requests a fresh registration token.
     */
    @Override
    public void onTokenRefresh() {
        // Every token refresh starts a new registration; no token is passed in.
        new RegistrationIntentService().refreshToken(null);
    }
}
