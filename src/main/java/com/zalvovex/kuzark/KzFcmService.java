/*
 * Turns each incoming push message into a system notification on the shared channel, and stores
 * every refreshed registration token in KzPush.token. Title and body come from the notification
 * payload when there is one, otherwise from the data map's "title" and "body" keys. A tap opens
 * the app's launch activity when one exists, and any failure while building or posting is written
 * to KzPush.err instead of being thrown.
 */
package com.zalvovex.kuzark;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Gelen FCM mesajlarını bildirim olarak gösterir. */
public class KzFcmService extends FirebaseMessagingService {

    static int icon(Context ctx){
        // Looks up a drawable named kz_bildirim in this package at run time; getIdentifier returns
        // 0 when there is none, and then the application's own icon is used.
        int id = ctx.getResources().getIdentifier("kz_bildirim", "drawable", ctx.getPackageName());
        return id != 0 ? id : ctx.getApplicationInfo().icon;
    }

    /**
     * Keeps the newest token so KzPush.token() reflects a refresh without another getToken call.
     */
    @Override public void onNewToken(String token){ KzPush.token = token; }

    @Override public void onMessageReceived(RemoteMessage m){
        String t, b;
        RemoteMessage.Notification n = m.getNotification();
        /* Bildirim yükü varsa yalnız o, yoksa veri yükü kullanılır. */
        if(n != null){ t = n.getTitle(); b = n.getBody(); }
        else{ t = m.getData().get("title"); b = m.getData().get("body"); }
        // A message with neither title nor body is dropped; when only one is present, a fallback
        // fills in the other below.
        if(t == null && b == null) return;
        try{
            // The channel must exist before a notification is posted to it, and channel() creates
            // it only if it is missing.
            KzPush.channel(this);
            Intent li = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Request code 0 means every notification shares and updates the same PendingIntent,
            // and FLAG_IMMUTABLE keeps the launch intent fixed.
            PendingIntent pi = li == null ? null : PendingIntent.getActivity(this, 0, li,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder nb = new Notification.Builder(this, KzPush.CHANNEL);
            nb.setSmallIcon(icon(this))
              .setContentTitle(t == null ? "Kuzark" : t)
              .setContentText(b == null ? "" : b)
              .setStyle(new Notification.BigTextStyle().bigText(b == null ? "" : b))
              .setAutoCancel(true);
            nb.setColor(0xFFD4A043);
            if(pi != null) nb.setContentIntent(pi);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if(nm != null)
               nm.notify((int)(System.currentTimeMillis() & 0x7fffffff), nb.build());
        }catch(Throwable e){ KzPush.err = "göster: " + e; }
    }
}
