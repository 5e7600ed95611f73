/*
 * Data returned by a successful join. VoiceSession takes the token, cable URL and id, Janus
 * settings and autoResumeTimeoutMs, which bounds how long automatic reconnects go on after a drop.
 */
package io.elrorio.internal

/**
 * What a successful join hands the session: the token, the cable and the Janus server to connect to.
 */
data class InitialEventModel(
    val joinCode: String,
    val accessToken: String,
    val role: Role,
    val cableUrl: String,
    val cableChannelConnectionId: Long,
    val janusModel: JanusConfig,
    val speaker: SpeakerConfig?,
    val autoResumeTimeoutMs: Long,
)

enum class Role { LISTENER, SPEAKER }

data class SpeakerConfig(val url: String, val roomId: Long, val pin: String)
