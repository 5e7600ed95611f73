/*
 * Maps domain feedback roles and device info to their serializable DTO forms, field by field.
 */
package io.elrorio.sdk.android.lvApi.dto

import io.elrorio.internal.DeviceInfo
import io.elrorio.internal.FeedbackRole

/**
 * This when has no else branch, so a new FeedbackRole won't compile until it is mapped here.
 */
fun FeedbackRole.mapToDto() = when (this) {
    FeedbackRole.Listener -> FeedbackRoleDto.LISTENER
    FeedbackRole.Speaker -> FeedbackRoleDto.SPEAKER
    FeedbackRole.Admin -> FeedbackRoleDto.ADMIN
}

fun List<FeedbackRole>.mapToDto(): List<FeedbackRoleDto> = map { it.mapToDto() }

fun DeviceInfo.mapToDto(): DeviceInfoDto =
    DeviceInfoDto(systemVersion = systemVersion, appVersion = appVersion, hardwareModel = hardwareModel, preferredLocale = preferredLocale)
