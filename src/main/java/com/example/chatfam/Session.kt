/*
 * Holds a token string together with the ChatUser it was stored with.
 */
package com.example.chatfam

data class Session(
    val token: String,
    val user: ChatUser,
)
