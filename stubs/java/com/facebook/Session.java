// Stand-in for com.facebook.Session of the Facebook Android SDK 3.x. A plain stand-in: Facebook
// sign-in can't be had here, so nobody can sign in. Opening a session ends at once with its
// callbacks getting SessionState.CLOSED_LOGIN_FAILED and a FacebookException.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Makes a new active session and tries to open it, which fails: the callback gets
     * CLOSED_LOGIN_FAILED before this returns.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.addCallback(callback);
        session.failLogin();
        return session;
    }

    public final boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public final boolean isClosed() {
        return state == SessionState.CLOSED_LOGIN_FAILED || state == SessionState.CLOSED;
    }

    /** No permission is ever granted. */
    public final List<String> getPermissions() {
        return Collections.emptyList();
    }

    public final void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public final void openForPublish(OpenRequest openRequest) {
        addCallback(openRequest.callback);
        failLogin();
    }

    /** As in the SDK, new permissions can only be asked for on an open session, which never exists here. */
    public final void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
        throw new UnsupportedOperationException("The session is not open");
    }

    public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        throw new UnsupportedOperationException("The session is not open");
    }

    /** No login activity is ever started, so no result belongs to the session. */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
    }

    private void failLogin() {
        state = SessionState.CLOSED_LOGIN_FAILED;
        FacebookException error = new FacebookException("Facebook sign-in is not available");
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, state, error);
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            callback = statusCallback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }

    public static class NewPermissionsRequest {

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }
    }
}
