/*
 * Turns the SDK's UI state into the Native types, mapping each state variant, each channel and its
 * playing state, and the reconnect retry state. Only the mapped fields are carried over.
 */
package io.elrorio.react

import io.elrorio.sdk.android.publicApi.core.model.ElroRioChannel
import io.elrorio.sdk.android.publicApi.core.model.ElroRioPlayingState
import io.elrorio.sdk.android.publicApi.core.model.SdkRetryState
import io.elrorio.sdk.android.publicApi.core.model.SdkUiState

/**
 * Error keeps only whether a retry callback exists, not the callback itself, so the native side
 * learns only that a retry is possible.
 */
internal fun SdkUiState.mapToTransferable(): NativeUiState {
  return when (this) {
    SdkUiState.Loading -> NativeLoading
    is SdkUiState.Error -> NativeError(
      message = this.message,
      canBeRetried = this.onRetry != null
    )
    is SdkUiState.Ready -> NativeReady(
      channels = this.channels.map { channel: ElroRioChannel ->
        NativeChannel(
          id = channel.id,
          name = channel.name,
          isOnline = channel.isOnline,
          isAudioMuted = channel.isAudioMuted,
          isAiSpeaker = channel.isAiSpeaker,
          playingState = channel.playingState.mapToNative()
        )
      }
    )
    is SdkUiState.Reconnecting -> NativeReconnecting(
      state = when (val state = this.retryState) {
        is SdkRetryState.AwaitingNextReconnectAttempt -> NativeRetryState.AwaitRetry(
          atTimestamp = state.retryTimestampSeconds
        )
        // The awaiting case passes its retry time through unchanged, in seconds.
        SdkRetryState.RetryInProgress -> NativeRetryState.InProgress
      }
    )
  }
}

/**
 * CONNECTING and STOPPING both become TRANSITIONING, so native code cannot tell which way a
 * channel is moving.
 */
private fun ElroRioPlayingState.mapToNative(): NativePlayingState {
    return when (this) {
      ElroRioPlayingState.CONNECTING -> NativePlayingState.TRANSITIONING
      ElroRioPlayingState.STOPPING -> NativePlayingState.TRANSITIONING
      ElroRioPlayingState.STOPPED -> NativePlayingState.STOPPED
      ElroRioPlayingState.PLAYING -> NativePlayingState.PLAYING
    }
}
