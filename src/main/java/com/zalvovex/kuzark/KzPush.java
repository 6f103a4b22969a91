/*
 * Holds the app's push setup and its shared state: the channel id used when posting, the topic
 * each install joins, and the latest registration token and error text that other code reads.
 * start() runs once per process: it creates the channel, makes sure Firebase is initialised,
 * subscribes to the topic and fetches the token, with those results arriving later in callbacks.
 * allowed() and ask() handle the runtime notification permission that applies from API 33.
 */
package com.zalvovex.kuzark;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/** FCM kayıt ve konu yönetimi. */
public class KzPush {

    public static final String CHANNEL = "kuzark";
    public static final String TOPIC = "oyuncular";
    /**
     * Stays empty until a token arrives, either from start() or from the messaging service's
     * onNewToken.
     */
    public static volatile String token = "";
    public static volatile String err = "";
    static volatile boolean started;

    /** Kanal yoksa kur. */
    public static void channel(Context ctx){
        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // With this check, repeated calls do nothing once the channel exists.
        if(nm != null && nm.getNotificationChannel(CHANNEL) == null){
            NotificationChannel c = new NotificationChannel(CHANNEL, "Kuzark duyuruları", NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Etkinlik, bakım ve yönetim duyuruları");
            nm.createNotificationChannel(c);
        }
    }

    /** Android 13+ için izin var mı. */
    public static boolean allowed(Activity a){
        // Before API 33, posting notifications needs no runtime permission, so it counts as
        // granted.
        if(Build.VERSION.SDK_INT < 33) return true;
        return a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /** İzni iste. */
    public static void ask(Activity a){
        if(Build.VERSION.SDK_INT < 33 || allowed(a)) return;
        // requestPermissions is posted to the UI thread so ask() can be called from any thread;
        // 7332 is the request code the activity's result callback will receive.
        a.runOnUiThread(()-> a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7332));
    }

    /** Yalnız ilk çağrıda çalışır. */
    public static void start(final Activity a){
        // The flag is set before any work is done, so a start that failed is not retried in the
        // same process.
        if(started) return; started = true;
        try{
            channel(a);
            /* Firebase yapılandırması yoksa hatayı kaydedip çık. */
            if(FirebaseApp.getApps(a).isEmpty() && FirebaseApp.initializeApp(a) == null){
                err = "firebase ayarı yok"; return;
            }
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            // Auto-init lets the SDK create and refresh the token on its own.
            fm.setAutoInitEnabled(true);
            // Both tasks complete asynchronously, so token and err may still be empty right after
            // start() returns, and err keeps only the most recent failure.
            fm.subscribeToTopic(TOPIC).addOnCompleteListener(t -> {
                if(!t.isSuccessful()) err = "konu: " + t.getException();
            });
            fm.getToken().addOnCompleteListener(t -> {
                if(t.isSuccessful() && t.getResult() != null)
                    token = t.getResult();
                else
                    err = "jeton: " + t.getException();
            });
        }catch(Throwable t){ err = t.toString(); }
    }

    public static String token(){ return token; }
    public static String err(){ return err; }
}
