/*
 * Covers channel playback under Robolectric. It checks the media service intents sent when a
 * channel starts and stops, that only one channel plays at a time, and that failed starts fall
 * back to STOPPED. It also checks loudspeaker switching through AudioManager, the notification
 * text for each ForegroundServiceConfig, and opening the website. The helpers wait for Ready
 * states through standIn.ready, and serviceIntents drains Robolectric's queue of started services,
 * so each intent is seen once.
 */
package io.elrorio.sdk.android

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import androidx.core.content.getSystemService
import io.elrorio.sdk.android.publicApi.core.ElroRio
import io.elrorio.sdk.android.publicApi.core.model.ElroRioOutput
import io.elrorio.sdk.android.publicApi.core.model.ElroRioPlayingState
import io.elrorio.sdk.android.publicApi.core.model.ElroRioPlayingState.CONNECTING
import io.elrorio.sdk.android.publicApi.core.model.ElroRioPlayingState.PLAYING
import io.elrorio.sdk.android.publicApi.core.model.ElroRioPlayingState.STOPPED
import io.elrorio.sdk.android.publicApi.core.model.ForegroundServiceConfig
import io.elrorio.sdk.android.publicApi.core.model.NotificationText
import io.elrorio.sdk.android.publicApi.core.model.SdkPlatform
import io.elrorio.sdk.android.publicApi.core.model.SdkUiState
import io.elrorio.sdk.android.publicApi.service.ElroRioMediaService
import io.elrorio.test.StandInRule
import io.elrorio.test.await
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule val standIn = StandInRule()
    private val app get() = standIn.app

    /**
     * Waits for a Ready, then reads the channel's state; an unknown id throws from first.
     */
    private fun state(id: Long) = standIn.ready().channels.first { it.id == id }.playingState

    /**
     * Returns once any Ready shows the channel in the wanted state.
     */
    private fun awaitState(id: Long, state: ElroRioPlayingState) = standIn.ready { r -> r.channels.any { it.id == id && it.playingState == state } }

    private fun join(code: String = "CONCERT", password: String? = null) {
        standIn.join(code, password)
        standIn.ready()
    }

    private fun play(id: Long) {
        ElroRio.startChannel(id)
        awaitState(id, PLAYING)
    }

    /** The intents sent to the media service so far. */
    private fun serviceIntents() = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun playingAChannelStartsTheServiceWithItsNotification() {
        join()
        play(1)
        // The service start may follow the PLAYING state, so it is awaited.
        val intent = await { shadowOf(app).nextStartedService }
        assertEquals(ElroRioMediaService::class.java.name, intent.component!!.className)
        // With no config given, the default message travels to the service as an intent extra.
        assertEquals("Live audio is playing", intent.getStringExtra(ElroRioMediaService.EXTRA_NOTIFICATION_MESSAGE))

        // Robolectric knows no icon of the test app; a device always has one.
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, BitmapDrawable(app.resources, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)))
        // The service is started with the intent the SDK sent (flags 0, start id 1). Its
        // foreground notification must show that message as the title, with ic_play_sdk as the
        // small icon.
        val service = Robolectric.buildService(ElroRioMediaService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Live audio is playing", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(R.drawable.ic_play_sdk, notification.smallIcon.resId)
    }

    @Test
    fun playingAnotherChannelStopsTheFirst() {
        join()
        play(1)
        play(2)
        // Starting channel 2 must leave channel 1 stopped, since only one channel plays.
        assertEquals(STOPPED, state(1))
    }

    @Test
    fun stoppingAChannelStopsTheService() {
        join()
        play(1)
        ElroRio.stopChannel(1)
        awaitState(1, STOPPED)
        // Each poll drains the queue, so this matches when the newest intent drained in a poll is
        // the stop action.
        val stop = await { serviceIntents().lastOrNull()?.takeIf { it.action == ElroRioMediaService.ACTION_STOP } }
        assertEquals(ElroRioMediaService::class.java.name, stop.component!!.className)
    }

    @Test
    fun aChannelWithAWrongPinOrOfflineGoesBackToStopped() {
        val seen = Collections.synchronizedList(mutableListOf<SdkUiState>())
        val collector = CoroutineScope(Dispatchers.Unconfined).apply { launch { ElroRio.uiState.collect { seen += it } } }
        // Consecutive repeats are collapsed and leading STOPPED entries dropped. Example:
        // [STOPPED, STOPPED, CONNECTING, CONNECTING, STOPPED] becomes [STOPPED, CONNECTING,
        // STOPPED], then [CONNECTING, STOPPED], which matches.
        fun triesAndStops(id: Long) {
            seen.clear()
            ElroRio.startChannel(id)
            await {
                seen.filterIsInstance<SdkUiState.Ready>().mapNotNull { ready -> ready.channels.find { it.id == id }?.playingState }
                    .fold(listOf<ElroRioPlayingState>()) { states, s -> if (states.lastOrNull() == s) states else states + s }
                    .dropWhile { it == STOPPED }.takeIf { it == listOf(CONNECTING, STOPPED) }
            }
        }
        // Channel 5 of GALA covers the wrong-pin case, and channel 3 of CONCERT is the offline
        // Backstage.
        join("GALA", "opera")
        triesAndStops(5)
        join()
        triesAndStops(3)
        // A start that falls back to STOPPED must never have sent the service an intent with a
        // notification message.
        assertTrue(serviceIntents().none { it.hasExtra(ElroRioMediaService.EXTRA_NOTIFICATION_MESSAGE) })
        collector.cancel()
    }

    @Test
    fun switchingOutputBeforeJoiningAndWhilePlaying() {
        val audioManager = app.getSystemService<AudioManager>()!!
        // Choosing the output before joining is recorded at once and is applied to AudioManager
        // after the join.
        ElroRio.changeOutput(useLoudSpeaker = true)
        assertEquals(ElroRioOutput.SPEAKER, ElroRio.outputMode.value)
        join()
        @Suppress("DEPRECATION") assertTrue(audioManager.isSpeakerphoneOn)

        play(1)
        // Switching the output while playing turns the speakerphone off and leaves the channel
        // playing.
        ElroRio.changeOutput(useLoudSpeaker = false)
        assertEquals(ElroRioOutput.HEADPHONES, ElroRio.outputMode.value)
        @Suppress("DEPRECATION") assertFalse(audioManager.isSpeakerphoneOn)
        assertEquals(PLAYING, state(1))
    }

    @Test
    fun eachNotificationConfigGivesItsTextAndDisabledStartsNoService() {
        fun messageWhilePlaying(config: ForegroundServiceConfig): String? {
            // Each round leaves, initializes again with the config and joins. Clearing the started
            // services then makes the round's start intent the first one seen.
            ElroRio.leaveEvent()
            ElroRio.initializeElroRio(app, SdkPlatform.Android, config)
            join()
            shadowOf(app).clearStartedServices()
            play(1)
            // Stopping waits for the start's service call, which runs before it.
            ElroRio.stopChannel(1)
            awaitState(1, STOPPED)
            // The start intent comes first; with Disabled no intent arrives, so the result is
            // null.
            return serviceIntents().firstOrNull()?.getStringExtra(ElroRioMediaService.EXTRA_NOTIFICATION_MESSAGE)
        }
        // A raw text is passed through, a resource id is resolved to its string, and
        // DefaultMessage gives the default text.
        assertEquals("Now on stage", messageWhilePlaying(ForegroundServiceConfig.Enabled(NotificationText.RawValue("Now on stage"))))
        assertEquals(
            app.getString(R.string.streaming_by_title),
            messageWhilePlaying(ForegroundServiceConfig.Enabled(NotificationText.ResourceValue(R.string.streaming_by_title))),
        )
        assertEquals("Live audio is playing", messageWhilePlaying(ForegroundServiceConfig.Enabled(NotificationText.DefaultMessage)))
        assertNull(messageWhilePlaying(ForegroundServiceConfig.Disabled))
    }

    @Test
    fun openElroRioWebsiteStartsABrowserInANewTask() {
        join()
        ElroRio.openElroRioWebsite()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://audio-events.example/", intent.dataString)
        // The flag is required because an activity started from a context that is not an activity
        // must open a new task.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
