/*
 * Turns incoming FCM messages into system notifications. A data payload is only logged, and
 * handleNow does nothing beyond logging. A notification payload is shown with a tap action chosen
 * from the data map: "dest" equal to "CHAT" opens ChatListActivity with the "chatId" extra, and
 * anything else opens MainActivity.
 */
package com.alvenix.doctor.engine;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvenix.doctor.R;
import com.alvenix.doctor.chat.ChatListActivity;
import com.alvenix.doctor.engine.util.LogUtils;
import com.alvenix.doctor.mainMenu.MainActivity;

import java.util.Map;

/**
 * Respond to incoming FCM  messages with notifications created via the NotificationManager.
 **/
 public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM .
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtils.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            LogUtils.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Logs only; no work is done with the data payload here.
            handleNow();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            LogUtils.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // The data map is passed along so the notification's tap target can depend on it.
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getData());
        }
    }


    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }


    /**
     * Create and show a simple notification containing the received FCM  message.
     *
     * @param body FCM  message body received.
     */
    private void sendNotification(String title, String body, Map<String, String> data) {
        Intent intent;
        if(data.size()> 0)
        {
            // A switch on a null String throws a NullPointerException, so a missing "dest" is
            // mapped to "" and lands in the default branch.
            switch (data.get("dest") != null ? data.get("dest") : "")
            {
                case "CHAT":
                    LogUtils.d(TAG, "CHAT- is destination");
                    // For example, data {dest=CHAT, chatId=c1} opens the chat list with the extra
                    // "chatId" set to "c1".
                    intent = new Intent(this, ChatListActivity.class);
                    intent.putExtra("chatId", data.get("chatId"));
                    // CLEAR_TOP closes any activities above an existing instance of the target in
                    // the task, so that instance is brought forward instead of a new one being
                    // stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    break;
                default:
                    LogUtils.d(TAG, data.get("dest") + " is destination");
                    intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        else {
            LogUtils.d(TAG, " data size is empty");
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // Every notification uses request code 0 with intents that compare equal, so they share
        // one PendingIntent. FLAG_UPDATE_CURRENT overwrites its extras with the newest chatId, and
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one, so only the latest
        // is shown.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
