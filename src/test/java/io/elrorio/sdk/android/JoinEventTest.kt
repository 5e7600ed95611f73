/*
 * Exercises ElroRio's join flow under Robolectric against the standIn rule: the three ways to
 * initialize, the content of Ready, how join errors are translated and which ones offer a retry,
 * and event changes pushed while joined. It also covers reconnecting after dropped connections,
 * giving up after the auto-resume timeout, leaving the event, and the translation texts.
 * Assertions read the public state flows uiState, claims and subtitleState and wait with await.
 * Some cases also collect uiState on an unconfined scope to catch short-lived states.
 */
package io.elrorio.sdk.android

import androidx.activity.ComponentActivity
import io.elrorio.sdk.android.publicApi.core.ElroRio
import io.elrorio.sdk.android.publicApi.core.model.ElroRioChannel
import io.elrorio.sdk.android.publicApi.core.model.ElroRioPlayingState.STOPPED
import io.elrorio.sdk.android.publicApi.core.model.SdkRetryState
import io.elrorio.sdk.android.publicApi.core.model.SdkSubtitleState
import io.elrorio.sdk.android.publicApi.core.model.SdkUiState
import io.elrorio.sdk.android.publicApi.core.model.exceptions.SdkNotConnectedException
import io.elrorio.test.StandInRule
import io.elrorio.test.await
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class JoinEventTest {
    @get:Rule val standIn = StandInRule()

    /**
     * Polls the current uiState until it is an Error and returns that error.
     */
    private fun error() = await { ElroRio.uiState.value as? SdkUiState.Error }

    @Test
    fun initializesFromContextApplicationAndActivity() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The three entry points are a plain base Context, the Application extension and the
        // Activity extension. Each must allow a fresh join to reach ready after leaveEvent.
        listOf<() -> Unit>(
            { ElroRio.initializeElroRio(standIn.app.baseContext) },
            { with(ElroRio) { standIn.app.initializeElroRio() } },
            { with(ElroRio) { activity.initializeElroRio() } },
        ).forEach { initialize ->
            ElroRio.leaveEvent()
            initialize()
            standIn.join()
            standIn.ready()
        }
    }

    @Test
    fun joinShowsTheEventWithItsClaimsAndSubtitleLanguages() {
        standIn.join()
        val ready = standIn.ready()
        // The booleans line up with the isOnline, isAudioMuted and isAiSpeaker values the bridge
        // reports in ElroRioModuleTest: Commentary is the AI channel and Backstage is offline.
        assertEquals(
            listOf(
                ElroRioChannel(1, "Main Stage", true, false, false, STOPPED),
                ElroRioChannel(2, "Commentary", true, false, true, STOPPED),
                ElroRioChannel(3, "Backstage", false, false, false, STOPPED),
            ),
            ready.channels,
        )
        assertFalse(ready.isHeadphonesOnly)
        assertFalse(ElroRio.claims.value!!.hideBranding)
        assertEquals(
            SdkSubtitleState.Disabled(mapOf(1L to setOf("de", "fr"), 2L to setOf("de"), 3L to emptySet())),
            ElroRio.subtitleState.value,
        )

        // The third argument is the API key, and this one is expected to unlock both claims.
        standIn.join("GALA", "opera", "branding-free-key")
        // A predicate is needed because CONCERT's Ready can still be current right after this
        // join.
        val gala = standIn.ready { it.channels.first().name == "Opera Hall" }
        assertTrue(gala.isHeadphonesOnly)
        assertTrue(gala.channels.first().isAudioMuted)
        assertTrue(ElroRio.claims.value!!.hideBranding && ElroRio.claims.value!!.allowCustomUi)
    }

    @Test
    fun joinErrorsAreTranslatedAndRetryWhereAnotherTryMayPass() {
        val t = ElroRio.translations
        fun join(code: String, password: String? = null, apiKey: String = "demo-key"): SdkUiState.Error {
            standIn.join(code, password, apiKey)
            return error()
        }
        // Invalid key, wrong password and unknown code carry no onRetry, since repeating the same
        // input is expected to fail again.
        listOf(
            join("CONCERT", apiKey = "wrong-key") to t.sdkErrorInvalidApiKey(),
            join("GALA", "wrong") to t.sdkErrorWrongPassword(),
            join("NOWHERE") to t.sdkErrorNotFound(),
        ).forEach { (error, message) ->
            assertEquals(message, error.message)
            assertNull(error.onRetry)
        }
        // Inactive events and full events offer onRetry.
        listOf(join("CLOSED") to t.sdkErrorInactive(), join("FULL") to t.sdkErrorListenerLimitReached()).forEach { (error, message) ->
            assertEquals(message, error.message)
            assertNotNull(error.onRetry)
        }

        // While unreachable, the join reports no network. Calling onRetry after the backend is
        // reachable again is expected to end in Ready.
        standIn.backend.unreachable = true
        val noNetwork = join("CONCERT")
        assertEquals(t.sdkErrorNoNetwork(), noNetwork.message)
        standIn.backend.unreachable = false
        noNetwork.onRetry!!()
        standIn.ready()

        // The queued responses are served one per join in order. 503 gives the request-failed text
        // with that status. A 200 whose body lacks the event fields fails to decode and gives the
        // generic text, which still offers a retry. server.url("/") ends in a slash, as LvApi's
        // base URL concatenation needs.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(503))
            server.enqueue(MockResponse().setBody("{\"not\": \"an event\"}"))
            standIn.pointApiAt(server.url("/").toString())
            assertEquals(t.sdkErrorRequestFailed(503), join("CONCERT").message)
            val generic = join("CONCERT")
            assertEquals(t.sdkErrorGeneric(), generic.message)
            assertNotNull(generic.onRetry)
        }
    }

    @Test
    fun channelChangesOnTheCableUpdateReady() {
        standIn.join()
        standIn.ready()
        // The replacement must match the served text's spacing exactly, since String.replace
        // changes nothing on a miss. ready then waits until the first channel is offline.
        standIn.edit { it.replace("\"name\": \"Main Stage\", \"online\": true", "\"name\": \"Main Stage\", \"online\": false") }
        standIn.ready { !it.channels.first().isOnline }
    }

    @Test
    fun aDroppedConnectionReconnectsAndReconnectRetriesAtOnce() {
        standIn.join()
        standIn.ready()
        val seen = Collections.synchronizedList(mutableListOf<SdkUiState>())
        // An unconfined collector records every emission, including short Reconnecting states that
        // polling uiState.value could miss.
        val collector = CoroutineScope(Dispatchers.Unconfined).apply { launch { ElroRio.uiState.collect { seen += it } } }
        standIn.backend.dropConnections()
        awaitReadyAfterReconnecting(seen)
        val retries = seen.filterIsInstance<SdkUiState.Reconnecting>().map { it.retryState }
        // An automatic reconnect first waits for its next attempt and then shows RetryInProgress
        // just before Ready.
        assertTrue(retries.first() is SdkRetryState.AwaitingNextReconnectAttempt)
        assertTrue(retries.last() is SdkRetryState.RetryInProgress)

        seen.clear()
        // A manual reconnect skips the waiting step, so RetryInProgress is the only retry state
        // seen.
        ElroRio.reconnect()
        awaitReadyAfterReconnecting(seen)
        assertEquals(listOf(SdkRetryState.RetryInProgress), seen.filterIsInstance<SdkUiState.Reconnecting>().map { it.retryState })
        collector.cancel()
    }

    private fun awaitReadyAfterReconnecting(seen: List<SdkUiState>) =
        await { seen.toList().takeIf { states -> states.any { it is SdkUiState.Reconnecting } && states.last() is SdkUiState.Ready } }

    @Test
    fun reconnectingGivesUpAfterTheAutoResumeTimeout() {
        standIn.join()
        standIn.ready()
        // With the backend unreachable, every attempt fails, and once the auto-resume timeout
        // passes the UI settles on the no-network Error.
        standIn.backend.unreachable = true
        standIn.backend.dropConnections()
        val error = error()
        assertEquals(ElroRio.translations.sdkErrorNoNetwork(), error.message)
        standIn.backend.unreachable = false
        error.onRetry!!()
        standIn.ready()
    }

    @Test
    fun leaveEventClosesTheConnectionsAndResetsTheStates() {
        // A limit of one listener makes a second join pass only once the first connection is gone.
        standIn.edit { it.replace("\"listener_limit\": 50", "\"listener_limit\": 1") }
        standIn.join()
        standIn.ready()
        ElroRio.leaveEvent()
        // These are asserted right after leaveEvent without waiting, so the reset must be
        // synchronous.
        assertEquals(SdkUiState.Loading, ElroRio.uiState.value)
        assertNull(ElroRio.claims.value)
        assertEquals(SdkSubtitleState.Disabled(emptyMap()), ElroRio.subtitleState.value)
        assertThrows(SdkNotConnectedException::class.java) { ElroRio.startChannel(1) }
        // With a limit of one listener, joining again passes only once the old cable is closed.
        await {
            standIn.join()
            ElroRio.uiState.value as? SdkUiState.Ready
        }
    }

    @Test
    fun translationsComeFromTheResources() {
        val t = ElroRio.translations
        // The argument is inserted into the text: 503 and 7 appear as given.
        assertEquals("The request failed (error 503).", t.sdkErrorRequestFailed(503))
        assertEquals("Reconnecting in 7 s", t.errorScreenRetryingIn(7))
        val texts = listOf(
            t.sdkErrorInvalidApiKey(), t.sdkErrorNotFound(), t.sdkErrorWrongPassword(), t.sdkErrorListenerLimitReached(),
            t.sdkErrorInactive(), t.sdkErrorNoNetwork(), t.sdkErrorGeneric(), t.noChannels(), t.sdkNoMatchingChannels(),
            t.channelStatusOffline(), t.isAiChannelStatusMessage(), t.streamingByTitle(), t.accessibilityChannelPlay(),
            t.accessibilityChannelStop(), t.accessibilityChannelStatusMuted(), t.errorScreenRetrying(), t.errorRetryNowButton(),
        )
        // The list holds 17 texts, so a size of 17 after dropping blanks and duplicates means each
        // one is non-blank and distinct.
        assertEquals(17, texts.filter { it.isNotBlank() }.toSet().size)
    }
}
