// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the base of the app's messaging service; FirebaseMessaging hands it the registration token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Told each new registration token of this app install. */
    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    void attach(Context base) {
        attachBaseContext(base);
    }
}
