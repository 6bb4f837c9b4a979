// Stand-in for com.twitter.sdk.android.core.TwitterApiClient (and its statuses service) of Twitter
// Kit. A plain stand-in: the Twitter API can't be had here, so a status update fails.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.Tweet;

public class TwitterApiClient {

    public StatusesService getStatusesService() {
        return new StatusesService();
    }

    public static class StatusesService {

        public void update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
                Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser, Callback<Tweet> cb) {
            cb.failure(new TwitterException("The Twitter API is not available"));
        }
    }
}
