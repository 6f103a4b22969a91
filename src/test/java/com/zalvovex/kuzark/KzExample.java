package com.zalvovex.kuzark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Oyunun ve Android'in payını oynar, dönenleri yazar: mvn -q test -Dtest=KzExample */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KzInstallTest.LaterAnswer.class)
public class KzExample {
    @Test public void run() throws Exception {
        // The game's part: its Activity calls the push set-up.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("allowed: " + KzPush.allowed(a));
        KzPush.ask(a);
        System.out.println("asked: request code " + shadowOf(a).getLastRequestedPermission().requestCode);
        KzPush.start(a);
        System.out.println("token: " + KzPush.token() + "\nerr: " + KzPush.err());

        // Android's part: a pushed message reaches the service that the manifest names.
        Bundle ex = new Bundle();
        ex.putString("gcm.notification.title", "Bakım");
        ex.putString("gcm.notification.body", "Sunucular 03:00'te yeniden başlıyor");
        Robolectric.buildService(KzFcmService.class).create().get().onMessageReceived(new RemoteMessage(ex));
        for(Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " on " + n.getChannelId());

        // The game's update: a downloaded APK goes to the installer.
        System.out.println("canInstall: " + KzInstall.canInstall(a));
        KzInstall.install(a, KzInstallTest.apk().getPath());
        System.out.println("status: " + KzInstall.status);
        KzInstallTest.await("gonderildi");
        System.out.println("status: " + KzInstall.status);

        // Android's part: the installer answers through KzInstall's PendingIntent.
        KzInstallTest.answer(a, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        System.out.println("status: " + KzInstall.status);
    }
}
