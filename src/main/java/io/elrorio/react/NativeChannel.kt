package io.elrorio.react

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Channel data for React Native
 */
@Serializable
@SerialName("channel")
data class NativeChannel(
  val id: Long,
  val name: String,
  val isOnline: Boolean,
  val isAudioMuted: Boolean,
  val isAiSpeaker: Boolean,
  val playingState: NativePlayingState
)
