/*
 * Two required boolean flags, serializable with kotlinx.serialization, with no defaults.
 */
package io.elrorio.react

import kotlinx.serialization.Serializable

@Serializable
data class NativeClaims(
    val hideBranding: Boolean,
    val allowCustomUi: Boolean,
)
