/*
 * Reconnecting UI state, serialized under the tag "reconnecting", wrapping the current retry
 * state.
 */
package io.elrorio.react

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("reconnecting")
@Serializable
internal data class NativeReconnecting(
    val state: NativeRetryState,
) : NativeUiState
