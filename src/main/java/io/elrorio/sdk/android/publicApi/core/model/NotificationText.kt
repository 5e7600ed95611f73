/*
 * A closed set of notification text sources: a literal string, an Int value, or the default
 * message with no payload.
 */
package io.elrorio.sdk.android.publicApi.core.model

public sealed interface NotificationText {
    public data class RawValue(
        val value: String,
    ) : NotificationText

    public data class ResourceValue(
        val value: Int,
    ) : NotificationText

    public data object DefaultMessage : NotificationText
}
