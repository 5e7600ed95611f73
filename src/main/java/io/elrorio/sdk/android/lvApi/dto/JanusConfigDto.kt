/*
 * Decodes listener_url and auth_token into a serializable DTO whose mapToModel copies both strings
 * unchanged into a JanusConfig.
 */
package io.elrorio.sdk.android.lvApi.dto

import io.elrorio.internal.JanusConfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class JanusConfigDto(
        @SerialName("listener_url") val listenerUrl: String,
        @SerialName("auth_token") val authToken: String
) {
    fun mapToModel() = JanusConfig(listenerUrl = listenerUrl, authToken = authToken)
}
