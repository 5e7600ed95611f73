/*
 * Retry phase of a reconnect: either waiting for a timestamp or retrying now.
 */
package io.elrorio.react

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal sealed interface NativeRetryState {
    @SerialName("awaitingRetry")
    @Serializable
    data class AwaitRetry(val atTimestamp: Long) : NativeRetryState

    @SerialName("inProgress")
    @Serializable
    data object InProgress : NativeRetryState
}
