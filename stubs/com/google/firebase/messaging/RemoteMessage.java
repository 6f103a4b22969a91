// Stand-in for Firebase's RemoteMessage: a pushed message built from the extras Android delivers with it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Bildirim yükü gcm.notification.* anahtarlarında, veri yükü geri kalan anahtarlardadır. */
public class RemoteMessage {
    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras){
        String t = extras.getString("gcm.notification.title"), b = extras.getString("gcm.notification.body");
        notification = t == null && b == null ? null : new Notification(t, b);
        for(String k : extras.keySet())
            if(!k.startsWith("gcm.") && !k.startsWith("google.")) data.put(k, String.valueOf(extras.get(k)));
    }

    public Notification getNotification(){ return notification; }

    public Map<String, String> getData(){ return data; }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body){ this.title = title; this.body = body; }

        public String getTitle(){ return title; }
        public String getBody(){ return body; }
    }
}
