/*
 * NativeUiState variant with serial name "ready", carrying a list of channels.
 */
package io.elrorio.react

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ready")
data class NativeReady(val channels: List<NativeChannel>) : NativeUiState
