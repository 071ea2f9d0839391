// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging), not the
// real library: no network. The token is a random UUID made once per install and kept in the app's
// SharedPreferences; subscribed topics are kept there too, for tests to read.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        Set<String> topics = getSubscribedTopics();
        topics.add(topic);
        prefs().edit().putStringSet("topics", topics).commit();
        return Tasks.forResult(null);
    }

    /** Stand-in only: the topics this install has subscribed to, sorted. */
    public synchronized Set<String> getSubscribedTopics() {
        return new TreeSet<>(prefs().getStringSet("topics", new TreeSet<>()));
    }

    // The real library finds the app through its own initialisation; the stand-in asks the
    // framework for the running Application.
    private static SharedPreferences prefs() {
        Application app;
        try {
            app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FirebaseMessaging stand-in: no running application", e);
        }
        if (app == null) {
            throw new IllegalStateException("FirebaseMessaging stand-in: no running application");
        }
        return app.getSharedPreferences("firebase_messaging_standin", Context.MODE_PRIVATE);
    }
}
