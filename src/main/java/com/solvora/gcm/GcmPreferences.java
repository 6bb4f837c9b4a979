/*
 * Two string key constants for token-sent and registration-complete flags.
 */
package com.solvora.gcm;

public class GcmPreferences {
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
