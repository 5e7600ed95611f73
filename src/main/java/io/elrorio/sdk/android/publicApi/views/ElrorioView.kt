/*
 * Public Compose entry points that forward straight to internal components. ElroRioView passes its
 * layout, theme, channel filter and slot lambdas to ElroRioComponent.Content. AudioSwitchView
 * passes only a modifier and an optional switch renderer to AudioSwitchComponent.Content. Each
 * nullable slot is passed on exactly as the caller supplied it.
 */
package io.elrorio.sdk.android.publicApi.views

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.elrorio.internal.AudioSwitchComponent
import io.elrorio.internal.ElroRioComponent
import io.elrorio.sdk.android.publicApi.core.model.ElroRioChannel
import io.elrorio.sdk.android.publicApi.core.model.ElroRioOutput
import io.elrorio.sdk.android.publicApi.core.model.SdkUiState

/**
 * Arguments are passed by position, so their order must match ElroRioComponent.Content's
 * parameters. darkTheme follows the system setting unless a value is given.
 */
@Composable
fun ElroRioView(
    modifier: Modifier = Modifier,
    darkTheme: Boolean = isSystemInDarkTheme(),
    enableAudioSwitchControl: Boolean = true,
    channelFilter: ((channel: ElroRioChannel) -> Boolean)? = null,
    audioSwitchView: (@Composable (audioSwitchState: ElroRioOutput, onToggle: (ElroRioOutput) -> Unit) -> Unit)? = null,
    channelItem: (@Composable (channel: ElroRioChannel, selected: Boolean, onClick: (ElroRioChannel) -> Unit) -> Unit)? = null,
    errorContent: (@Composable (SdkUiState.SdkUiErrorState) -> Unit)? = null,
    loadingContent: (@Composable () -> Unit)? = null,
    emptyContent: (@Composable () -> Unit)? = null,
) =
    ElroRioComponent.Content(
        modifier,
        darkTheme,
        enableAudioSwitchControl,
        channelFilter,
        audioSwitchView,
        channelItem,
        errorContent,
        loadingContent,
        emptyContent
    )

/**
 * Shows only the audio output switch; a null audioSwitchView is forwarded unchanged.
 */
@Composable
fun AudioSwitchView(
    modifier: Modifier = Modifier,
    audioSwitchView: (@Composable (audioSwitchState: ElroRioOutput, onToggle: (ElroRioOutput) -> Unit) -> Unit)? = null,
) =
    AudioSwitchComponent.Content(modifier, audioSwitchView)
