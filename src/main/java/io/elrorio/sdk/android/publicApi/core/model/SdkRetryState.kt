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
         * Zero once the timestamp has passed: retry at 100, now 105 gives 0.
         */
        public val secondsUntilRetry: Long
            get() = (retryTimestampSeconds - Clock.System.now().epochSeconds).coerceAtLeast(0)
    }
}
