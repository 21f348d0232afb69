// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging SDK).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A received push message: sender, data payload and optional notification payload. */
public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    /** Built from the extras of a MESSAGING_EVENT intent, as the SDK does. */
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    /** Data message from a plain map. */
    public RemoteMessage(Map<String, String> data) {
        // Not in the SDK, which builds data messages with RemoteMessage.Builder.
        this(toBundle(data));
    }

    private static Bundle toBundle(Map<String, String> data) {
        Bundle b = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) b.putString(e.getKey(), e.getValue());
        return b;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    /** The data payload: every string extra except the SDK's reserved keys. */
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> m = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object v = bundle.get(key);
                if (v instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key"))
                    m.put(key, (String) v);
            }
            data = Collections.unmodifiableMap(m);
        }
        return data;
    }

    /** The notification payload, or null when the message carries none. */
    public Notification getNotification() {
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
