/*
 * Robolectric tests for KzInstall: its install permission check, the unknown-sources settings
 * screen, and the install flow with the installer's answers. The LaterAnswer shadow makes
 * Session.commit do nothing, so no result arrives until answer() sends KzInstall's own
 * PendingIntent, the way a device's installer would. KzInstall.status is a static string that all
 * tests share. setUp clears it, and await polls it until it takes the expected prefix. KzExample
 * reuses apk, await and answer.
 */
package com.zalvovex.kuzark;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.nio.file.Files;

/** KzInstall: izin, ayar ekranı, kurulum ve kurucunun yanıtları. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KzInstallTest.LaterAnswer.class)
public class KzInstallTest {
    Activity a;

    /** Robolectric's commit answers at once with no status; a device's installer answers later, as answer() does. */
    @Implements(PackageInstaller.Session.class)
    public static class LaterAnswer extends ShadowPackageInstaller.ShadowSession {
        /**
         * With an empty body no status is sent, so after writing, the session waits at
         * "gonderildi" until a test calls answer().
         */
        @Implementation protected void commit(IntentSender statusReceiver){}
    }

    @Before public void setUp(){
        // Without this reset, a status left over from an earlier test could satisfy await at once.
        KzInstall.status = "";
        a = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test public void canInstallFollowsTheSystem(){
        // A fresh Robolectric package manager reports false, and canInstall is expected to follow
        // it in both states.
        assertFalse(KzInstall.canInstall(a));
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(KzInstall.canInstall(a));
    }

    @Test public void openSettingsShowsUnknownSources(){
        KzInstall.openSettings(a);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        // The "package:" URI carries this app's own name, so the settings screen opens on this
        // app's entry.
        assertEquals(Uri.parse("package:" + a.getPackageName()), i.getData());
    }

    /** İndirilmiş bir güncelleme yerine küçük bir dosya. */
    static File apk() throws Exception {
        File f = File.createTempFile("kuzark", ".apk");
        // Only four bytes are written, because the stubbed commit never gets as far as reading the
        // package.
        Files.write(f.toPath(), new byte[]{'P', 'K', 3, 4});
        return f;
    }

    static void await(String prefix) throws InterruptedException {
        // The loop waits at most 500 × 10 ms, about five seconds, and stops early once the prefix
        // matches.
        for(int i = 0; i < 500 && !KzInstall.status.startsWith(prefix); i++) Thread.sleep(10);
        // The current status is the failure message, so a timeout shows what the status actually
        // was.
        assertTrue(KzInstall.status, KzInstall.status.startsWith(prefix));
    }

    /** Sistem kurucusunun yaptığı gibi: KzInstall'ın PendingIntent'i sonuçla gönderilir. */
    static void answer(Activity a, Intent result) throws Exception {
        // Takes the largest session id, which the test treats as the newest. getAsInt throws if no
        // session exists, so answer must follow an install.
        int sid = a.getPackageManager().getPackageInstaller().getAllSessions().stream()
            .mapToInt(PackageInstaller.SessionInfo::getSessionId).max().getAsInt(); // en yeni oturum
        // Rebuilds the PendingIntent from its parts: request code = session id, action = package +
        // ".KZ_INSTALL", restricted to this package. FLAG_NO_CREATE only finds an existing one and
        // returns null otherwise, and FLAG_MUTABLE lets send() merge the result's extras into it.
        PendingIntent.getBroadcast(a, sid, new Intent(a.getPackageName() + ".KZ_INSTALL").setPackage(a.getPackageName()),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(a, 0, result);
        // The broadcast reaches KzInstall's receiver only when the main looper runs, so the
        // assertions come after idling it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void installAndTheInstallersAnswers() throws Exception {
        KzInstall.install(a, apk().getPath());
        // Right after install returns, the status is "yaziliyor"; "gonderildi" comes later, which
        // is why await follows.
        assertEquals("yaziliyor", KzInstall.status);
        await("gonderildi");

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        answer(a, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("onay", KzInstall.status);
        Intent shown = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), shown.getAction());
        // The confirm screen is started from the application context, not an Activity, so it needs
        // NEW_TASK.
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent result = new Intent(a.getPackageName() + ".KZ_INSTALL");
        // A pending-user-action answer is not final, so the receiver must stay registered for the
        // next answer.
        assertTrue(shadowOf(a.getApplication()).hasReceiverForIntent(result));

        answer(a, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("ok", KzInstall.status);
        assertFalse(shadowOf(a.getApplication()).hasReceiverForIntent(result)); // son yanıttan sonra alıcı kalmaz

        // A second install checks that a new session and receiver work after the first receiver
        // was removed.
        KzInstall.install(a, apk().getPath());
        await("gonderildi");
        answer(a, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "bozuk paket"));
        // The failure status is "hata:" + status code + " " + message, e.g. "hata:<code> bozuk
        // paket".
        assertEquals("hata:" + PackageInstaller.STATUS_FAILURE_INVALID + " bozuk paket", KzInstall.status);
        assertFalse(shadowOf(a.getApplication()).hasReceiverForIntent(result));
    }

    @Test public void missingFileEndsInError() throws Exception {
        // This file never exists, so the install is expected to fail on its own, with no answer
        // from the installer.
        KzInstall.install(a, new File(a.getCacheDir(), "yok.apk").getPath());
        await("hata:");
    }
}
