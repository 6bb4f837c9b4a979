// Stand-in for com.facebook.SessionLoginBehavior of the Facebook Android SDK 3.x. A plain stand-in:
// Facebook sign-in can't be had here.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
