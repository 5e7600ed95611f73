/*
 * Models the screen as loading, ready with channels and action callbacks, or one of two error
 * states.
 */
package io.elrorio.sdk.android.publicApi.core.model

sealed interface SdkUiState {
    data object Loading : SdkUiState

    data class Ready(
        val channels: List<ElroRioChannel>,
        val isHeadphonesOnly: Boolean,
        val onStartChannel: (Long) -> Unit,
        val onStopChannel: (Long) -> Unit,
        val onStartSubtitles: (Long?, SdkSubtitleLanguage) -> Unit,
        val onStopSubtitles: () -> Unit,
    ) : SdkUiState

    sealed interface SdkUiErrorState: SdkUiState

    /**
     * A null onRetry lets an error be shown with no retry action.
     */
    data class Error(val message: String, val onRetry: (() -> Unit)?) : SdkUiErrorState

    data class Reconnecting(
        val retryState: SdkRetryState,
        val onRetry: () -> Unit,
    ) : SdkUiErrorState
}
