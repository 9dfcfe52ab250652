// Stand-in for firebase-iid's FirebaseInstanceIdService, which needs Google Play services to deliver token events.
// Started with the INSTANCE_ID_EVENT action (as the FirebaseInstanceId stand-in does when it makes a token), it
// calls onTokenRefresh() on the main thread and stops.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    static final String ACTION = "com.google.firebase.INSTANCE_ID_EVENT";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
