/*
 * Immutable record of one chat user, compared by all four fields.
 */
package com.example.chatfam

data class ChatUser(
    val id: Int,
    val phone: String,
    val user: String,
    val nombre: String,
)
