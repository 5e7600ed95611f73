/*
 * Decodes channel metadata, reading the join code through JoinCodeSerializer; mapToModel converts
 * it and its nested event into the internal ChannelMetaData.
 */
package io.elrorio.sdk.android.lvApi.dto

import io.elrorio.internal.ChannelMetaData
import io.elrorio.internal.JoinCode
import io.elrorio.internal.JoinCodeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When MetaDataResponseDto is serialized polymorphically, "channel" is this subtype's
 * discriminator value.
 */
@SerialName("channel")
@Serializable
data class ChannelMetaDataDto(
    @SerialName("join_code")
    @Serializable(with = JoinCodeSerializer::class)
    val joinCode: JoinCode,
    val name: String,
    val event: EventMetadataDto,
) : MetaDataResponseDto {

    override fun mapToModel() =
        ChannelMetaData(
            joinCode = joinCode,
            name = name,
            event = event.mapToModel()
        )
}
