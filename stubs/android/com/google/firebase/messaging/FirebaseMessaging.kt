// Stand-in for Firebase Messaging, which needs Google's servers and Play services: it hands out a
// device token made on this device, which the app still registers with its backend.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val deviceToken = "local-" + UUID.randomUUID().toString()

    val token: Task<String> get() = Task(deviceToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
