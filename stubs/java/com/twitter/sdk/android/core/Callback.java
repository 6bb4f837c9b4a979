// Stand-in for com.twitter.sdk.android.core.Callback of Twitter Kit. A plain stand-in: Twitter can't
// be had here, so only failure is ever called.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
