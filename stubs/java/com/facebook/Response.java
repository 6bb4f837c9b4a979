// Stand-in for com.facebook.Response of the Facebook Android SDK 3.x. A plain stand-in: the Graph
// API can't be had here, so every response carries an error.
package com.facebook;

public class Response {

    private final Request request;
    private final FacebookException error;

    Response(Request request, FacebookException error) {
        this.request = request;
        this.error = error;
    }

    public final Request getRequest() {
        return request;
    }

    public final FacebookException getError() {
        return error;
    }
}
