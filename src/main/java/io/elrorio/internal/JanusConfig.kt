package io.elrorio.internal

/**
 * Where and how to reach the event's Janus server: the WebSocket URL and the token sent with
 * every authenticated request.
 */
data class JanusConfig(val listenerUrl: String, val authToken: String)
