// Stand-in for Firebase Cloud Messaging (firebase-messaging), which no registry here serves.
// The token is made once by the stand-in; topic calls only succeed. The Tasks are real (play-services-tasks).
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessaging instance = null;

    private final String token = "standin-" + UUID.randomUUID();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.d(TAG, "subscribeToTopic: " + topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        Log.d(TAG, "unsubscribeFromTopic: " + topic);
        return Tasks.forResult(null);
    }
}
