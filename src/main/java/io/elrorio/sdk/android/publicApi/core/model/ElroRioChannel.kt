/*
 * Immutable value snapshot of one channel: identity, name, online, mute, AI-speaker and playback
 * state.
 */
package io.elrorio.sdk.android.publicApi.core.model

public data class ElroRioChannel(
    val id: Long,
    val name: String,
    val isOnline: Boolean,
    val isAudioMuted: Boolean,
    val isAiSpeaker: Boolean,
    val playingState: ElroRioPlayingState,
)
