// Stand-in for com.facebook.Request of the Facebook Android SDK 3.x. A plain stand-in: the Graph
// API can't be had here, so a request is never sent; it completes with an error Response.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {

    private final Callback callback;
    private Bundle parameters;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    /** The user callback gets a null GraphUser and the error Response. */
    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(null, response);
                }
            }
        });
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        task.execute();
        return task;
    }

    public final Bundle getParameters() {
        return parameters;
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    final Callback getCallback() {
        return callback;
    }

    final Response execute() {
        return new Response(this, new FacebookException("The Facebook Graph API is not available"));
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
