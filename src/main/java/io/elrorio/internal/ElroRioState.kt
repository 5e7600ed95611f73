/*
 * Holds the process-wide state flows that the public API hands out. Only VoiceSession writes them,
 * mostly from its serial dispatcher, and leave() calls reset() so the next session starts from
 * Loading.
 */
package io.elrorio.internal

import io.elrorio.sdk.android.publicApi.core.model.ElroRioOutput
import io.elrorio.sdk.android.publicApi.core.model.SdkClaims
import io.elrorio.sdk.android.publicApi.core.model.SdkSubtitleState
import io.elrorio.sdk.android.publicApi.core.model.SdkUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The state flows that ElroRio hands out; the current VoiceSession writes them.
 */
object ElroRioState {
    val uiState = MutableStateFlow<SdkUiState>(SdkUiState.Loading)
    /**
     * Before the first cable event no channel has subtitle languages, hence the empty map.
     */
    val subtitleState = MutableStateFlow<SdkSubtitleState>(SdkSubtitleState.Disabled(emptyMap()))
    val claims = MutableStateFlow<SdkClaims?>(null)
    val mutableOutputMode = MutableStateFlow(ElroRioOutput.HEADPHONES)
    val outputMode: StateFlow<ElroRioOutput> = mutableOutputMode

    /** Back to the values before the first join; the chosen output stays. */
    fun reset() {
        uiState.value = SdkUiState.Loading
        subtitleState.value = SdkSubtitleState.Disabled(emptyMap())
        claims.value = null
    }
}
