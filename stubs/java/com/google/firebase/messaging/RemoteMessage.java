// Stand-in for com.google.firebase.messaging.RemoteMessage of Firebase. A plain stand-in: the
// Firebase push server can't be had here; a message is just its data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
