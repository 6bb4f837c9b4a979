// Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x. A plain stand-in: Facebook
// sign-in can't be had here, so a session only ever goes from CREATED to CLOSED_LOGIN_FAILED (or
// CLOSED when its token is cleared).
package com.facebook;

public enum SessionState {
    CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
