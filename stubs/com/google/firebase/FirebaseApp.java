// Stand-in for Firebase's FirebaseApp (the real SDK needs Google Play services): the members KzPush calls.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Bir uygulamanın Firebase kaydı; ayarı google_app_id dizesidir. */
public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();
    private final Context app;

    private FirebaseApp(Context app){ this.app = app; }

    /** Bu uygulama sürecinde kurulmuş kayıtlar. */
    public static synchronized List<FirebaseApp> getApps(Context ctx){
        List<FirebaseApp> r = new ArrayList<>();
        for(FirebaseApp f : apps) if(f.app == ctx.getApplicationContext()) r.add(f);
        return r;
    }

    /** google_app_id yoksa null döner. */
    public static synchronized FirebaseApp initializeApp(Context ctx){
        if(ctx.getResources().getIdentifier("google_app_id", "string", ctx.getPackageName()) == 0) return null;
        FirebaseApp f = new FirebaseApp(ctx.getApplicationContext());
        apps.add(f);
        return f;
    }
}
