/*
 * Checks the React bridge module ElroRioModule under Robolectric. Each case builds a real activity
 * and BridgeReactContext, gets the module from SolbeZoPackage, and swaps its event emitter
 * callback for a mock that records every (event name, payload) pair. Tests call the module's
 * methods and wait until the expected JSON is the latest payload for an event name. The helpers
 * build those exact JSON strings for the CONCERT event. ElroRio state lives across tests, so setUp
 * and tearDown reset the output and several cases call leaveEvent to begin from the loading state.
 */
package io.elrorio.react

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CxxCallbackImpl
import io.elrorio.sdk.android.R
import io.elrorio.sdk.android.publicApi.core.ElroRio
import io.elrorio.sdk.android.publicApi.core.model.SdkSubtitleLanguage
import io.elrorio.sdk.android.publicApi.core.model.SdkSubtitleState
import io.elrorio.sdk.android.publicApi.core.model.Translations
import io.elrorio.test.StandInRule
import io.elrorio.test.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ElroRioModuleTest {
    /**
     * Supplies the app context and the standIn.backend whose connections these cases drop or make
     * unreachable.
     */
    @get:Rule val standIn = StandInRule()
    /**
     * Appended from whatever thread the module emits on while the test thread polls, so every read
     * goes through synchronized(events) in emitted.
     */
    private val events = Collections.synchronizedList(mutableListOf<Pair<String, Any?>>())
    private lateinit var activity: ActivityController<AppCompatActivity>
    private lateinit var module: ElroRioModule

    @Before fun setUp() {
        // The output choice outlives a test, so it is reset to false (no loudspeaker) before and
        // after each case.
        ElroRio.changeOutput(false)
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // onHostResume makes the built activity the context's current activity before the module
        // is created.
        val context = BridgeReactContext(standIn.app).apply { onHostResume(activity.get()) }
        module = SolbeZoPackage().getModule("ElroRioModule", context) as ElroRioModule
        // The mock answers every call with null and records only invoke calls, with argument 0 as
        // the event name and argument 1 as the payload.
        val emitter = mock(CxxCallbackImpl::class.java) { if (it.method.name == "invoke") events += it.getArgument<String>(0) to it.arguments[1]; null }
        // The private field of BaseJavaModule is set by reflection so every emit from the module
        // reaches the mock.
        BaseJavaModule::class.java.getDeclaredField("mEventEmitterCallback").apply { isAccessible = true }.set(module, emitter)
    }

    @After fun tearDown() {
        // Stopping the activity in its lifecycle order ends the host the context was resumed with.
        activity.pause().stop().destroy()
        ElroRio.changeOutput(false)
    }

    private fun emitted(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second } }
    /**
     * Only the latest payload for the name counts, so this waits until the expected state is
     * current rather than merely seen once.
     */
    private fun awaitEvent(name: String, expected: Any?) = await { emitted(name).lastOrNull()?.takeIf { it == expected } }
    private fun awaitUi(json: String) = awaitEvent("onUiStateChanged", json)
    /**
     * Payloads are compared as strings, so key order and spacing here must match the module's
     * output exactly. Example: channel(3, "Backstage", online = false) yields "isOnline":false
     * with "playingState":"STOPPED".
     */
    private fun channel(id: Int, name: String, online: Boolean = true, ai: Boolean = false, state: String = "STOPPED") =
        """{"type":"channel","id":$id,"name":"$name","isOnline":$online,"isAudioMuted":false,"isAiSpeaker":$ai,"playingState":"$state"}"""
    /**
     * Only Main Stage's playing state varies; Commentary is the AI channel and Backstage is
     * offline.
     */
    private fun ready(mainStage: String = "STOPPED") = """{"type":"ready","channels":[${channel(1, "Main Stage", state = mainStage)},""" +
        """${channel(2, "Commentary", ai = true)},${channel(3, "Backstage", online = false)}]}"""
    private fun error(message: String, retry: Boolean) = """{"type":"error","message":"$message","canBeRetried":$retry}"""
    /**
     * Subtitle languages per channel id; channel 3 offers none, hence [].
     */
    private val configs = """{"1":["de","fr"],"2":["de"],"3":[]}"""

    private fun join(code: String = "CONCERT", password: String? = null) = module.joinEvent(code, password, "demo-key")
    private fun joinReady() = module.initialize(null).also { join(); awaitUi(ready()) }

    @Test
    fun initializeEmitsTheStatesAndPassesTheServiceConfig() {
        val defaultText = standIn.app.getString(R.string.foreground_service_default_message)
        // Three configs are tried: null, the "DEFAULT_MESSAGE" key that maps to the resource
        // default text, and a custom string that is passed through unchanged.
        listOf(null to null, "DEFAULT_MESSAGE" to defaultText, "Now listening" to "Now listening").forEach { (config, text) ->
            ElroRio.leaveEvent()
            shadowOf(Looper.getMainLooper()).idle()
            events.clear()
            shadowOf(standIn.app).clearStartedServices()
            module.initialize(config)
            // initialize must emit the four current states at once and in this order: loading UI,
            // loudspeaker false, no subtitles, no subtitle configs.
            assertEquals(
                listOf("onUiStateChanged" to """{"type":"loading"}""", "onAudioOutputChanged" to false,
                    "onSubtitlesChanged" to "[]", "onAvailableSubtitleConfigsChanged" to "{}"),
                events.toList(),
            )
            join()
            awaitUi(ready())
            awaitEvent("onAvailableSubtitleConfigsChanged", configs)
            // Channel ids arrive as Double, the way script numbers cross the bridge.
            module.startChannel(1.0)
            awaitUi(ready("PLAYING"))
            module.stopChannel()
            awaitUi(ready())
            // Only the first started service is read. For the null config the expected null covers
            // both cases: no service started, or no config extra.
            assertEquals(text, shadowOf(standIn.app).nextStartedService?.getStringExtra("config"))
        }
    }

    @Test
    fun joinEventReportsReadyErrorsAndReconnecting() {
        val t = ElroRio.translations
        joinReady()
        // A wrong password gives canBeRetried false, while a closed event (CLOSED) gives true.
        join("GALA", "nope")
        awaitUi(error(t.sdkErrorWrongPassword(), false))
        join("CLOSED")
        awaitUi(error(t.sdkErrorInactive(), true))
        join()
        awaitUi(ready())
        standIn.backend.dropConnections()
        // find rather than last is used because reconnecting may already have passed on to ready.
        val reconnecting = await { emitted("onUiStateChanged").find { "reconnecting" in it.toString() } }
        // The regex accepts any digits because atTimestamp depends on the clock.
        assertTrue(reconnecting.toString(), Regex("""\{"type":"reconnecting","state":\{"type":"awaitingRetry","atTimestamp":\d+}}""").matches(reconnecting.toString()))
        awaitUi(ready())
    }

    @Test
    fun startAndStopChannelEmitThePlayingStates() {
        joinReady()
        // A stop with nothing playing must emit nothing. The looper is idled first so any posted
        // emit would already be counted.
        val before = events.size
        module.stopChannel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, events.size)
        module.startChannel(1.0)
        awaitUi(ready("PLAYING"))
        module.stopChannel()
        awaitUi(ready())
        // Pulls Main Stage's playingState out of every UI payload. Any in-between state reaches
        // the bridge as TRANSITIONING, and distinct keeps first appearances only, so the stop
        // phase adds no new entry.
        val states = emitted("onUiStateChanged").mapNotNull { Regex("Main Stage[^}]*\"playingState\":\"(\\w+)").find(it.toString())?.groupValues?.get(1) }
        assertEquals(listOf("STOPPED", "TRANSITIONING", "PLAYING"), states.distinct())
        assertEquals("STOPPED", states.last())
    }

    @Test
    fun gettersGiveTheCurrentStates() {
        ElroRio.leaveEvent()
        assertEquals("""{"type":"loading"}""", module.getCurrentUiState())
        assertFalse(module.getCurrentAudioState())
        assertNull(module.getCurrentClaims())
        assertEquals("[]", module.getCurrentSubtitles())
        assertEquals("{}", module.getCurrentAvailableSubtitleConfigs())
        joinReady()
        assertEquals(ready(), module.getCurrentUiState())
        // The expected claims JSON carries a type field holding the class's qualified name.
        assertEquals("""{"type":"io.elrorio.sdk.android.publicApi.core.model.SdkClaims","hideBranding":false,"allowCustomUi":false}""", module.getCurrentClaims())
        assertEquals(configs, module.getCurrentAvailableSubtitleConfigs())
    }

    @Test
    fun speakerAndSubtitles() {
        joinReady()
        module.setElroRioUseSpeaker(true)
        awaitEvent("onAudioOutputChanged", true)
        assertTrue(module.getCurrentAudioState())
        // Channel -1.0 with no language is expected to select automatic subtitles with the
        // transcript language.
        module.startSubtitles(-1.0, null)
        val automatic = await { ElroRio.subtitleState.value as? SdkSubtitleState.Automatic }
        assertEquals(SdkSubtitleLanguage.Transcript, automatic.sdkSubtitleLanguage)
        val german = """["Guten Abend und willkommen.","Heute beginnen wir mit einem Streichquartett.","Bitte schalten Sie Ihre Telefone stumm."]"""
        module.startSubtitles(1.0, "de")
        awaitEvent("onSubtitlesChanged", german)
        assertEquals(german, module.getCurrentSubtitles())
        module.stopSubtitles()
        await { ElroRio.subtitleState.value as? SdkSubtitleState.Disabled }
        awaitEvent("onSubtitlesChanged", "[]")
        assertEquals("[]", module.getCurrentSubtitles())
    }

    @Test
    fun reconnectLeaveWebsiteAndTexts() {
        joinReady()
        // While the backend is unreachable, reconnect() is expected to reach awaitingRetry; making
        // it reachable again must lead back to ready.
        standIn.backend.unreachable = true
        module.reconnect()
        await { emitted("onUiStateChanged").lastOrNull()?.takeIf { "awaitingRetry" in it.toString() } }
        standIn.backend.unreachable = false
        awaitUi(ready())

        module.openElroRioWebsite()
        assertEquals(Intent.ACTION_VIEW, shadowOf(standIn.app).nextStartedActivity.action)

        module.leaveEvent()
        awaitUi("""{"type":"loading"}""")
        assertNull(module.getCurrentClaims())

        val t = ElroRio.translations
        Translations::class.java.methods.filter { it.parameterCount == 0 }.forEach {
            // The assertion message is the method name, so a failure names the text the module
            // does not mirror.
            assertEquals(it.name, it.invoke(t), ElroRioModule::class.java.getMethod(it.name).invoke(module))
        }
        // 2.9 is expected to show as 2, so the seconds are cut off, not rounded; 404.0 is shown as
        // the integer 404.
        assertEquals("Reconnecting in 2 s", module.errorScreenRetryingIn(2.9))
        assertEquals("The request failed (error 404).", module.sdkErrorRequestFailed(404.0))
    }
}
