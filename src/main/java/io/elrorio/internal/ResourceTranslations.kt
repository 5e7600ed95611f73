/*
 * Implements Translations by reading each text from the SDK's string resources, so the locale of
 * the Resources passed in decides the language. VoiceSession builds one from its context and uses
 * the error texts in errorState and after failed reconnects. Each call looks the string up again;
 * nothing is cached.
 */
package io.elrorio.internal

import android.content.res.Resources
import io.elrorio.sdk.android.R
import io.elrorio.sdk.android.publicApi.core.model.Translations

/**
 * The SDK's texts from its string resources, in the language of the given resources.
 */
class ResourceTranslations(private val resources: Resources) : Translations {
    override fun sdkErrorInvalidApiKey() = resources.getString(R.string.sdk_error_invalid_api_key)
    override fun sdkErrorNotFound() = resources.getString(R.string.sdk_error_not_found)
    override fun sdkErrorWrongPassword() = resources.getString(R.string.sdk_error_wrong_password)
    override fun sdkErrorListenerLimitReached() = resources.getString(R.string.sdk_error_listener_limit_reached)
    override fun sdkErrorInactive() = resources.getString(R.string.sdk_error_inactive)
    /**
     * errorCode fills the resource's format argument. For example, a 502 reply from the join gives
     * the request-failed text with 502 in it.
     */
    override fun sdkErrorRequestFailed(errorCode: Int) = resources.getString(R.string.sdk_error_request_failed, errorCode)
    override fun sdkErrorNoNetwork() = resources.getString(R.string.sdk_error_no_network)
    override fun sdkErrorGeneric() = resources.getString(R.string.sdk_error_generic)
    override fun noChannels() = resources.getString(R.string.no_channels)
    override fun sdkNoMatchingChannels() = resources.getString(R.string.sdk_no_matching_channels)
    override fun channelStatusOffline() = resources.getString(R.string.channel_status_offline)
    override fun isAiChannelStatusMessage() = resources.getString(R.string.is_ai_channel_status_message)
    override fun streamingByTitle() = resources.getString(R.string.streaming_by_title)
    override fun accessibilityChannelPlay() = resources.getString(R.string.accessibility_channel_play)
    override fun accessibilityChannelStop() = resources.getString(R.string.accessibility_channel_stop)
    override fun accessibilityChannelStatusMuted() = resources.getString(R.string.accessibility_channel_status_muted)
    override fun errorScreenRetrying() = resources.getString(R.string.error_screen_retrying)
    /**
     * seconds fills the format argument of the retrying-in text.
     */
    override fun errorScreenRetryingIn(seconds: Long) = resources.getString(R.string.error_screen_retrying_in, seconds)
    override fun errorRetryNowButton() = resources.getString(R.string.error_retry_now_button)
}
