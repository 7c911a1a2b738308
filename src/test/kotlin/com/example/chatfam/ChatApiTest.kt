/*
 * Robolectric tests that drive the sign-in and registration screens and the list calls against a
 * MockWebServer, checking both what the client sends and how replies are shown. Each test queues
 * its responses before acting; the server answers in queue order and records requests in the order
 * they arrive. The base URL reaches the client through a system property set before and cleared
 * after every test.
 */
package com.example.chatfam

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Firebase
import com.google.firebase.messaging.messaging
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatApiTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = MockWebServer()
    /**
     * Raw user JSON reused inside login replies and the user list.
     */
    private val ana = """{"id":3,"phone":"+525550001","user":"ana","nombre":"Ana"}"""

    @Before
    fun startServer() {
        server.start()
        // server.url gives a URL ending in a slash; trimming it lets the client append paths that
        // start with one.
        System.setProperty("chatfam.server.url", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun stopServer() {
        server.close()
        System.clearProperty("chatfam.server.url")
    }

    /**
     * No headers are set, so replies carry no content type and the client must parse the body
     * regardless.
     */
    private fun respond(code: Int, body: String) = server.enqueue(MockResponse(code, Headers.headersOf(), body))

    private fun sentJson(path: String): JSONObject {
        // Takes the oldest recorded request, so callers must check paths in the order the requests
        // were sent.
        val request = server.takeRequest()
        assertEquals(path, request.target)
        return JSONObject(request.body!!.utf8())
    }

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    /**
     * The reply is handled asynchronously, so the test polls the tree for up to 5000 ms instead of
     * asserting at once.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signInOpensProfileAndKeepsSession() {
        respond(200, """{"token":"tk","user":$ana}""")
        ActivityScenario.launch(MainActivity::class.java)
        type("Usuario", "ana")
        type("Clave segura", "secreta")
        compose.onNodeWithText("Entrar").performClick()
        waitForText("Mi perfil")
        val sent = sentJson("/api/login")
        assertEquals("ana", sent.getString("user"))
        assertEquals("secreta", sent.getString("clave"))
        // Equals the stub's per-process token, showing the token fetched at launch was sent with
        // the login.
        assertEquals(Firebase.messaging.token.result, sent.getString("firebaseToken"))
        compose.onNodeWithText("+525550001").assertExists()
        val expected = Session("tk", ChatUser(3, "+525550001", "ana", "Ana"))
        // Checks that the accepted session was written to storage, with the nested user parsed
        // field by field.
        assertEquals(expected, loadSession(ApplicationProvider.getApplicationContext()))
    }

    @Test
    fun registerPostsAllFields() {
        respond(200, """{"token":"tk","user":$ana}""")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("No tienes cuenta? Registrate").performClick()
        type("Telefono (con pais)", "+525550001")
        type("Nombre", "Ana")
        type("Usuario", "ana")
        type("Clave segura", "secreta")
        compose.onNodeWithText("Registrarme").performClick()
        waitForText("Mi perfil")
        val sent = sentJson("/api/register")
        // Pairs expected values with the JSON keys in the same order, for example phone with
        // +525550001.
        assertEquals(listOf("+525550001", "ana", "Ana", "secreta"),
            listOf("phone", "user", "nombre", "clave").map { sent.getString(it) })
    }

    @Test
    fun refusalsShowUnderFieldsUntilModeSwitch() {
        // Two replies for two clicks: the 401 carries a JSON message shown as is, while the 500
        // has a plain-text body, so the screen falls back to a generic text with the status code.
        respond(401, """{"message":"Usuario o clave incorrectos"}""")
        respond(500, "Internal Server Error")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Entrar").performClick()
        waitForText("Usuario o clave incorrectos")
        compose.onNodeWithText("Entrar").performClick()
        waitForText("El servidor rechazo la solicitud. Codigo 500.")
        // Switching mode is expected to clear the error shown under the fields.
        compose.onNodeWithText("No tienes cuenta? Registrate").performClick()
        compose.onNodeWithText("El servidor rechazo la solicitud. Codigo 500.").assertDoesNotExist()
    }

    @Test
    fun usersAndChatSendBearerTokenAndParseLists() = runBlocking {
        respond(200, "[$ana]")
        respond(200, """[{"id":1,"send":3,"receives":5,"chat":"hola","fecha":"2026-12-01","hora":"10:00"}]""")
        assertEquals(listOf(ChatUser(3, "+525550001", "ana", "Ana")), getUsers("tk"))
        assertEquals(listOf(ChatMessage(1, 3, 5, "hola", "2026-12-01", "10:00")), getChat("tk", 5))
        for (path in listOf("/api/users", "/api/chats/5")) {
            val request = server.takeRequest()
            assertEquals(path, request.target)
            // Both list calls must send the token with the Bearer prefix.
            assertEquals("Bearer tk", request.headers["Authorization"])
        }
    }

    @Test
    fun loginWithoutPushTokenSendsNoTokenKey() = runBlocking {
        respond(200, """{"token":"tk","user":$ana}""")
        login("ana", "secreta", null)
        // A null push token leaves the key out rather than writing a JSON null.
        assertFalse(sentJson("/api/login").has("firebaseToken"))
    }
}
