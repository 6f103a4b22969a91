// Stand-in for Firebase's FirebaseMessaging (the real one needs Google Play services and Google's push
// servers): keeps the topics and issues one local random token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Set;

/** Konu aboneliği ve cihaz jetonu. */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    final Set<String> topics = new LinkedHashSet<>();
    volatile boolean autoInit;
    private String token;

    public static FirebaseMessaging getInstance(){ return instance; }

    public void setAutoInitEnabled(boolean on){ autoInit = on; }

    public synchronized Task<Void> subscribeToTopic(String topic){
        topics.add(topic);
        return new Task<>(null, null);
    }

    /** Jeton ilk istekte üretilir, sonra hep aynısı verilir. */
    public synchronized Task<String> getToken(){
        if(token == null){
            byte[] b = new byte[24]; new SecureRandom().nextBytes(b);
            StringBuilder s = new StringBuilder();
            for(byte x : b) s.append(String.format("%02x", x));
            token = s.toString();
        }
        return new Task<>(token, null);
    }
}
