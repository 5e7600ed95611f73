/*
 * The subtitle choice: either the plain transcript, or a translation picked by its language code.
 */
package io.elrorio.sdk.android.publicApi.core.model

public sealed interface SdkSubtitleLanguage {
    public data object Transcript : SdkSubtitleLanguage

    public data class Translated(
        val languageCode: String,
    ) : SdkSubtitleLanguage
}
