// Stand-in for com.twitter.sdk.android.core.models.Tweet of Twitter Kit. A plain stand-in: the
// Twitter API can't be had here, so no tweet is ever made.
package com.twitter.sdk.android.core.models;

public class Tweet {
}
