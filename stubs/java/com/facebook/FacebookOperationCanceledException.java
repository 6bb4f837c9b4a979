// Stand-in for com.facebook.FacebookOperationCanceledException of the Facebook Android SDK 3.x.
// A plain stand-in: Facebook sign-in can't be had here.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
