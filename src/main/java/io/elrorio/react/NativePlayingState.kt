/*
 * Three-value enum whose entries serialize by name, under serial name "playingState".
 */
package io.elrorio.react

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("playingState")
enum class NativePlayingState { STOPPED, TRANSITIONING, PLAYING }
