// Stand-in for firebase-messaging's FirebaseMessagingService. The served firebase-messaging without firebase-iid
// (22.0.0) wants firebase-common 20 beside the 19.3.0 used here, and its messages arrive through Google Play services,
// which are not here. A plain Service: the app's subclass overrides onMessageReceived(), which FCM calls with each
// message sent to this install.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
