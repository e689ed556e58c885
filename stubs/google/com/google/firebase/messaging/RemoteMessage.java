// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message read from the extras of the
// intent that started the messaging service; extras named "gcm.notification.*" make its
// notification part, every other extra is a data entry.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle extras) {
        boolean hasNotification = false;
        String body = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (key.startsWith(NOTIFICATION_PREFIX)) {
                    hasNotification = true;
                    if (key.equals(NOTIFICATION_PREFIX + "body") && value != null) {
                        body = String.valueOf(value);
                    }
                } else if (value != null) {
                    data.put(key, String.valueOf(value));
                }
            }
        }
        notification = hasNotification ? new Notification(body) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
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
