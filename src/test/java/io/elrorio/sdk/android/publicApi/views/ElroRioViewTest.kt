package io.elrorio.sdk.android.publicApi.views

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.elrorio.sdk.android.publicApi.core.ElroRio
import io.elrorio.sdk.android.publicApi.core.model.ElroRioOutput
import io.elrorio.sdk.android.publicApi.core.model.ElroRioPlayingState
import io.elrorio.sdk.android.publicApi.core.model.SdkUiState
import io.elrorio.test.StandInRule
import io.elrorio.test.await
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ElroRioViewTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val composeRule = createAndroidComposeRule<ComponentActivity>()

    private val t get() = ElroRio.translations

    private fun show(content: @Composable () -> Unit) = composeRule.setContent(content)

    /**
     * Searches the unmerged tree, where each child keeps its own text and content description, and
     * is true once any node matches.
     */
    private fun exists(matcher: SemanticsMatcher) =
        composeRule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws ComposeTimeoutException if the matcher still fails after 15 seconds.
     */
    private fun waitFor(matcher: SemanticsMatcher) = composeRule.waitUntil(15_000) { exists(matcher) }

    private fun waitForNo(matcher: SemanticsMatcher) = composeRule.waitUntil(15_000) { !exists(matcher) }

    /** The play or stop button in the row of the channel [name]. */
    private fun button(description: String, name: String) =
        hasContentDescription(description) and hasAnySibling(hasText(name))

    /**
     * Gives null until the UI state is Ready; first throws if no channel has that id.
     */
    private fun playingState(id: Long) =
        (ElroRio.uiState.value as? SdkUiState.Ready)?.channels?.first { it.id == id }?.playingState

    @Test
    fun loadingShowsTheProgressIndicatorAndIgnoresCustomContentWithoutClaims() {
        // No event has been joined, so the view stays in loading. Without claims, the built-in
        // indeterminate progress bar shows instead of the custom text.
        show { ElroRioView(loadingContent = { Text("custom loading") }) }
        waitFor(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate))
        composeRule.onNodeWithText("custom loading").assertDoesNotExist()
    }

    @Test
    fun anErrorWithRetryJoinsAgain() {
        show { ElroRioView() }
        // EventBackendStandIn answers 410 when asked to join an inactive event, and the view shows
        // this as the inactive error.
        standIn.join("CLOSED")
        waitFor(hasText(t.sdkErrorInactive()))
        // Must match the file's exact formatting of the CLOSED event; otherwise replace changes
        // nothing and the retry fails again.
        val closed = "\"join_code\": \"CLOSED\", \"password\": null, \"active\": "
        standIn.edit { it.replace(closed + "false", closed + "true") }
        composeRule.onNodeWithText(t.errorRetryNowButton()).performClick()
        waitFor(hasText("Closed Hall"))
        composeRule.onNodeWithText(t.sdkErrorInactive()).assertDoesNotExist()
    }

    @Test
    fun channelListPlaysThenStopsAClickedChannel() {
        show { ElroRioView() }
        standIn.join()
        listOf("Main Stage", "Commentary", "Backstage").forEach { waitFor(hasText(it)) }
        composeRule.onNode(button(t.accessibilityChannelPlay(), "Main Stage"), useUnmergedTree = true).performClick()
        // Waits on the SDK's own state first, then for the UI to swap the play button for a stop
        // button.
        await { playingState(1)?.takeIf { it == ElroRioPlayingState.PLAYING } }
        waitFor(button(t.accessibilityChannelStop(), "Main Stage"))
        composeRule.onNode(button(t.accessibilityChannelStop(), "Main Stage"), useUnmergedTree = true).performClick()
        await { playingState(1)?.takeIf { it == ElroRioPlayingState.STOPPED } }
        waitFor(button(t.accessibilityChannelPlay(), "Main Stage"))
    }

    @Test
    fun aFilterThatMatchesNoChannelShowsTheNoMatchText() {
        show { ElroRioView(channelFilter = { false }) }
        standIn.join()
        waitFor(hasText(t.sdkNoMatchingChannels()))
        composeRule.onNodeWithText("Main Stage").assertDoesNotExist()
    }

    @Test
    fun audioSwitchViewTogglesTheOutput() {
        show { AudioSwitchView() }
        standIn.join()
        standIn.ready()
        composeRule.onNodeWithText("Speaker").performClick()
        await { ElroRio.outputMode.value.takeIf { it == ElroRioOutput.SPEAKER } }
        composeRule.onNodeWithText("Headphones").performClick()
        await { ElroRio.outputMode.value.takeIf { it == ElroRioOutput.HEADPHONES } }
    }

    @Test
    fun audioSwitchIsHiddenForHeadphonesOnlyEvents() {
        show { ElroRioView() }
        standIn.join()
        waitFor(hasText("Speaker"))
        // Joins a second, password-protected event while the view is shown. Once its hall name
        // appears, the Speaker option must be gone.
        standIn.join("GALA", "opera")
        waitFor(hasText("Opera Hall"))
        composeRule.onNodeWithText("Speaker").assertDoesNotExist()
    }

    @Test
    fun brandingFooterFollowsTheClaims() {
        show { ElroRioView() }
        standIn.join()
        waitFor(hasText(t.streamingByTitle()))
        // Joins again with another API key. EventBackendStandIn copies that key's hide_branding
        // and allow_custom_ui flags into the access token.
        standIn.join(apiKey = "branding-free-key")
        waitFor(hasText("Main Stage"))
        waitForNo(hasText(t.streamingByTitle()))
    }

    @Test
    fun customComposablesFollowTheClaims() {
        show {
            ElroRioView(
                audioSwitchView = { output, _ -> Text("custom switch $output") },
                channelItem = { channel, _, _ -> Text("custom ${channel.name}") },
            )
        }
        standIn.join()
        waitFor(hasText("Main Stage"))
        // With the default key, the custom item and switch are ignored and the built-in row shows.
        composeRule.onNodeWithText("custom Main Stage").assertDoesNotExist()
        composeRule.onNodeWithText("custom switch", substring = true).assertDoesNotExist()
        standIn.join(apiKey = "branding-free-key")
        waitFor(hasText("custom Main Stage"))
        // The custom switch receives the current output, which appears in its text.
        waitFor(hasText("custom switch ${ElroRio.outputMode.value}"))
        composeRule.onNodeWithText("Main Stage").assertDoesNotExist()
    }
}
