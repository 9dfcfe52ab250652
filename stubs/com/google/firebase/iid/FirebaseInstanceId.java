// Stand-in for firebase-iid's FirebaseInstanceId. The real token comes from Google's servers through Google Play
// services, which are not here, so getToken() would stay null and the callers' wait loops would never end. This one
// makes a random token at once for the running app (the application context the default FirebaseApp holds), keeps
// it for the process, and starts the app's FirebaseInstanceIdService with INSTANCE_ID_EVENT as the real one does.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private Context app; // the application the token was made for
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (context != app) {
            app = context;
            token = UUID.randomUUID().toString();
            context.startService(new Intent(FirebaseInstanceIdService.ACTION).setPackage(context.getPackageName()));
        }
        return token;
    }
}
