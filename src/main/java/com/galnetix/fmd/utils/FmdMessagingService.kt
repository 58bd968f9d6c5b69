/*
 * Receives the app's push registration token from Firebase messaging and hands it to AppManager,
 * which keeps it and writes it to the signed-in user's record.
 */
package com.galnetix.fmd.utils

import com.google.firebase.messaging.FirebaseMessagingService

class FmdMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // A token can arrive before any screen has given AppManager its context.
        AppManager.getInstance().updateContext(applicationContext)
        AppManager.getInstance().fcmToken = token
    }
}
