// Stand-in for com.google.firebase.FirebaseOptions (Firebase core, not served here): the sender
// and project ids, read from the string resources a Firebase project configuration adds
// ("gcm_defaultSenderId", "project_id"); null where the app does not define them.
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {

    private final String gcmSenderId;
    private final String projectId;

    private FirebaseOptions(String gcmSenderId, String projectId) {
        this.gcmSenderId = gcmSenderId;
        this.projectId = projectId;
    }

    static FirebaseOptions fromResources(Context context) {
        return new FirebaseOptions(readString(context, "gcm_defaultSenderId"), readString(context, "project_id"));
    }

    private static String readString(Context context, String name) {
        try {
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (id == 0) {
                return null;
            }
            String value = context.getString(id);
            return value.isEmpty() ? null : value;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public String getProjectId() {
        return projectId;
    }
}
