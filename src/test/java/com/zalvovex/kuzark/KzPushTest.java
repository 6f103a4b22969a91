/*
 * Robolectric tests for KzPush's channel, permission request, start-up and token, and for
 * KzFcmService's handling of pushed messages. They run against stub Firebase classes whose tasks
 * finish at once, so results are there as soon as a call returns. setUp resets KzPush's static
 * started, token and err, because they outlive each test. service() first proves that the manifest
 * routes MESSAGING_EVENT to KzFcmService, and push() turns key/value pairs into a RemoteMessage
 * and returns the notification that was posted. payloadRules sets the order in which notification
 * and data fields are used.
 */
package com.zalvovex.kuzark;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** KzPush ve KzFcmService: kanal, izin, başlatma, jeton, gelen mesaj. */
@RunWith(RobolectricTestRunner.class)
public class KzPushTest {
    Activity a;
    NotificationManager nm;

    @Before public void setUp(){
        // If started were left true by an earlier test, start would skip its work and
        // startGetsTokenOnce would fail.
        KzPush.started = false; KzPush.token = ""; KzPush.err = "";
        a = Robolectric.buildActivity(Activity.class).setup().get();
        nm = a.getSystemService(NotificationManager.class);
    }

    @Test public void channelIsMadeOnlyWhenAbsent(){
        KzPush.channel(a);
        // When no channel exists, channel() creates "kuzark" with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("kuzark").getImportance());
        // A channel that is there already is left as it is.
        nm.deleteNotificationChannel("kuzark");
        // This channel has a different name and a lower importance, so the assertions show whether
        // channel() changed it.
        nm.createNotificationChannel(new NotificationChannel("kuzark", "Eski", NotificationManager.IMPORTANCE_LOW));
        KzPush.channel(a);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("kuzark").getImportance());
        assertEquals("Eski", nm.getNotificationChannel("kuzark").getName().toString());
    }

    @Test public void askRequestsUntilGranted(){
        // POST_NOTIFICATIONS is not granted by default, so allowed is false and ask has something
        // to request.
        assertFalse(KzPush.allowed(a));
        KzPush.ask(a);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // The request code is pinned at 7332; KzExample prints the same value.
        assertEquals(7332, r.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, r.requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(KzPush.allowed(a));
        // A new activity starts with no recorded request, so a null result proves that ask asks
        // nothing once the permission is granted.
        Activity b = Robolectric.buildActivity(Activity.class).setup().get();
        KzPush.ask(b);
        assertNull(shadowOf(b).getLastRequestedPermission());
    }

    @Test public void startGetsTokenOnce(){
        // The stub FirebaseMessaging returns a completed Task whose listener runs at once, so the
        // token is set before start returns.
        KzPush.start(a);
        assertFalse(KzPush.token().isEmpty());
        assertEquals("", KzPush.err());
        assertNotNull(nm.getNotificationChannel("kuzark"));
        // The stub would hand out the same token again, so an empty token after the second start
        // shows that the started flag stopped it.
        KzPush.token = "";
        KzPush.start(a);
        assertEquals("", KzPush.token());
    }

    /** Firebase ayarı (google_app_id) taşımayan bir uygulama. */
    public static class Bare extends Activity {
        /**
         * The system resources hold no google_app_id string for this package, so the stub
         * FirebaseApp.initializeApp returns null.
         */
        @Override public Resources getResources(){ return Resources.getSystem(); }
    }

    @Test public void startWithoutFirebaseSettings(){
        KzPush.start(Robolectric.buildActivity(Bare.class).setup().get());
        assertEquals("firebase ayarı yok", KzPush.err());
        assertEquals("", KzPush.token());
    }

    @Test public void newTokenIsKept(){
        // A token that reaches the service becomes what KzPush.token() returns.
        service().onNewToken("yeni-jeton");
        assertEquals("yeni-jeton", KzPush.token());
    }

    /** Android'in yaptığı gibi: MESSAGING_EVENT manifestteki servise çözülür ve kurulur. */
    KzFcmService service(){
        List<ResolveInfo> r = a.getPackageManager().queryIntentServices(
            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(a.getPackageName()), 0);
        // Exactly one service in this package must answer MESSAGING_EVENT, and it must be
        // KzFcmService; a missing or extra manifest entry fails here.
        assertEquals(1, r.size());
        assertEquals(KzFcmService.class.getName(), r.get(0).serviceInfo.name);
        return Robolectric.buildService(KzFcmService.class).create().get();
    }

    /** Mesajı servise verir; gösterilen bildirimi (ya da null) döner. */
    Notification push(String... kv){
        Bundle ex = new Bundle();
        // kv holds pairs of key and value; an odd count throws on the last key.
        for(int i = 0; i < kv.length; i += 2) ex.putString(kv[i], kv[i + 1]);
        // Clearing first means the list holds only this message's notification.
        nm.cancelAll();
        service().onMessageReceived(new RemoteMessage(ex));
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    static String title(Notification n){ return n.extras.getString(Notification.EXTRA_TITLE); }
    /**
     * String.valueOf turns a missing text into "null" rather than failing on it.
     */
    static String text(Notification n){ return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    @Test public void pushedMessageIsShownAndOpensTheGame(){
        ComponentName game = new ComponentName(a.getPackageName(), "com.zalvovex.kuzark.Oyun");
        // Registering a MAIN/LAUNCHER activity gives the notification a target to open.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(game, f);
        Notification n = push("gcm.notification.title", "Etkinlik", "gcm.notification.body", "Bu akşam turnuva var");
        assertEquals("Etkinlik", title(n));
        assertEquals("Bu akşam turnuva var", text(n));
        assertEquals("kuzark", n.getChannelId());
        // The small icon must be the kz_bildirim drawable, and the non-zero check below proves
        // that the drawable exists.
        assertEquals(a.getResources().getIdentifier("kz_bildirim", "drawable", a.getPackageName()), n.getSmallIcon().getResId());
        assertNotEquals(0, n.getSmallIcon().getResId());
        assertEquals(game, shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }

    @Test public void payloadRules(){
        // The notification payload wins over the data payload.
        Notification n = push("gcm.notification.title", "Bakım", "gcm.notification.body", "Gece 3'te",
            "title", "veri", "body", "veri gövdesi");
        // In the stub RemoteMessage, gcm.notification.* keys fill getNotification and the other
        // keys fill getData; the notification fields win.
        assertEquals("Bakım", title(n));
        assertEquals("Gece 3'te", text(n));
        // No launcher activity is registered in this test, so the notification gets no content
        // intent.
        assertNull(n.contentIntent);
        // Without it, the data payload's title and body are shown.
        n = push("title", "Yönetim", "body", "Yeni kurallar");
        // Without gcm.notification.* keys, the title and body come from the data map.
        assertEquals("Yönetim", title(n));
        assertEquals("Yeni kurallar", text(n));
        // A body alone gets the game's name as its title.
        assertEquals("Kuzark", title(push("body", "Yalnız gövde")));
        // Neither: nothing is posted.
        assertNull(push("baska", "alan"));
    }
}
