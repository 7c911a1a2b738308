/*
 * On app start, requests the device's Firebase Cloud Messaging token and prints it or a failure
 * notice, then registers the high-importance chat notification channel.
 */
package com.example.chatfam

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.google.firebase.Firebase
import com.google.firebase.messaging.messaging

class AppToken : Application() {
    override fun onCreate() {
        super.onCreate()

        Firebase.messaging.token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    println("El token no fue generado!")
                    return@addOnCompleteListener
                }

                val token = task.result

                println("El token es $token")
            }

        // The channel is created right away, without waiting for the token callback, which can
        // arrive later or not at all.
        createNotificationChannel()

    }
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 (O), so older devices skip this and
        // register nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Chat Notifications",
                NotificationManager.IMPORTANCE_HIGH,
            )

            val notificationManager =
                getSystemService(NotificationManager::class.java)

            notificationManager.createNotificationChannel(channel)
        }
    }
    companion object {
        /**
         * The channel is registered under this ID, so anything posting to it must use the same
         * string.
         */
        const val NOTIFICATION_CHANNEL_ID = "chat_channel"
    }

}
