/*
 * NativeUiState variant with serial name "error", holding a message and a retry flag.
 */
package io.elrorio.react

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("error")
data class NativeError(
    val message: String,
    val canBeRetried: Boolean,
) : NativeUiState
