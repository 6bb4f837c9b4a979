// Stand-in for com.facebook.HttpMethod of the Facebook Android SDK 3.x. A plain stand-in: the Graph
// API can't be had here.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
