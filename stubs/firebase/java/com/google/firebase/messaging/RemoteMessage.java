// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging, not served here):
// a push message's data payload, as the push service host hands it in (the String values of a
// Bundle, e.g. the extras of a MESSAGING_EVENT intent).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    map.put(key, (String) value);
                }
            }
        }
        data = Collections.unmodifiableMap(map);
    }

    /** The data payload: key/value pairs, never null. */
    public Map<String, String> getData() {
        return data;
    }
}
