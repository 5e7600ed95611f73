package io.elrorio.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The claims in the payload of the access token; a missing claim counts as not granted.
 */
@Serializable
data class SdkClaimsSource(
    @SerialName("hide_branding") val hideBranding: Boolean = false,
    @SerialName("allow_custom_ui") val allowCustomUi: Boolean = false,
)
