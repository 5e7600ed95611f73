/*
 * Decodes event metadata from snake_case JSON keys, parsing the join code with its own serializer,
 * and turns it into an EventModel via mapToModel.
 */
package io.elrorio.sdk.android.lvApi.dto

import io.elrorio.internal.EventModel
import io.elrorio.internal.JoinCode
import io.elrorio.internal.JoinCodeSerializer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("event")
@Serializable()
data class EventMetadataDto(
    @SerialName(value = "join_code")
    @Serializable(with = JoinCodeSerializer::class)
    val joinCode: JoinCode,
    val name: String,
    @SerialName(value = "header_image_url")
    val headerUrl: String?,
    val distance: Int?
) : MetaDataResponseDto {
    /**
     * Folds the same four fields that equals compares, with nulls counting as 0: ((joinCode*31 +
     * name)*31 + headerUrl)*31 + distance, so equal objects get equal hashes.
     */
    override fun hashCode(): Int = ((joinCode.hashCode() * 31 + name.hashCode()) * 31).run {
        (this + (headerUrl?.hashCode() ?: 0)) * 31
    }.run { this + (distance?.hashCode() ?: 0) }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventMetadataDto) return false

        if (joinCode != other.joinCode) return false
        if (name != other.name) return false
        if (headerUrl != other.headerUrl) return false
        if (distance != other.distance) return false

        return true
    }

    /**
     * Copies each field one-to-one without changing any value.
     */
    override fun mapToModel(): EventModel = EventModel(
        joinCode = joinCode,
        name = name,
        headerUrl = headerUrl,
        distance = distance
    )
}
