/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * HomeActivity when tapped. onMessageReceived copies the notification title and body into a map,
 * or uses fixed text when the message has no notification part, and hands the map to
 * sendNotification. sendNotification sets the shared static flag Constant.isNotification, makes
 * sure channel "10002" exists on Android 8.0 and later, then builds and posts the notification.
 */
package com.lansano.emax.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lansano.emax.Constant;
import com.lansano.emax.R;
import com.lansano.emax.ui.HomeActivity;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        Log.e(TAG, "Notification Message Body: " + remoteMessage.getNotification());

        Map<String, String> dataMap = new HashMap<>();
        // A data-only message has no notification part, so getNotification() is null; the fixed
        // text below is shown and any data payload is ignored.
        if (remoteMessage.getNotification() != null) {
            dataMap.put("title", remoteMessage.getNotification().getTitle());
            dataMap.put("message", remoteMessage.getNotification().getBody());
        } else {
            dataMap.put("title", "Emax");
            dataMap.put("message", "Open emax now for exciting offers");
        }

        sendNotification(dataMap);
    }


    /**
     * Ignores the message and returns 0, so every notification is posted with id 0 and replaces
     * the one already shown instead of stacking.
     */
    private int getNotificationNumber(String message) {
        return 0;
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param dataMap FCM message body received.
     */
    private void sendNotification(Map<String, String> dataMap) {


        Log.e(TAG, dataMap.toString());

        Intent intent = new Intent(this, HomeActivity.class);
        // The flag is set as soon as a notification is posted, not when the user taps it.
        Constant.isNotification = true;
        // If HomeActivity is already in the task, CLEAR_TOP closes the activities above it and
        // that instance receives the intent instead of a new one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                1);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id, and sound and priority come from the builder alone.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "10002";
            // The user-visible name of the channel.
            CharSequence name = "common_channel";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Configure the notification channel.
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});


            // Registering a channel id that already exists does not reset the importance, lights
            // or vibration the user has changed.
            notificationManager.createNotificationChannel(mChannel);
        }


        // This id must equal CHANNEL_ID above; on API 26 and later a notification posted to an
        // unregistered channel is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "10002")
                .setSmallIcon(R.mipmap.ic_launcher_three)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher_three))
                .setContentTitle(dataMap.get("title"))
                .setContentText(dataMap.get("message"))
                .setTicker(dataMap.get("message"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        notificationManager.notify(getNotificationNumber(dataMap.get("message")), notificationBuilder.build());
    }
}
