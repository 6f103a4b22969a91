/*
 * Installs an APK file from a given path through a PackageInstaller session and reports progress
 * in the shared status string, which callers can poll. install() marks the status as writing and
 * runs doInstall on a new thread. doInstall copies the file into a session, registers a receiver
 * for the installer's answers, and commits with a broadcast PendingIntent aimed at that receiver.
 * The receiver opens the system confirmation screen when asked and records either success or the
 * failure code and message. canInstall and openSettings let the caller check for, and ask for, the
 * unknown-sources permission first.
 */
package com.zalvovex.kuzark;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** APK'yı PackageInstaller oturumuyla kurar. */
public class KzInstall {
   /**
    * The worker thread and the receiver both write this field while other code reads it, so it is
    * volatile; values starting with hata: carry the failure text.
    */
   public static volatile String status = ""; /* "" hazırlanıyor | yaziliyor | onay | gonderildi | ok | hata:… */

   /** Bilinmeyen kaynaklardan kurmaya izin var mı. */
   public static boolean canInstall(Activity a){
      return a.getPackageManager().canRequestPackageInstalls();
   }

   public static void openSettings(final Activity a){
      try{
         // The package: URI opens the setting page for this app alone.
         a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + a.getPackageName())));
      }catch(Exception e){ status = "hata:ayar " + e; }
   }

   public static void install(final Activity a, final String apkPath){
      status = "yaziliyor";
      // Copying a large file would block the caller, so it runs on its own thread, and each call
      // creates its own session.
      new Thread(new Runnable(){ public void run(){ doInstall(a, apkPath); } }).start();
   }

   static void doInstall(final Activity a, String apkPath){
      try{
         PackageInstaller pi = a.getPackageManager().getPackageInstaller();
         PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
         File f = new File(apkPath);
         // Declaring the size up front lets the installer reserve space; openWrite below is given
         // the same length.
         sp.setSize(f.length());
         int sid = pi.createSession(sp);
         PackageInstaller.Session s = pi.openSession(sid);
         OutputStream out = null; InputStream in = null;
         try{
            out = s.openWrite("base.apk", 0, f.length());
            in = new FileInputStream(f);
            // The file is copied in 64 KiB chunks until read signals the end, and fsync flushes
            // the session data before the stream is closed.
            byte[] buf = new byte[65536]; int n;
            while((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close(); s.fsync(out); out.close();
         }catch(Exception e){
            // A failed copy closes its streams and drops the half-written session.
            try{ if(in != null) in.close(); if(out != null) out.close(); }catch(Exception ce){}
            s.abandon(); throw e;
         }

         // The action is prefixed with the package name, and the broadcast is sent to this package
         // only, so it matches just this receiver's filter.
         String act = a.getPackageName() + ".KZ_INSTALL";
         final BroadcastReceiver rec = new BroadcastReceiver(){
            public void onReceive(Context c, Intent i){
               // A missing status extra reads as -999, which falls through to the error branch.
               int ast = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
               if(ast == PackageInstaller.STATUS_PENDING_USER_ACTION){
                  Intent conf = i.getParcelableExtra(Intent.EXTRA_INTENT);
                  // NEW_TASK is added so the confirmation screen can be started whatever kind of
                  // Context the receiver is given.
                  if(conf != null){ conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(conf); }
                  status = "onay";
               }else if(ast == PackageInstaller.STATUS_SUCCESS){
                  status = "ok";
               }else{
                  status = "hata:" + ast + " " + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE); }
               // Only the confirmation step is followed by another answer; after a final one the receiver goes.
               if(ast != PackageInstaller.STATUS_PENDING_USER_ACTION) a.unregisterReceiver(this);
            }
         };
         IntentFilter fl = new IntentFilter(act);
         // From API 33 a receiver must declare whether it is exported; here it is not, so other
         // apps cannot deliver to it.
         if(Build.VERSION.SDK_INT >= 33) a.registerReceiver(rec, fl, Context.RECEIVER_NOT_EXPORTED);
         else a.registerReceiver(rec, fl);
         int flags = PendingIntent.FLAG_UPDATE_CURRENT;
         /* Yükleyici sonuç ekstralarını ekleyebilsin diye değişebilir. */
         if(Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
         // The session id serves as the request code, so each install gets its own PendingIntent.
         PendingIntent intent = PendingIntent.getBroadcast(a, sid,
            new Intent(act).setPackage(a.getPackageName()), flags);
         // Commit hands the session to the installer, and close only releases this handle; the
         // outcome arrives later and asynchronously in the receiver.
         s.commit(intent.getIntentSender());
         s.close();
         status = "gonderildi";
      }catch(Exception e){ status = "hata:" + e; }
   }
}
