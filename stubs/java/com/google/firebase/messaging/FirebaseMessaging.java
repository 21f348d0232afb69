// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging SDK).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Hands out this installation's registration token. The token is made once and kept in the
 * preferences file "fcm_stub"; getToken fails until the app has been initialised
 * (push.FcmTopicHelper.init).
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private Context context;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** Called by push.FcmTopicHelper.init, as FirebaseApp.initializeApp would. */
    public static void initialize(Context ctx) {
        instance.context = ctx.getApplicationContext();
    }

    public Task<String> getToken() {
        // The real getInstance already throws when Firebase is uninitialised; here getToken's task
        // fails.
        if (context == null)
            return Task.forException(new IllegalStateException("FirebaseApp is not initialized"));
        SharedPreferences prefs = context.getSharedPreferences("fcm_stub", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return Task.forResult(token);
    }
}
