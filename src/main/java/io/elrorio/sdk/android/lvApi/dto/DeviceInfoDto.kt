/*
 * Holds device and app details sent as snake_case JSON; callers supply versions, hardware model
 * and locale.
 */
package io.elrorio.sdk.android.lvApi.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under default Json settings, default values aren't encoded, so system and product are omitted
 * unless encodeDefaults is enabled.
 */
@Serializable
data class DeviceInfoDto(
    val system: String = "Android",
    @SerialName("system_version")
    val systemVersion: String,
    val product: String = "io.elrorio.sdk.android.client.android",
    @SerialName("product_version")
    val appVersion: String,
    @SerialName("hardware_model")
    val hardwareModel: String,
    @SerialName("preferred_locale")
    val preferredLocale: String,
)
