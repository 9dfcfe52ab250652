/*
 * Turns each incoming data message into a system notification. It picks the target screen from
 * "type", wraps that in a PendingIntent, makes sure the channel exists, and posts the
 * notification. A process-wide counter gives each message its own id, used as both the
 * PendingIntent request code and the notification id. New notifications therefore never replace
 * earlier ones. A missing or unknown type falls to the provider's main screen with no extras.
 */
package com.prinobex.syanh.syanhbaytak;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows each data-only push ("type", "title", "text" and the order keys) as a notification. A tap opens
 * the offers of the order for "newoffer", the client's orders for "spcancelorder" and the provider's main
 * screen for "acceptoffer", "clientcancelorder" and "finishservice".
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "orders";
    /**
     * Shared by every message in the process and starts at zero, so the first notification gets id
     * 1; it resets whenever the process restarts.
     */
    private static final AtomicInteger ids = new AtomicInteger();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");
        Intent intent;
        // Comparing from the constant side keeps a message without "type" (null) from throwing; it
        // simply takes the final branch.
        if ("newoffer".equals(type)) {
            intent = new Intent(this, Client_Main_MyOrders_Tab_New_ShowOffers.class);
            intent.putExtra("order_num", data.get("order_num"));
            intent.putExtra("order_time", data.get("order_time"));
            intent.putExtra("type", type);
        } else if ("spcancelorder".equals(type)) {
            intent = new Intent(this, Client_Main.class);
            intent.putExtra("type", type);
        } else {
            intent = new Intent(this, ServiceProvider_Main.class);
        }
        // One request code per notification, so each keeps its own extras.
        int id = ids.incrementAndGet();
        // FLAG_IMMUTABLE is added only from API 23 on, where the constant exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on every message; calling it again with the same channel id does not create a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_la)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("text"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Using the same id as the request code keeps each notification and its tap target paired
        // and distinct.
        manager.notify(id, builder.build());
    }
}
