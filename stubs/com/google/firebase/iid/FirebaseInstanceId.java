// Stand-in for Firebase Cloud Messaging: it cannot be had here (no served version holds FirebaseInstanceIdService), so no push service is reached.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * The token is made once per process.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;

    private final String mToken = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }
}
