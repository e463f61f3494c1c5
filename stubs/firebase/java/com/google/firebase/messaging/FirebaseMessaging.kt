// Stand-in for Firebase Cloud Messaging (no Google service here): a device token that stays the same for this process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val value = "fcm-" + UUID.randomUUID()

    val token: Task<String> get() = Task(value)

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance(): FirebaseMessaging = instance
    }
}
