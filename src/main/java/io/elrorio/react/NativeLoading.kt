/*
 * Singleton NativeUiState variant with no data, serial name "loading", visible only within its
 * module.
 */
package io.elrorio.react

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("loading")
internal data object NativeLoading : NativeUiState
