/*
 * Content collects uiState and claims and picks one screen per state inside a MaterialTheme: a
 * spinner while Loading, ErrorMessage for Error and Reconnecting, and ChannelList for Ready.
 * ChannelList filters the channels, routes clicks to the state's onStartChannel and onStopChannel
 * callbacks, and draws each channel with ChannelRow or the caller's item. Selection is derived
 * rather than stored: a channel counts as selected while PLAYING or CONNECTING, which decides both
 * the click action and the icon. A Reconnecting screen recomposes every second through
 * secondsUntilRetry, so its countdown moves.
 */
package io.elrorio.internal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.elrorio.sdk.android.publicApi.core.ElroRio
import io.elrorio.sdk.android.publicApi.core.model.ElroRioChannel
import io.elrorio.sdk.android.publicApi.core.model.ElroRioOutput
import io.elrorio.sdk.android.publicApi.core.model.ElroRioPlayingState
import io.elrorio.sdk.android.publicApi.core.model.SdkRetryState
import io.elrorio.sdk.android.publicApi.core.model.SdkUiState
import io.elrorio.sdk.android.publicApi.core.model.Translations
import kotlinx.coroutines.delay

/**
 * The channel list behind ElroRioView, following ElroRio.uiState. The caller's composables replace
 * the defaults only when the claims allow a custom UI; without claims the defaults show.
 */
internal object ElroRioComponent {

    @Composable
    fun Content(
        modifier: Modifier,
        darkTheme: Boolean,
        enableAudioSwitchControl: Boolean,
        channelFilter: ((channel: ElroRioChannel) -> Boolean)?,
        audioSwitchView: (@Composable (audioSwitchState: ElroRioOutput, onToggle: (ElroRioOutput) -> Unit) -> Unit)?,
        channelItem: (@Composable (channel: ElroRioChannel, selected: Boolean, onClick: (ElroRioChannel) -> Unit) -> Unit)?,
        errorContent: (@Composable (SdkUiState.SdkUiErrorState) -> Unit)?,
        loadingContent: (@Composable () -> Unit)?,
        emptyContent: (@Composable () -> Unit)?,
    ) {
        val uiState by ElroRio.uiState.collectAsState()
        val claims by ElroRio.claims.collectAsState()
        val translations = ElroRio.translations
        val allowCustomUi = claims?.allowCustomUi == true

        // darkTheme only chooses between the two default Material schemes; nothing here follows
        // the system setting.
        MaterialTheme(colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme()) {
            Surface(modifier) {
                // Capturing uiState in state keeps the smart casts valid. For Ready, the audio
                // switch shows only when enabled and the event is not headphones only. Branding
                // shows unless the claims hide it, and channelFilter applies whatever the claims
                // say.
                when (val state = uiState) {
                    SdkUiState.Loading -> {
                        // The caller's loading composable is kept only when a custom UI is
                        // allowed; otherwise, or when none was given, the centred spinner shows.
                        val customLoading = loadingContent.takeIf { allowCustomUi }
                        if (customLoading != null) {
                            customLoading()
                        } else {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        }
                    }

                    is SdkUiState.SdkUiErrorState -> {
                        val customError = errorContent.takeIf { allowCustomUi }
                        if (customError != null) {
                            customError(state)
                        } else {
                            ErrorMessage(state, translations)
                        }
                    }

                    is SdkUiState.Ready -> ChannelList(
                        state = state,
                        translations = translations,
                        showAudioSwitch = enableAudioSwitchControl && !state.isHeadphonesOnly,
                        showBranding = claims?.hideBranding != true,
                        channelFilter = channelFilter,
                        audioSwitchView = audioSwitchView,
                        channelItem = channelItem.takeIf { allowCustomUi },
                        emptyContent = emptyContent.takeIf { allowCustomUi },
                    )
                }
            }
        }
    }

