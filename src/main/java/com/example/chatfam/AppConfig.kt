package com.example.chatfam

object AppConfig {
    /**
     * Request paths are appended directly and start with "/", so this base must not end with a
     * slash.
     */
    const val SERVER_URL = "https://chat-server.example"
}
