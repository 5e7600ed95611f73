/*
 * Checks the SDK's subtitle states against EventBackendStandIn, which StandInRule starts on a
 * temporary copy of the sample event file. Each test joins the event, waits for the Ready UI
 * state, and then starts or stops subtitles through ElroRio or through the Ready state's own
 * handlers. The expected fragments are the subtitle lines read back from that same event file, so
 * the assertions follow the file's contents.
 */
package io.elrorio.sdk.android

import io.elrorio.sdk.android.publicApi.core.ElroRio
import io.elrorio.sdk.android.publicApi.core.model.ElroRioPlayingState.PLAYING
import io.elrorio.sdk.android.publicApi.core.model.SdkSubtitleLanguage
import io.elrorio.sdk.android.publicApi.core.model.SdkSubtitleState
import io.elrorio.test.StandInRule
import io.elrorio.test.await
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitlesTest {
    @get:Rule val standIn = StandInRule()

    /** The subtitle lines of a channel in the event file. */
    private fun lines(channelId: Long, language: String) = Json.parseToJsonElement(standIn.eventFile.readText())
        .jsonObject.getValue("events").jsonArray.flatMap { it.jsonObject.getValue("channels").jsonArray }
        .map { it.jsonObject }.first { it.getValue("id").jsonPrimitive.long == channelId }
        .getValue("subtitles").jsonObject.getValue(language).jsonArray.map { it.jsonPrimitive.content }

    private fun fragments() = await { ElroRio.subtitleState.value as? SdkSubtitleState.Enabled }.fragments

    /**
     * Passes only when the fragment list equals expected exactly and in the same order. Partial
     * lists are skipped while lines are still arriving. A list that overshoots or differs never
     * matches, so the wait runs into the 15-second timeout.
     */
    private fun awaitFragments(expected: List<String>) = await { fragments().value.takeIf { it == expected } }

    @Test
    fun specificSubtitlesInATranslatedLanguageAndTheTranscript() {
        standIn.join()
        val ready = standIn.ready()
        ElroRio.startSubtitles(1, SdkSubtitleLanguage.Translated("de"))
        val specific = await { ElroRio.subtitleState.value as? SdkSubtitleState.Specific }
        assertEquals(1L, specific.channelId)
        assertEquals(SdkSubtitleLanguage.Translated("de"), specific.sdkSubtitleLanguage)
        // The backend sends one line every 100 ms after the subscription, so this waits until all
        // of channel 1's German lines have arrived.
        awaitFragments(lines(1, "de"))

        ready.onStartSubtitles(2, SdkSubtitleLanguage.Transcript)
        await { (ElroRio.subtitleState.value as? SdkSubtitleState.Specific)?.takeIf { it.channelId == 2L } }
        awaitFragments(lines(2, "transcript"))
    }

    @Test
    fun automaticSubtitlesFollowThePlayingChannel() {
        standIn.join()
        standIn.ready()
        ElroRio.startSubtitles(null, SdkSubtitleLanguage.Translated("de"))
        await { ElroRio.subtitleState.value as? SdkSubtitleState.Automatic }
        ElroRio.startChannel(1)
        awaitFragments(lines(1, "de"))

        ElroRio.startChannel(2)
        standIn.ready { ready -> ready.channels.any { it.id == 2L && it.playingState == PLAYING } }
        // Fragments keep the earlier channel's lines, so after the switch the list is channel 1's
        // German lines followed by channel 2's.
        awaitFragments(lines(1, "de") + lines(2, "de"))
        assertTrue(ElroRio.subtitleState.value is SdkSubtitleState.Automatic)
    }

    @Test
    fun stoppingSubtitlesDisablesThemAndNoMoreFragmentsArrive() {
        standIn.join()
        val ready = standIn.ready()
        ready.onStartSubtitles(2, SdkSubtitleLanguage.Transcript)
        val fragments = await { fragments().takeIf { it.value.isNotEmpty() } }
        ready.onStopSubtitles()
        val disabled = await { ElroRio.subtitleState.value as? SdkSubtitleState.Disabled }
        // The backend filters the transcript key out of the languages it pushes, so channel 2
        // lists only de even though it has transcript lines.
        assertEquals(mapOf(1L to setOf("de", "fr"), 2L to setOf("de"), 3L to emptySet()), disabled.availableSubtitles)
        val received = fragments.value
        // Lines come 100 ms apart, so a feed still running would add several lines in 600 ms; the
        // list must stay the same.
        Thread.sleep(600)
        assertEquals(received, fragments.value)
        assertTrue(received.size < lines(2, "transcript").size)
    }
}
