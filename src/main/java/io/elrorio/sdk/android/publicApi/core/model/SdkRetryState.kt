package io.elrorio.sdk.android.publicApi.core.model

import kotlinx.datetime.Clock

public sealed interface SdkRetryState {
    /**
     * Only RetryInProgress counts; AwaitingNextReconnectAttempt reports false.
     */
    public val isRetrying: Boolean
        get() = this is RetryInProgress

    /**
     * Retry in progress.
     */
    public data object RetryInProgress : SdkRetryState

    /**
     * Waiting until [retryTimestampSeconds] before the next reconnect attempt.
     */
    public data class AwaitingNextReconnectAttempt(
        val retryTimestampSeconds: Long,
    ) : SdkRetryState {
        /**
         * Absolute difference, so a passed timestamp still counts up: retry at 100, now 105 gives
         * 5, not 0.
         */
        public val secondsUntilRetry: Long
            get() = kotlin.math.abs(retryTimestampSeconds - Clock.System.now().epochSeconds)
    }
}
