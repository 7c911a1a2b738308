/*
 * Suspend functions that call the chat server's JSON API. Login and register send credentials and
 * an optional push token and return a Session; getUsers and getChat fetch lists using a bearer
 * token. Each moves its blocking HTTP work onto Dispatchers.IO and opens the connection with
 * openConnection. It reads the body with readResponse, and on any non-2xx status it throws
 * IllegalStateException carrying the server's "message" or a generic text. The parsers turn JSON
 * objects into Session, ChatUser and ChatMessage.
 */
package com.example.chatfam

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.messaging.messaging
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps the callback-based token task as a suspend call. A failed task resumes with null instead
 * of throwing, so login and register can go ahead without a token.
 */
suspend fun getFirebaseToken(): String? {
    return suspendCancellableCoroutine { cont ->
        Firebase.messaging.token
            .addOnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result else null

                cont.resume(token)
            }
    }
}

suspend fun login(user: String, clave: String, firebaseToken: String?): Session {
    return withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("user", user)
            put("clave", clave)
            // A null or blank token leaves the key out entirely rather than sending an empty
            // value.
            if (!firebaseToken.isNullOrBlank()) put("firebaseToken", firebaseToken)
        }
        // A non-2xx status throws before parsing. A missing "token" or "user" makes getString or
        // getJSONObject throw JSONException.
        parseSession(requestJson("/api/login", method = "POST", body = body))
    }
}

suspend fun register(phone: String, user: String, nombre: String, clave: String, firebaseToken: String?): Session {
    return withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("phone", phone)
            put("user", user)
            put("nombre", nombre)
            put("clave", clave)
            if (!firebaseToken.isNullOrBlank()) put("firebaseToken", firebaseToken)
        }
        parseSession(requestJson("/api/register", method = "POST", body = body))
    }
}

suspend fun getUsers(token: String): List<ChatUser> {
    return withContext(Dispatchers.IO) {
        val array = requestJsonArray("/api/users", token)
        // JSONArray is not iterable, so the list is built by index. Any element that is not an
        // object throws JSONException.
        List(array.length()) { index -> parseUser(array.getJSONObject(index)) }
    }
}

suspend fun getChat(token: String, receiverId: Int): List<ChatMessage> {
    return withContext(Dispatchers.IO) {
        // The receiver id goes straight into the path, so 7 becomes "/api/chats/7".
        val array = requestJsonArray("/api/chats/$receiverId", token)
        List(array.length()) { index -> parseMessage(array.getJSONObject(index)) }
    }
}

private fun parseSession(json: JSONObject): Session {
    return Session(
        token = json.getString("token"),
        user = parseUser(json.getJSONObject("user"))
    )
}

/**
 * Only "id" is required and throws if absent. Missing text fields come back as "" from optString.
 */
fun parseUser(json: JSONObject): ChatUser {
    return ChatUser(
        id = json.getInt("id"),
        phone = json.optString("phone"),
        user = json.optString("user"),
        nombre = json.optString("nombre")
    )
}

/**
 * The ids must be present as integers. Missing chat, fecha or hora fields become "".
 */
fun parseMessage(json: JSONObject): ChatMessage {
    return ChatMessage(
        id = json.getInt("id"),
        send = json.getInt("send"),
        receives = json.getInt("receives"),
        chat = json.optString("chat"),
        fecha = json.optString("fecha"),
        hora = json.optString("hora")
    )
}

private fun requestJson(path: String, method: String = "GET", token: String? = null, body: JSONObject? = null): JSONObject {
    val connection = openConnection(path, method, token)
    if (body != null) {
        // The body must be written before readResponse, because reading the status sends the
        // request. Closing the writer through use also flushes it.
        OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
    }

    val response = connection.readResponse()
    // The status code was already fetched inside readResponse; reading it again returns the cached
    // value.
    if (connection.responseCode !in 200..299) {
        Log.e("HTTP", "$method $path fallo ${connection.responseCode}: $response")
        throw IllegalStateException(connection.errorMessage(response))
    }
    return JSONObject(response)
}

private fun requestJsonArray(path: String, token: String): JSONArray {
    val connection = openConnection(path, "GET", token)
    val response = connection.readResponse()
    if (connection.responseCode !in 200..299) {
        Log.e("HTTP", "GET $path fallo ${connection.responseCode}: $response")
        throw IllegalStateException(connection.errorMessage(response))
    }
    return JSONArray(response)
}

private fun openConnection(path: String, method: String, token: String?): HttpURLConnection {
    // The base and path are joined as plain text, e.g. the configured base followed by
    // "/api/users".
    return (URL("${AppConfig.SERVER_URL}$path").openConnection() as HttpURLConnection).apply {
        requestMethod = method
        // Timeouts are 15000 ms, i.e. 15 s. Hitting one throws SocketTimeoutException, which is
        // not caught here and reaches the caller.
        connectTimeout = 15000
        readTimeout = 15000
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Accept", "application/json")
        if (token != null) setRequestProperty("Authorization", "Bearer $token")
        doInput = true
        // Output is turned on only for POST, matching the only calls that send a body.
        doOutput = method == "POST"
    }
}

private fun HttpURLConnection.readResponse(): String {
    // Error responses are read from the error stream when the server provides one.
    val stream = if (responseCode in 200..299) inputStream else errorStream ?: inputStream
    return stream.bufferedReader().use { it.readText() }
}

private fun HttpURLConnection.errorMessage(response: String): String {
    // A response that is not JSON makes JSONObject throw, and runCatching absorbs it. A blank or
    // missing message falls back to the generic text, e.g. a 500 gives "...Codigo 500."
    return runCatching { JSONObject(response).optString("message") }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: "El servidor rechazo la solicitud. Codigo $responseCode."
}
