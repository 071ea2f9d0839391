/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification.
 * onMessageReceived passes the notification and data payloads to sendNotification. That method
 * picks the text and tap target from the data's notification_type key and the shared
 * CustomApplication.loggedIn flag, and may download a large picture. It then registers a
 * notification channel on Android O and later and posts the result.
 */
package es.ixvibex.brisca.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.ixvibex.brisca.CustomApplication;
import es.ixvibex.brisca.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        sendNotification(message.getNotification(), message.getData());
    }

    /**
     * Create and show a notification built from the received FCM message.
     *
     * @param notification FCM notification payload received.
     * @param data FCM data payload received.
     */
    private void sendNotification(RemoteMessage.Notification notification, Map<String,String> data) {
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher);

        Intent intent = new Intent(this, BriscaActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String notifyMessage = "";
        PendingIntent intentResult = null;
        // notification_type drives all branches below: "user_playing", "tournament_notification",
        // or anything else, a missing one included (treated as a tournament game).
        String notifyType = data.get("notification_type");
        // Logged-in users are sent to the screen that matches the type, while logged-out users are
        // sent to HomeActivity whatever the type.
        if(CustomApplication.loggedIn){
            if("user_playing".equals(notifyType)){
                notifyMessage = data.get("message") + " " + getString(R.string.is_playing);
                Intent gameIntent = new Intent(this, RoomsActivity.class);
                intentResult = PendingIntent.getActivity(this, 0, gameIntent, 0);
            }else if("tournament_notification".equals(notifyType)){
                // The message must hold at least two comma-separated fields because parts[1] is
                // read: "Copa,Sabado" yields the new_tournament string followed by " Copa -
                // Sabado", and any text after a second comma is dropped.
                String[] parts = data.get("message").split(",");
                notifyMessage = getString(R.string.new_tournament) + " " + parts[0] + " - " + parts[1];
                Intent tournamentIntent = new Intent(this, TournamentsActivity.class);
                intentResult = PendingIntent.getActivity(this, 0, tournamentIntent, 0);
            }else{
                notifyMessage = getString(R.string.tournament_game);
                Intent gameIntent = new Intent(this, RoomsActivity.class);
                intentResult = PendingIntent.getActivity(this, 0, gameIntent, 0);
            }
        }else{
            if("user_playing".equals(notifyType)){
                notifyMessage = data.get("message") + " " + getString(R.string.is_playing);
            }else if("tournament_notification".equals(notifyType)){
                String[] parts = data.get("message").split(",");
                notifyMessage = getString(R.string.new_tournament) + " " + parts[0] + " - " + parts[1];
            }else{
                notifyMessage = getString(R.string.tournament_game);
            }
            Intent gameIntent = new Intent(this, HomeActivity.class);
            intentResult = PendingIntent.getActivity(this, 0, gameIntent, 0);
        }



        // Must equal the id of the channel registered below, because on Android O and later a
        // notification posted to a channel that does not exist is not shown.
        String channelId = "channel_id";
        // The content title and content info both come from the data payload's title key, and the
        // text is the message chosen above.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(data.get("title"))
                        .setContentText(notifyMessage)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(intentResult)
                        .setContentInfo(data.get("title"))
                        .setSmallIcon(R.mipmap.ic_launcher_small)
                        .setLargeIcon(icon)
                        .setColor(Color.GREEN)
                        .setVibrate(new long[]{1000, 500, 1000})
                        .setLights(Color.BLUE, 1000, 4000)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_VIBRATE);

        // The picture is fetched on the thread running the service, before anything is posted, so
        // a slow server delays the notification; after an IOException the stack trace is printed
        // and the notification is still posted, without the big picture.
        try{
            String bigImageUrl = data.get("picture_url");
            if(bigImageUrl != null && !"".equals(bigImageUrl)){
                URL url = new URL(bigImageUrl);
                InputStream input = url.openConnection().getInputStream();
                Bitmap bigImageBitmap = BitmapFactory.decodeStream(input);
                input.close();

                // The summary under the expanded picture is the notification payload's body, and
                // it is null for data-only messages, where getNotification() returns null.
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bigImageBitmap)
                        .setSummaryText(notification != null ? notification.getBody() : null));
            }
        }catch(IOException e){
            e.printStackTrace();
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels only exist from API 26. Registering the same id again is allowed, but Android
        // keeps the lights, vibration and importance from the first registration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Log.d("DEBUG","Build sdk 0");

            NotificationChannel channel = NotificationChannelFactory.create(
                    "channel_id", "channel_name", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("channel description");
            channel.setShowBadge(true);
            channel.canShowBadge();
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{ 100, 200, 300, 400, 500 });

            notificationManager.createNotificationChannel(channel);
        }

        // With a fixed id of 0, each new message replaces the notification still showing instead
        // of adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        Log.d("DEBUG","AFTER NOTIFY");
    }
}
