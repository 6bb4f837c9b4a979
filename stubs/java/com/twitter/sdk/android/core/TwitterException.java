// Stand-in for com.twitter.sdk.android.core.TwitterException of Twitter Kit. A plain stand-in:
// Twitter can't be had here.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
