/*
 * Composable that recomposes whenever outputMode or claims emits. Every toggle, from a default
 * chip or a custom view, goes through changeOutput, and the new choice returns through outputMode
 * rather than local state.
 */
package io.elrorio.internal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.elrorio.sdk.android.publicApi.core.ElroRio
import io.elrorio.sdk.android.publicApi.core.model.ElroRioOutput

/**
 * Shows the current output and switches it with ElroRio.changeOutput. The caller's audioSwitchView
 * replaces the default only when the claims allow a custom UI.
 */
internal object AudioSwitchComponent {

    @Composable
    fun Content(
        modifier: Modifier,
        audioSwitchView: (@Composable (audioSwitchState: ElroRioOutput, onToggle: (ElroRioOutput) -> Unit) -> Unit)?,
    ) {
        val output by ElroRio.outputMode.collectAsState()
        val claims by ElroRio.claims.collectAsState()
        // Only SPEAKER asks for the loudspeaker; choosing HEADPHONES passes false.
        val onToggle: (ElroRioOutput) -> Unit = { ElroRio.changeOutput(useLoudSpeaker = it == ElroRioOutput.SPEAKER) }

        // Null claims count as not allowed, so the default chips show until claims arrive and
        // allow a custom UI.
        val customView = audioSwitchView.takeIf { claims?.allowCustomUi == true }
        if (customView != null) {
            Box(modifier) { customView(output, onToggle) }
        } else {
            Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                // One chip per output in enum order, and the selected chip is the one equal to the
                // current outputMode value.
                ElroRioOutput.entries.forEach { option ->
                    FilterChip(
                        selected = option == output,
                        onClick = { onToggle(option) },
                        label = { Text(option.label()) },
                    )
                }
            }
        }
    }

    // Translations has no texts for the outputs, so the labels are plain words.
    private fun ElroRioOutput.label(): String = when (this) {
        ElroRioOutput.SPEAKER -> "Speaker"
        ElroRioOutput.HEADPHONES -> "Headphones"
    }
}
