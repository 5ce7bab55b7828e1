// Stand-in for Firebase Cloud Messaging (not served; push service): a plain Service whose
// onMessageReceived is called by whoever delivers a message (a test here).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
