/*
 * Robolectric UI tests of the startup path: the notification channel and sign-in fields, a stored
 * session opening the profile, a corrupt stored session being dropped, and switching between
 * sign-in and registration fields. Stored state is always written before launch, because
 * MainActivity reads the session only once, in onCreate.
 */
package com.example.chatfam

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun startCreatesChannelAndShowsAuthScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        // Launching the activity is expected to have created this channel with the given name and
        // high importance.
        val channel = context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(AppToken.NOTIFICATION_CHANNEL_ID)
        assertEquals("Chat Notifications", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        compose.onNodeWithText("Usuario").assertIsDisplayed()
        compose.onNodeWithText("Clave segura").assertIsDisplayed()
    }

    @Test
    fun storedSessionOpensProfileAndBackFinishes() {
        // The phone is a single space, so the profile must treat a blank value as missing.
        saveSession(context, Session("tk", ChatUser(7, " ", "ana", "Ana Perez")))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The name is expected on two nodes of the profile screen, so a single-node query would
        // fail.
        compose.onAllNodesWithText("Ana Perez").assertCountEquals(2)
        compose.onNodeWithText("7").assertIsDisplayed()
        compose.onNodeWithText("ana").assertIsDisplayed()
        // Shown in place of the blank phone.
        compose.onNodeWithText("No disponible").assertIsDisplayed()
        compose.onNodeWithContentDescription("Volver").performClick()
        // The back icon calls finish(), so the activity is finishing once the click is handled.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun unreadableStoredUserShowsAuthAndIsDropped() {
        // Writes the stored keys directly, with a user value that is not JSON, to reach the path
        // where loading the session fails.
        val prefs = context.getSharedPreferences("chatfam_session", Context.MODE_PRIVATE)
        prefs.edit().putString("token", "tk").putString("user", "{no es json").commit()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Usuario").assertIsDisplayed()
        // The failed read must clear every stored key, the token included, not only the unreadable
        // user.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun switchShowsRegisterFieldsAndBack() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("No tienes cuenta? Registrate").performClick()
        compose.onNodeWithText("Telefono (con pais)").assertIsDisplayed()
        compose.onNodeWithText("Nombre").assertIsDisplayed()
        compose.onNodeWithText("Ya tienes cuenta? Inicia sesion").performClick()
        // Switching back must remove the registration-only fields from the tree, not merely hide
        // them.
        compose.onNodeWithText("Telefono (con pais)").assertDoesNotExist()
        compose.onNodeWithText("Nombre").assertDoesNotExist()
    }
}
