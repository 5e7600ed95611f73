/*
 * Decodes the "listener" and "speaker" role strings and converts them to the internal Role values.
 */
package io.elrorio.sdk.android.lvApi.dto

import io.elrorio.internal.Role
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class RoleDto {
    @SerialName("listener")
    LISTENER,

    @SerialName("speaker")
    SPEAKER;

    fun mapToModel(): Role {
        // The when is exhaustive, so a new constant will not compile without its own Role branch.
        return when (this) {
            LISTENER -> Role.LISTENER
            SPEAKER -> Role.SPEAKER
        }
    }
}
