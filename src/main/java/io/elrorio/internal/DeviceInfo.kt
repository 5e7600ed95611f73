/*
 * Holds the device values of a join in one immutable data class, next to the three-value
 * FeedbackRole enum.
 */
package io.elrorio.internal

/**
 * The device details sent with a join; the constant ones are defaults of DeviceInfoDto.
 */
data class DeviceInfo(
    val systemVersion: String,
    val appVersion: String,
    val hardwareModel: String,
    val preferredLocale: String,
)

enum class FeedbackRole { Listener, Speaker, Admin }
