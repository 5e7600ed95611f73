/*
 * Decodes the three snake_case speaker settings and copies them unchanged into a SpeakerConfig.
 */
package io.elrorio.sdk.android.lvApi.dto

import io.elrorio.internal.SpeakerConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SpeakerConfigDto(
    @SerialName("janus_speaker_url") val janusSpeakerUrl: String,
    @SerialName("janus_room_id") val janusRoomId: Long,
    @SerialName("janus_room_pin") val janusRoomPin: String
) {
    fun mapToModel(): SpeakerConfig {
        // The arguments are positional, so url, room id and pin must stay in SpeakerConfig's
        // parameter order.
        return SpeakerConfig(janusSpeakerUrl, janusRoomId, janusRoomPin)
    }
}
