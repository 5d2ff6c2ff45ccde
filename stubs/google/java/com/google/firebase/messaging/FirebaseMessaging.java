package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Messaging (not served by the registries here): the registration token
 * is made once per install and kept in the app's preferences.
 */
public final class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        Context context;
        try {
            // The running app, as Firebase finds it without being handed a context.
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        synchronized (this) {
            if (!prefs.contains("token")) {
                prefs.edit().putString("token", UUID.randomUUID().toString().replace("-", "")).commit();
            }
        }
        return Tasks.forResult(prefs.getString("token", ""));
    }
}
