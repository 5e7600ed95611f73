/*
 * Builds SdkClaims from an SdkClaimsSource by copying both flags field for field; JvmName fixes
 * the class name Java sees.
 */
@file:JvmName("SdkClaimsKt")

package io.elrorio.sdk.android.publicApi.core.model

import io.elrorio.internal.SdkClaimsSource

public fun SdkClaimsSource.toSdkClaims(): SdkClaims {
    return SdkClaims(
        hideBranding = hideBranding,
        allowCustomUi = allowCustomUi
    )
}
