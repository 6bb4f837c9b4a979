// Stand-in for com.twitter.sdk.android.core.TwitterSession of Twitter Kit. A plain stand-in: Twitter
// sign-in can't be had here, so no session is ever made by the login button.
package com.twitter.sdk.android.core;

public class TwitterSession extends Session {

    private final String userName;

    public TwitterSession(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
