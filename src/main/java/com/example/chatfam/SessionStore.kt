/*
 * Keeps one Session in private SharedPreferences as two strings: the token as it is, and the user
 * as a JSON object with id, phone, user and nombre. loadSession returns null unless both keys
 * exist and the stored user parses. clearSession empties the whole preference file.
 */
package com.example.chatfam

import android.content.Context
import org.json.JSONObject

private const val PREFS_NAME = "chatfam_session"
private const val PREF_TOKEN = "token"
private const val PREF_USER = "user"

fun loadSession(context: Context): Session? {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // If either key is missing, the result is null, so a half-written session counts as no
    // session.
    val token = prefs.getString(PREF_TOKEN, null) ?: return null
    val userRaw = prefs.getString(PREF_USER, null) ?: return null
    return try {
        // Malformed text makes JSONObject throw, and any exception from parseUser is caught the
        // same way.
        Session(token = token, user = parseUser(JSONObject(userRaw)))
    } catch (_: Exception) {
        // Stored data is unreadable; drop it so the user logs in again
        prefs.edit().clear().apply()
        null
    }
}

fun saveSession(context: Context, session: Session) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(PREF_TOKEN, session.token)
        .putString(
            PREF_USER,
            JSONObject().apply {
                put("id", session.user.id)
                put("phone", session.user.phone)
                put("user", session.user.user)
                put("nombre", session.user.nombre)
            }.toString(),
        )
        .apply()
}

fun clearSession(context: Context) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .clear()
        .apply()
}
