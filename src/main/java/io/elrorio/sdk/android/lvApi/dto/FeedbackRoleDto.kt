/*
 * Serializable role enum whose constants are written as the lowercase strings listener, speaker
 * and admin.
 */
package io.elrorio.sdk.android.lvApi.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FeedbackRoleDto {

    @SerialName(value = "listener")
    LISTENER,

    @SerialName(value = "speaker")
    SPEAKER,

    @SerialName(value = "admin")
    ADMIN
}
