package io.elrorio.sdk.android.publicApi.core.model

/**
 * Playback state of one channel; CONNECTING and STOPPING are the transitions between the other two.
 */
public enum class ElroRioPlayingState { CONNECTING, PLAYING, STOPPING, STOPPED }
