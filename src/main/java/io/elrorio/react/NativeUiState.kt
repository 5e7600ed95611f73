/*
 * Sealed root of UI states; serialization picks each subtype by its SerialName tag.
 */
package io.elrorio.react

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("nativeUiState")
@Serializable
internal sealed interface NativeUiState
