// Stand-in for com.twitter.sdk.android.core.Result of Twitter Kit. A plain stand-in: Twitter can't
// be had here.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
