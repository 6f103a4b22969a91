// Stand-in for Firebase's FirebaseMessagingService: the service that a pushed message and a new token reach.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Alt sınıf bu iki çağrıyı karşılar. */
public class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent i){ return null; }

    public void onNewToken(String token){}

    public void onMessageReceived(RemoteMessage m){}
}
