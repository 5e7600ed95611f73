/*
 * Chooses whether the foreground service runs: Enabled carries the notification text to show, and
 * Disabled carries nothing.
 */
package io.elrorio.sdk.android.publicApi.core.model

public sealed interface ForegroundServiceConfig {
    public data class Enabled(
        val message: NotificationText,
    ) : ForegroundServiceConfig

    public data object Disabled : ForegroundServiceConfig

    public companion object {
        /**
         * A shared preset pairing Enabled with DefaultMessage, so callers don't have to build one.
         */
        public val enabledWithDefaultMessage: Enabled = Enabled(NotificationText.DefaultMessage)
    }
}
