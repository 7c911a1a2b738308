/*
 * One chat message as parsed by parseMessage from the server's JSON.
 */
package com.example.chatfam

data class ChatMessage(
    val id: Int,
    val send: Int,
    val receives: Int,
    val chat: String,
    val fecha: String,
    val hora: String
)
