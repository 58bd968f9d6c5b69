// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: no push server is reachable, so when the app's process first
// uses Firebase it makes a registration token itself (a random UUID) and delivers it, on the main looper, to the service
// the manifest declares for com.google.firebase.MESSAGING_EVENT, as the library does on a fresh install.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private static Application started;

    private FirebaseMessaging() {}

    /** Called by the Firebase stand-ins when they are used; the first call in an app process delivers its token. */
    public static synchronized void start() {
        Application app = ActivityThread.currentApplication();
        if (app == null || app == started) return;
        started = app;
        String token = UUID.randomUUID().toString();
        new Handler(Looper.getMainLooper()).post(() -> deliver(app, token));
    }

    private static void deliver(Application app, String token) {
        Intent intent = new Intent(MESSAGING_EVENT).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                FirebaseMessagingService service = (FirebaseMessagingService)
                        Class.forName(info.serviceInfo.name, true, app.getClassLoader()).getDeclaredConstructor().newInstance();
                service.attach(app);
                service.onCreate();
                service.onNewToken(token);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot start " + info.serviceInfo.name, e);
            }
        }
    }
}
