// Stand-in for Firebase Cloud Messaging, whose server can't be had here: subscriptions are kept in
// this process and succeed, and a message is delivered by starting the app's service with its data
// as the intent's string extras. Task and Tasks are the served play-services-tasks.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Unlike the SDK's FirebaseMessaging, it exposes the subscribed topics as a mutable set for tests
 * to read and clear.
 */
class FirebaseMessaging private constructor() {
    /** The topics this app is subscribed to. */
    val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

class RemoteMessage(val data: Map<String, String>)

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            onMessageReceived(RemoteMessage(extras.keySet().associateWith { extras.getString(it) ?: "" }))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
