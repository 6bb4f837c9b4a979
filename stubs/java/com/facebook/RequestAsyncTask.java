// Stand-in for com.facebook.RequestAsyncTask of the Facebook Android SDK 3.x. A plain stand-in: the
// Graph API can't be had here; each request's callback gets its error Response on the main thread.
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {

    private final Request[] requests;

    public RequestAsyncTask(Request... requests) {
        this.requests = requests;
    }

    @Override
    protected List<Response> doInBackground(Void... params) {
        List<Response> responses = new ArrayList<Response>();
        for (Request request : requests) {
            responses.add(request.execute());
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<Response> responses) {
        for (Response response : responses) {
            if (response.getRequest().getCallback() != null) {
                response.getRequest().getCallback().onCompleted(response);
            }
        }
    }
}
