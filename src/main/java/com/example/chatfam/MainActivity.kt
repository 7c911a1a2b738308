/*
 * Picks the first screen: a session read from storage in onCreate opens the profile directly,
 * otherwise the sign-in screen shows, and once it reports success the session is saved and put
 * into Compose state so the profile replaces it. The push token is fetched in the background
 * alongside either screen.
 */
package com.example.chatfam

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored session opens the profile without signing in again.
        val storedSession = loadSession(this)
        setContent {
            MaterialTheme {
                val session = remember { mutableStateOf(storedSession) }
                // Starts as null and is filled with what getFirebaseToken returns, so a sign-in
                // made before that passes a null token.
                val firebaseToken = produceState<String?>(null) { value = getFirebaseToken() }
                val current = session.value
                if (current == null) {
                    AuthScreen(
                        firebaseToken = firebaseToken.value,
                        onAuthenticated = {
                            saveSession(this, it)
                            session.value = it
                        }
                    )
                } else {
                    ProfileScreen(session = current, onBack = { finish() })
                }
            }
        }
    }
}
