/*
 * Handles FCM token refreshes. A non-empty new token is sent to the server for the user id stored
 * in LocalStorage, and it is cached locally only after the server accepts it. When no user id is
 * stored, the cached token is cleared to an empty string instead.
 */
package com.alvenix.doctor.engine;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.alvenix.doctor.engine.data.IAsyncResponse;

/**
 * Respond to FCM  token refreshes
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        if(refreshedToken !=null && !refreshedToken.isEmpty())
            sendRegistrationToServer(refreshedToken);
    }

    /**
     * Sends the token to the server for the stored user and keeps it locally on success.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) {

        String docId = LocalStorage.getInstance().getUserId();
        if(docId != null && docId.length() > 0) {
            // The token is cached only in the success callback, so after a failed upload the
            // cached value still differs from the new token.
            UserProfileManager.getInstance().setFcmToken(docId, token, new IAsyncResponse() {
                @Override
                public void onResponse(Object response) {
                    LocalStorage.getInstance().setFcmToken(token);
                    Log.d(TAG, "FCM  Token set in server");
                }
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "FCM  Token setting failed "+errorMessage);
                }
            });
        }
        else {
            // With no stored user, the cached token is reset to an empty string.
            LocalStorage.getInstance().setFcmToken("");
            Log.e(TAG, "Phone not found");
        }
    }
}
