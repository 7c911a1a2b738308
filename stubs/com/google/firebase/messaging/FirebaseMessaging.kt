// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's servers:
// it hands out a random push token, one per app process, through a real play-services Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID

val Firebase.messaging: FirebaseMessaging
    get() = FirebaseMessaging

object FirebaseMessaging {
    private val processToken = UUID.randomUUID().toString()

    /**
     * Unlike Firebase, whose token Task completes only after a network fetch and whose token
     * outlives the process, this Task is already complete, so reading result never waits or
     * throws.
     */
    val token: Task<String>
        get() = Tasks.forResult(processToken)
}
