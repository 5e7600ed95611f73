/*
 * Lists every user-facing string the SDK shows, one function per message, so an implementation can
 * supply text in any language. Only two functions take arguments, which the implementation formats
 * into its message.
 */
package io.elrorio.sdk.android.publicApi.core.model

interface Translations {

    /**
     * General error messages
     */
    fun sdkErrorInvalidApiKey(): String
    fun sdkErrorNotFound(): String
    fun sdkErrorWrongPassword(): String
    fun sdkErrorListenerLimitReached(): String
    fun sdkErrorInactive(): String
    /**
     * Gets the failed request's code so the text can state it.
     */
    fun sdkErrorRequestFailed(errorCode: Int): String
    fun sdkErrorNoNetwork(): String
    fun sdkErrorGeneric(): String

    /**
     * Empty and availability states
     */
    fun noChannels(): String
    fun sdkNoMatchingChannels(): String
    fun channelStatusOffline(): String
    fun isAiChannelStatusMessage(): String
    fun streamingByTitle(): String

    /**
     * Accessibility
     */
    fun accessibilityChannelPlay(): String
    fun accessibilityChannelStop(): String
    fun accessibilityChannelStatusMuted(): String

    /**
     * Screen States
     */
    fun errorScreenRetrying(): String
    /**
     * Gets the seconds as a Long to place into the countdown text.
     */
    fun errorScreenRetryingIn(seconds: Long): String
    fun errorRetryNowButton(): String
}
