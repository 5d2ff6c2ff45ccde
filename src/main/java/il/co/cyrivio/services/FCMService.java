/*
 * Turns incoming Firebase data messages into system notifications that open MainActivity with the
 * message's url, title and text. Each message is first checked against the last id and text stored
 * in MtaSettings; a repeat of either is dropped, and otherwise both are recorded. A data payload
 * then builds the notification, fetching its image over HTTP for a big-picture style when one is
 * given, and reports receipt to Firebase Analytics and Google Analytics. An exception anywhere in
 * that path is reported as an ERROR event through the same tracker, which is created on first use.
 */
package il.co.cyrivio.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import il.co.cyrivio.MainActivity;
import il.co.cyrivio.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {

    /**
     * Fields of the latest data message, overwritten on each call; a key missing from the payload
     * leaves an empty string.
     */
    public String message;
    public String title;
    public String imageUrl;
    public String url;

    private Tracker mTracker;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Recreated for every message; it keeps the last push id and text between messages.
     */
    MtaSettings settings;

    /**
     * Called when the registration token is updated.
     */
    @Override
    public void onNewToken(String token) {
        // The new token is only logged.
        Log.d("FCM_MESSAGING_SERVICE", "Refreshed token: " + token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Firebase Analytics
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        settings = new MtaSettings(getApplication().getBaseContext());

        String messageId = remoteMessage.getMessageId();

        // Empty defaults keep the duplicate check below comparing non-null strings.
        String messageTitle = "";
        String messageMessage = "";
        if (remoteMessage.getData().get("title") != null) {
            messageTitle = remoteMessage.getData().get("title");
        }
        if (remoteMessage.getData().get("message") != null) {
            messageMessage = remoteMessage.getData().get("message");
        }
        // Values stored by the last message that got through the duplicate check.
        String lastPushMessageId = settings.getLastPushMessageId();
        String lastPushMessageTitle = settings.getLastPushMessageTitle();
        String lastPushMessageContent = settings.getLastPushMessageContent();

        // Skip duplicates of the last shown push (same id or same content)
        if (lastPushMessageId != null && !lastPushMessageId.equals("") && messageId.equals(lastPushMessageId)) {
            return;
        } else if (lastPushMessageContent != null && !lastPushMessageContent.equals("") && messageMessage.equals(lastPushMessageContent)) {
            return;
        }

        // Stored before the notification is built, so a message that fails later still counts as
        // seen, and a resend with the same id is dropped.
        settings.setLastPushMessageId(messageId);
        settings.setLastPushMessageContent(messageMessage);


        try {
            super.onMessageReceived(remoteMessage);
            Log.d("FCM_MESSAGING_SERVICE", "From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.d("FCM_MESSAGING_SERVICE", "Message_data_payload: " + remoteMessage.getData());
                title = remoteMessage.getData().get("title") != null ? remoteMessage.getData().get("title") : "";
                message = remoteMessage.getData().get("message") != null ? remoteMessage.getData().get("message") : "";
                imageUrl = remoteMessage.getData().get("image") != null ? remoteMessage.getData().get("image") : "";
                String objectId = remoteMessage.getData().get("object_id") != null ? remoteMessage.getData().get("object_id") : "";
                String objectType = remoteMessage.getData().get("objectType") != null ? remoteMessage.getData().get("objectType") : "";
                url = remoteMessage.getData().get("url") != null ? remoteMessage.getData().get("url") : "";

                // Save last push
                if (!url.equals("")) {
                    // Stores the url through the title setter; a message without a url keeps the
                    // old value.
                    settings.setLastPushMessageTitle(url);
                }

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("notificationUrl", url);
                intent.putExtra("isNotification", true);
                intent.putExtra("notificationTitle",title);
                intent.putExtra("notificationMessage",message);
                // A unique action makes each intent differ under Intent.filterEquals, so
                // PendingIntent.getActivity with request code 0 does not return an earlier
                // PendingIntent still carrying older extras.
                intent.setAction(Long.toString(System.currentTimeMillis()));
                // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top gets the intent
                // through onNewIntent instead of a new instance starting.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                TaskStackBuilder.create(getApplicationContext()).addNextIntentWithParentStack(intent);
                // FLAG_IMMUTABLE stops the receiver from changing the intent; newer Android
                // versions require either it or FLAG_MUTABLE.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                
                //Create notification
                NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext());

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // Required for API26>
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    //create the channel object with the unique ID MTA_CHANNEL_1
                    NotificationChannel channel = new NotificationChannel("MTA_CHANNEL_1","MTA", NotificationManager.IMPORTANCE_DEFAULT);
                    //give the channel a description that will show up in the app notification settings
                    channel.setDescription("MTA");
                    //set a bunch of other settings then create the channel
                    channel.enableLights(true);
                    channel.setLightColor(Color.YELLOW);
                    // Waits 0 ms, vibrates 1000 ms, pauses 500 ms, then vibrates 1000 ms.
                    long[] vibrationPattern = {0, 1000, 500, 1000};
                    channel.setVibrationPattern(vibrationPattern);
                    channel.enableVibration(true);
                    // Creating a channel whose id already exists only updates its name and
                    // description; importance, lights and vibration apply only the first time.
                    mNotificationManager.createNotificationChannel(channel);
                    // builder bound to the channel
                    notification = new NotificationCompat.Builder(getApplicationContext(), "MTA_CHANNEL_1");
                }

                notification.setContentIntent(pendingIntent);
                notification.setSmallIcon(R.drawable.ic_notification);
                notification.setTicker(getApplicationContext().getResources().getString(R.string.app_name));
                notification.setWhen(System.currentTimeMillis());
                notification.setAutoCancel(true);
                // The visible title is the app name; the message title appears only as the
                // big-picture title.
                notification.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name));
                notification.setContentText(message);

                boolean isLargeImage = false;
                if (imageUrl.length() > 0) {
                    // Downloads on this thread; a failed or undecodable download returns null, and
                    // the big-text style below is used instead.
                    Bitmap bitmap = getBitmapfromUrl(imageUrl);
                    if (bitmap != null) {
                        notification.setLargeIcon(bitmap);
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.bigPicture(bitmap);
                        bigPictureStyle.bigLargeIcon(bitmap);
                        bigPictureStyle.setSummaryText(message);
                        bigPictureStyle.setBigContentTitle(title);
                        notification.setStyle(bigPictureStyle);
                        isLargeImage = true;
                    }
                }
                if (!isLargeImage) {
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(message);
                    notification.setStyle(bigTextStyle);
                }
                // The current time cast to int gives consecutive notifications different ids, so
                // they stack instead of replacing each other.
                mNotificationManager.notify((int) System.currentTimeMillis(), notification.build());


                // Send info to firebase analytics
                try {
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "RECEIVED");
                    // The item name falls back to the message text when the title is empty.
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, title != null && !title.equals("") ? title : message);
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PUSH");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                } catch (Exception ex) {
                    Log.e("FCM_MESSAGING_SERVICE", "Failed to send FirebaseAnalytics RECEIVED: " + ex.getMessage());
                }

                // Save Event
                try {
                    // The label carries title, message and url as one JSON string.
                    JSONObject message_data = new JSONObject();
                    message_data.put("title", title);
                    message_data.put("message", message);
                    message_data.put("url", url);

                    Tracker t = getDefaultTracker();
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Push")
                            .setAction("RECEIVED")
                            .setLabel(message_data.toString())
                            .build());

                } catch (Exception ex) {
                    Log.e("FCM_MESSAGING_SERVICE", "Failed to send google analytics RECEIVED: " + ex.getMessage());
                }


            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                Log.d("FCM_MESSAGING_SERVICE", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
        } catch (Exception ex) {
            // Reports the exception message as an ERROR event; if that report fails too, it is
            // only logged.
            try {
                JSONObject message_data = new JSONObject();
                message_data.put("message", ex.getMessage());

                Tracker t = getDefaultTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Push")
                        .setAction("ERROR")
                        .setLabel(message_data.toString())
                        .build());

            } catch (Exception ex_) {
                Log.e("FCM_MESSAGING_SERVICE", "Failed to send google analytics ERROR: " + ex_.getMessage());
            }
        }
    }

    /**
     * Reads Settings.Secure.ANDROID_ID, which since Android 8 differs per signing key and user.
     */
    public static String getDeviceUniqueId(Context context) {

        String device_unique_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return  device_unique_id;
    }

    /**
     * Gets the default {@link Tracker} for this service.
     * @return tracker
     */
    synchronized private Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
            // Both values are attached to every hit this tracker sends.
            mTracker.set("Platform", Integer.toString(Build.VERSION.SDK_INT));
            mTracker.set("Device ID", getDeviceUniqueId(getApplicationContext()));
        }
        return mTracker;
    }

    /**
     * Blocking download and decode that returns null on any exception; decodeStream also gives
     * null when the bytes are not an image.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            // The stream is closed before the connection is dropped; on an exception neither is
            // reached.
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }
    }
}
