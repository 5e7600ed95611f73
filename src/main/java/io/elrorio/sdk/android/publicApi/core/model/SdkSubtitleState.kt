/*
 * Defines the subtitle states the SDK can report, each carrying a map from a Long key to a set of
 * strings as available subtitles. Disabled has no fragments, while Specific and Automatic also
 * implement Enabled and expose subtitle text as a StateFlow.
 */
package io.elrorio.sdk.android.publicApi.core.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface SdkSubtitleState {
    val availableSubtitles: Map<Long, Set<String>>

    /**
     * Computed from the runtime type rather than stored, so Specific and Automatic report true and
     * Disabled reports false.
     */
    val isEnabled: Boolean get() = this is Enabled

    data class Disabled(override val availableSubtitles: Map<Long, Set<String>>) : SdkSubtitleState

    interface Enabled {
        val fragments: StateFlow<List<String>>
    }

    /**
     * When no flow is passed, each instance gets its own new empty flow, seen by callers only as
     * read-only.
     */
    data class Specific(
        val channelId: Long,
        val sdkSubtitleLanguage: SdkSubtitleLanguage,
        override val availableSubtitles: Map<Long, Set<String>>,
        override val fragments: StateFlow<List<String>> = MutableStateFlow(listOf()),
    ) : SdkSubtitleState, Enabled

    data class Automatic(
        val sdkSubtitleLanguage: SdkSubtitleLanguage,
        override val availableSubtitles: Map<Long, Set<String>>,
        override val fragments: StateFlow<List<String>> = MutableStateFlow(listOf()),
    ) : SdkSubtitleState, Enabled
}
