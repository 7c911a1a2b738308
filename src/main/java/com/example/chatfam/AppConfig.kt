package com.example.chatfam

object AppConfig {
    /**
     * Request paths are appended directly and start with "/", so this base must not end with a
     * slash. The system property chatfam.server.url, read on each use, points it at another server.
     */
    val SERVER_URL: String
        get() = System.getProperty("chatfam.server.url", "https://chat-server.example")
}
