package io.elrorio.sdk.android.lvApi.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of the join request; a null password is sent as null.
 */
@Serializable
internal data class JoinRequestDto(
    @SerialName("join_code") val joinCode: String,
    val password: String?,
    @SerialName("device_info") val deviceInfo: DeviceInfoDto,
)
