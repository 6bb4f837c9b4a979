// Stand-in for com.twitter.sdk.android.Twitter of Twitter Kit. A plain stand-in: Twitter sign-in and
// its API can't be had here, so these classes only let the code run.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterApiClient;

public class Twitter {

    public static TwitterApiClient getApiClient(Session session) {
        return new TwitterApiClient();
    }
}
