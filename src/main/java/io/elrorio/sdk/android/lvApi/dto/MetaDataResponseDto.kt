/*
 * Sealed serializable metadata response type; each implementation maps to a MetaDataModel or null.
 */
package io.elrorio.sdk.android.lvApi.dto

import io.elrorio.internal.MetaDataModel

import kotlinx.serialization.Serializable

@Serializable
sealed interface MetaDataResponseDto {
    fun mapToModel(): MetaDataModel?
}
