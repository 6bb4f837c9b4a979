// Stand-in for com.facebook.FacebookException of the Facebook Android SDK 3.x. A plain stand-in:
// Facebook sign-in and its Graph API can't be had here, so these classes only let the code run.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