    @Composable
    private fun ErrorMessage(state: SdkUiState.SdkUiErrorState, translations: Translations) {
        // Destructuring gives both error subtypes one message and onRetry shape, and a null
        // onRetry hides the retry button.
        val (message, onRetry) = when (state) {
            is SdkUiState.Error -> state.message to state.onRetry
            is SdkUiState.Reconnecting -> retryMessage(state.retryState, translations) to state.onRetry
        }
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(message, textAlign = TextAlign.Center)
            if (onRetry != null) {
                Button(onClick = onRetry) { Text(translations.errorRetryNowButton()) }
            }
        }
    }

    /**
     * For example, a retry state with 12 seconds left gives errorScreenRetryingIn(12) and about 11
     * a second later, while RetryInProgress gives errorScreenRetrying with no number.
     */
    @Composable
    private fun retryMessage(retryState: SdkRetryState, translations: Translations): String =
        when (retryState) {
            is SdkRetryState.AwaitingNextReconnectAttempt ->
                translations.errorScreenRetryingIn(secondsUntilRetry(retryState))
            SdkRetryState.RetryInProgress -> translations.errorScreenRetrying()
        }

    /**
     * secondsUntilRetry reads the clock, so it is read again every second while shown.
     */
    @Composable
    private fun secondsUntilRetry(retryState: SdkRetryState.AwaitingNextReconnectAttempt): Long {
        // Keying remember on retryState resets the count when a new retry state arrives. The count
        // starts from the current value, so the first frame is not a second behind.
        var seconds by remember(retryState) { mutableLongStateOf(retryState.secondsUntilRetry) }
        // The effect restarts for a new retryState and is cancelled when this leaves composition,
        // so the endless loop ends with the countdown screen.
        LaunchedEffect(retryState) {
            while (true) {
                // The loop waits before reading, because remember has just read the initial value.
                delay(1_000)
                seconds = retryState.secondsUntilRetry
            }
        }
        return seconds
    }

    @Composable
    private fun ChannelList(
        state: SdkUiState.Ready,
        translations: Translations,
        showAudioSwitch: Boolean,
        showBranding: Boolean,
        channelFilter: ((channel: ElroRioChannel) -> Boolean)?,
        audioSwitchView: (@Composable (audioSwitchState: ElroRioOutput, onToggle: (ElroRioOutput) -> Unit) -> Unit)?,
        channelItem: (@Composable (channel: ElroRioChannel, selected: Boolean, onClick: (ElroRioChannel) -> Unit) -> Unit)?,
        emptyContent: (@Composable () -> Unit)?,
    ) {
        // A null filter keeps every channel. The filtered list decides what is drawn, while
        // state.channels decides which empty message shows.
        val channels = if (channelFilter == null) state.channels else state.channels.filter(channelFilter)
        // A selected channel stops; any other starts, unless it is offline.
        val onClick: (ElroRioChannel) -> Unit = { channel ->
            when {
                // isSelected is tested first, so a selected channel that has gone offline can
                // still be stopped; an offline channel that is not selected matches neither
                // branch, and the click does nothing.
                channel.isSelected -> state.onStopChannel(channel.id)
                channel.isOnline -> state.onStartChannel(channel.id)
            }
        }

        Column(Modifier.fillMaxSize()) {
            if (showAudioSwitch) {
                // AudioSwitchComponent applies the custom UI claim to audioSwitchView itself.
                AudioSwitchComponent.Content(Modifier.fillMaxWidth().padding(16.dp), audioSwitchView)
            }
            if (channels.isEmpty()) {
                // weight(1f) gives the list, or the empty box, all the height the switch and
                // branding leave, which keeps the branding at the bottom.
                Box(Modifier.weight(1f).fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    // The caller's emptyContent, when allowed, replaces both empty messages.
                    if (emptyContent != null) {
                        emptyContent()
                    } else {
                        // For example, five channels all rejected by channelFilter show
                        // sdkNoMatchingChannels, while an event without channels shows noChannels.
                        val message = if (state.channels.isEmpty()) {
                            translations.noChannels()
                        } else {
                            translations.sdkNoMatchingChannels()
                        }
                        Text(message, textAlign = TextAlign.Center)
                    }
                }
            } else {
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    // Keying by id keeps each row's state when the list reorders or the filter
                    // changes; ids must be unique, because LazyColumn rejects duplicate keys.
                    items(channels, key = { it.id }) { channel ->
                        if (channelItem != null) {
                            // The custom item gets the derived selection and the same onClick, so
                            // its clicks follow the same start and stop rule.
                            channelItem(channel, channel.isSelected, onClick)
                        } else {
                            ChannelRow(channel, onClick, translations)
                        }
                    }
                }
            }
            // Branding shows both when claims are null and when hideBranding is not true, and
            // tapping it calls openElroRioWebsite.
            if (showBranding) {
                Text(
                    translations.streamingByTitle(),
                    Modifier.fillMaxWidth().clickable { ElroRio.openElroRioWebsite() }.padding(16.dp),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    @Composable
    private fun ChannelRow(channel: ElroRioChannel, onClick: (ElroRioChannel) -> Unit, translations: Translations) {
        // This matches onClick: a selected channel stays clickable even when offline, while an
        // offline channel that is not selected disables both the row and its button.
        val enabled = channel.isSelected || channel.isOnline
        Row(
            Modifier.fillMaxWidth().clickable(enabled = enabled) { onClick(channel) }.padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                Text(channel.name, style = MaterialTheme.typography.titleMedium)
                // listOfNotNull drops the texts whose takeIf failed. For example, an online, muted
                // AI channel shows the muted and AI lines but no offline line.
                val statuses = listOfNotNull(
                    translations.channelStatusOffline().takeIf { !channel.isOnline },
                    translations.accessibilityChannelStatusMuted().takeIf { channel.isAudioMuted },
                    translations.isAiChannelStatusMessage().takeIf { channel.isAiSpeaker },
                )
                statuses.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            // Play and stop share one button. Its description follows selection, so searching by
            // accessibilityChannelPlay only finds the buttons of channels that are not selected.
            val description = if (channel.isSelected) {
                translations.accessibilityChannelStop()
            } else {
                translations.accessibilityChannelPlay()
            }
            IconButton(
                onClick = { onClick(channel) },
                modifier = Modifier.semantics { contentDescription = description },
                enabled = enabled,
            ) {
                // The spinner covers both transitions. CONNECTING already counts as selected, so
                // its button is described as stop.
                when {
                    channel.playingState == ElroRioPlayingState.CONNECTING ||
                        channel.playingState == ElroRioPlayingState.STOPPING ->
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    // material-icons-core has no stop icon, so a filled square stands in.
                    channel.isSelected -> Box(Modifier.size(14.dp).background(LocalContentColor.current))
                    else -> Icon(Icons.Filled.PlayArrow, contentDescription = null)
                }
            }
        }
    }

    /**
     * CONNECTING counts as selected, so a second tap while connecting stops the channel instead of
     * starting it again. STOPPING does not count, so a tap then starts the channel, if it is
     * online.
     */
    private val ElroRioChannel.isSelected: Boolean
        get() = playingState == ElroRioPlayingState.PLAYING || playingState == ElroRioPlayingState.CONNECTING
}
