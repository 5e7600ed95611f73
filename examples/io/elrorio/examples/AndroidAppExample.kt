/*
 * Runs the SDK's Compose UI end to end under Robolectric with native graphics. run starts an
 * EventBackendStandIn server and sets its URL as the app's API_URL metadata, then calls showEvent
 * on the UI thread, so the SDK initializes, joins and renders. Two collectors log uiState and
 * outputMode, and the uiState collector records the chosen channel's playing states in
 * channelStates, which the later waits read. When loading ends, a Ready state leads to a click on
 * the channel's play control, and writePng then draws the screen to a file. Leaving the event,
 * cancelling the collectors and closing the backend end the run.
 */
package io.elrorio.examples

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import io.elrorio.sdk.android.publicApi.core.ElroRio
import io.elrorio.sdk.android.publicApi.core.model.ElroRioPlayingState
import io.elrorio.sdk.android.publicApi.core.model.SdkUiState
import io.elrorio.sdk.android.publicApi.views.ElroRioView
import io.elrorio.stubs.EventBackendStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays an Android app against the backend stand-in: an activity initializes the SDK, joins the
 * event and shows ElroRioView; the channel's play control is clicked and, once it plays (or the
 * join shows an error), a PNG of the screen is written. Input from -D properties (README, "Examples").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AndroidAppExample {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val joinCode = System.getProperty("join.code") ?: "CONCERT"
    private val password = System.getProperty("join.password")
    private val apiKey = System.getProperty("api.key") ?: "demo-key"
    private val channelId = System.getProperty("channel.id")?.toLong() ?: 1L
    /**
     * Without event.file, the file is sample-event.json in stubs.dir. If stubs.dir is also unset,
     * java.io.File treats the null parent as absent, and the bare name resolves against the
     * working directory.
     */
    private val eventFile = File(System.getProperty("event.file") ?: File(System.getProperty("stubs.dir"), "sample-event.json").path)
    private val pngFile = File(System.getProperty("png.path") ?: "target/android-app-example.png")

    /** What the app's activity does when it is created. */
    private fun ComponentActivity.showEvent() {
        with(ElroRio) { this@showEvent.initializeElroRio() }
        lifecycleScope.launch { ElroRio.joinEvent(joinCode, password, apiKey) }
        setContent { ElroRioView(darkTheme = false) }
    }

    @Test
    fun run() {
        val backend = EventBackendStandIn(eventFile).start()
        val app = RuntimeEnvironment.getApplication()
        // This is set before showEvent runs, so the SDK finds the backend's URL in the application
        // metadata when it is initialized.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("io.elrorio.sdk.API_URL", backend.apiUrl) }
        println("Backend stand-in at ${backend.apiUrl} with $eventFile; joining $joinCode with API key $apiKey")
        val channelStates = CopyOnWriteArrayList<ElroRioPlayingState>()
        // Dispatchers.Unconfined starts both collectors at once in the calling thread and resumes
        // them wherever the flows emit. channelStates therefore fills without waiting for a
        // dispatcher, and the scope is cancelled near the end of run.
        val printer = CoroutineScope(Dispatchers.Unconfined)
        printer.launch {
            // Every emission appends the chosen channel's state, repeats included, before describe
            // and distinctUntilChanged thin out the printed lines; the wait after the click needs
            // that full history.
            ElroRio.uiState.onEach { state -> playingState(state)?.let { channelStates += it } }
                .map(::describe).distinctUntilChanged().collect { println("uiState: $it") }
        }
        printer.launch { ElroRio.outputMode.collect { println("outputMode: $it") } }

        compose.runOnUiThread { compose.activity.showEvent() }
        compose.waitUntil(20_000) { ElroRio.uiState.value !is SdkUiState.Loading }
        when (val state = ElroRio.uiState.value) {
            is SdkUiState.Ready -> {
                val channel = state.channels.find { it.id == channelId }
                if (channel == null || !channel.isOnline) {
                    println("Channel $channelId: ${if (channel == null) "not in the event" else "offline, its play control is disabled"}")
                } else {
                    val play = ElroRio.translations.accessibilityChannelPlay()
                    println("Clicking \"$play\" of ${channel.name}")
                    // The play control has no text, so it is found by the translated content
                    // description that ChannelRow sets. It is narrowed to the node with an
                    // ancestor carrying the channel's name, which tells the play buttons of
                    // different channels apart.
                    compose.onNode(hasContentDescription(play) and hasAnyAncestor(hasText(channel.name))).performClick()
                    // Playing, or back to STOPPED when the channel cannot play (a wrong pin, for one).
                    compose.waitUntil(20_000) {
                        // A bare STOPPED is only the state before the click. For example, the
                        // history STOPPED, CONNECTING, STOPPED ends the wait, STOPPED, CONNECTING
                        // does not, and waitUntil throws after 20 seconds.
                        channelStates.lastOrNull() == ElroRioPlayingState.PLAYING ||
                            ElroRioPlayingState.CONNECTING in channelStates && channelStates.last() == ElroRioPlayingState.STOPPED
                    }
                    println("Channel $channelId: ${channelStates.last()}")
                }
            }
            is SdkUiState.Error -> {
                println("Error on screen: ${state.message}")
                compose.waitUntil(5_000) { compose.onAllNodes(hasText(state.message)).fetchSemanticsNodes().isNotEmpty() }
            }
            else -> println("Not joined: ${describe(state)}")
        }
        compose.waitForIdle()
        writePng()

        println("Leaving the event")
        ElroRio.leaveEvent()
        printer.cancel()
        backend.close()
    }

    private fun playingState(state: SdkUiState) =
        (state as? SdkUiState.Ready)?.channels?.find { it.id == channelId }?.playingState

    /**
     * Drawing runs on the UI thread. The bitmap takes the decor view's current size, so the window
     * must be laid out, because createBitmap throws on a zero width or height.
     */
    private fun writePng() = compose.runOnUiThread {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        pngFile.absoluteFile.parentFile.mkdirs()
        pngFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen (${bitmap.width}x${bitmap.height}) written to ${pngFile.absolutePath}")
    }

    /**
     * Produces one line per state for the log. For example, Ready(1 Main: PLAYING, 2 Stage:
     * STOPPED) changes whenever any channel's playing state does, so each transition prints once.
     */
    private fun describe(state: SdkUiState): String = when (state) {
        is SdkUiState.Ready -> "Ready(" + state.channels.joinToString { "${it.id} ${it.name}: ${it.playingState}" } +
            (if (state.isHeadphonesOnly) "; headphones only" else "") + ")"
        is SdkUiState.Error -> "Error(${state.message})"
        else -> state.toString()
    }
}
