/*
 * Receives Firebase Cloud Messaging messages and turns each one into a system notification that
 * opens the app's launch activity. Each message first asks an existing Pati instance to add the
 * push token, then reads the title and content from the data payload. Android 8.0 and later use a
 * notification channel; older versions set sound, vibration and priority on the notification
 * itself. getPushToken exposes the current registration token to other code.
 */
package com.ixberel.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FireBaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = FireBaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived");

        // The token is only sent when a Pati instance exists; the notification is shown either
        // way.
        if( Pati.getInstance() != null )
        {
            Pati.getInstance().addPushToken();
        }

        // Only the data payload is read; a missing title or content key leaves that text null, and
        // the notification is still posted.
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String message = data.get("content");

        sendNotification(title, message);
    }

    public static String getPushToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    private void sendNotification(String title, String message) {

        // A random id in [0, Integer.MAX_VALUE), for example 0.5 gives 1073741823. It serves as
        // both the PendingIntent request code and the notification id, so new messages do not
        // replace earlier ones.
        int id = (int)(Math.random() * Integer.MAX_VALUE);

        Context context = getApplicationContext();
        String pkgName = context.getPackageName();
        // The package's own launch activity; CLEAR_TOP brings a running instance forward and
        // closes the activities above it.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT makes the intent usable only once; FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Used below to fetch the app icon for the large icon.
        PackageManager pm = context.getPackageManager();

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // getIdentifier returns 0 if the app has no drawable named noti_bar_icon; the app's own
        // icon is the small icon then, since a notification must have one.
        int tinyIcon = context.getResources().getIdentifier("noti_bar_icon", "drawable", pkgName);
        int smallIcon = tinyIcon != 0 ? tinyIcon : context.getApplicationInfo().icon;

        // On Android 8.0 and later, sound and importance come from channel pati_id003, so none are
        // set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Notification.Builder builder = new Notification.Builder(context, "pati_id003");
            builder.setTicker(message)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setShowWhen(true)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            // Any exception from the icon lookup is swallowed; setSmallIcon is inside the same
            // block.
            try {
                Drawable icon = pm.getApplicationIcon(context.getPackageName());
                // Large icon only: an adaptive or vector icon is not a BitmapDrawable, so no large
                // icon is set.
                if (icon instanceof BitmapDrawable) {
                    Bitmap largeIconBitmap = ((BitmapDrawable) icon).getBitmap();
                    builder.setLargeIcon(largeIconBitmap);
                }

                builder.setSmallIcon(smallIcon);
            } catch (Exception e) {}

            Notification notification = builder.build();

            // Posted under the random id, so each message shows as its own entry.
            notificationManager.notify(id, notification);
        }
        else
        {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The vibration pattern waits 0 ms, then gives three pulses of 150, 150 and 400 ms
            // with 150 ms pauses between them. Sound uses the default notification tone.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setTicker(message)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setPriority(4)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setVibrate( new long[]{0, 150, 150, 150, 150, 400} )
                    .setContentIntent(pendingIntent);
            try {
                Drawable icon = pm.getApplicationIcon(context.getPackageName());
                if (icon instanceof BitmapDrawable) {
                    Bitmap largeIconBitmap = ((BitmapDrawable) icon).getBitmap();
                    notificationBuilder.setLargeIcon(largeIconBitmap);
                }
                notificationBuilder.setSmallIcon(smallIcon);

            } catch (Exception e) {}
            // Posted under the same random id used for the PendingIntent request code.
            notificationManager.notify(id, notificationBuilder.build());
        }
    }
}
