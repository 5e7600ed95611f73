/*
 * A serializable pair of feature flags; only code in this module can construct it.
 */
package io.elrorio.sdk.android.publicApi.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class SdkClaims internal constructor(
    val hideBranding: Boolean,
    val allowCustomUi: Boolean
)
