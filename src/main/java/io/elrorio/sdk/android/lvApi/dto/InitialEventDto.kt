/*
 * Decodes the initial event JSON with kotlinx.serialization, mapping snake_case keys such as
 * access_token and cable_url onto properties. mapToModel then builds an InitialEventModel, handing
 * role, janus and speaker to their own DTO mappers.
 */
package io.elrorio.sdk.android.lvApi.dto

import io.elrorio.internal.InitialEventModel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class InitialEventDto(
        @SerialName("access_token") val accessToken: String,
        @SerialName("connection_id") val cableConnectionId: Long,
        @SerialName("auto_resume_timeout") val autoResumeTimeoutMs: Long,
        val role: RoleDto,
        @SerialName("cable_url") val cableUrl: String,
        val janus: JanusConfigDto,
        val speaker: SpeakerConfigDto?,
) {
    /**
     * joinCode is not part of the payload, so the caller supplies it. connection_id ends up as
     * cableChannelConnectionId, and a missing speaker stays null instead of failing.
     */
    fun mapToModel(joinCode: String) =
            InitialEventModel(
                    joinCode = joinCode,
                    accessToken = accessToken,
                    role = role.mapToModel(),
                    cableUrl = cableUrl,
                    cableChannelConnectionId = cableConnectionId,
                    janusModel = janus.mapToModel(),
                    speaker = speaker?.mapToModel(),
                    autoResumeTimeoutMs = autoResumeTimeoutMs,
            )
}
