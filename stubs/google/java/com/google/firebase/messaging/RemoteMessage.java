package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage: a message built from the extras of a
 * com.google.firebase.MESSAGING_EVENT intent ("google.message_id", "from", optional
 * "gcm.notification.body", and the data pairs).
 */
public final class RemoteMessage {

    private final Bundle extras;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
        for (String key : extras.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")) {
                // Unlike Firebase's getData, which leaves out "message_type" and "collapse_key"
                // too, this stub keeps those keys in the data map.
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
    }

    public String getMessageId() {
        return extras.getString("google.message_id");
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        String body = extras.getString("gcm.notification.body");
        return body == null ? null : new Notification(body);
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
