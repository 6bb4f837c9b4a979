// Stand-in for com.twitter.sdk.android.core.Session of Twitter Kit. A plain stand-in: Twitter
// sign-in can't be had here.
package com.twitter.sdk.android.core;

public class Session {
}
