/*
 * Drives ElroRioModule as a JavaScript host would, under Robolectric. With an EventBackendStandIn
 * server set as the API URL metadata, it builds a resumed activity and a BridgeReactContext, gets
 * the module from SolbeZoPackage, and swaps the module's event emitter for a mock that prints each
 * event. The local call helper runs one module method, then pumps the main looper until a
 * condition on getCurrentUiState holds or a time limit passes, so the module's events arrive
 * between steps.
 */
package io.elrorio.examples

import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CxxCallbackImpl
import io.elrorio.react.ElroRioModule
import io.elrorio.react.SolbeZoPackage
import io.elrorio.stubs.EventBackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.logging.Logger

/**
 * Plays React Native's part: loads `ElroRioModule` through `SolbeZoPackage` in a React context over an
 * AppCompatActivity, calls its methods as JavaScript would and prints every event the JS side would get.
 * Runs against the backend stand-in; input from -Djoin.code, -Djoin.password, -Dapi.key, -Dchannel.id,
 * -Dsubtitle.language and -Devent.file. Asserts nothing.
 *
 *     mvn -B test -Pexamples -Dtest=ReactNativeHostExample
 */
@RunWith(RobolectricTestRunner::class)
class ReactNativeHostExample {
    private val joinCode = System.getProperty("join.code") ?: "CONCERT"
    private val password: String? = System.getProperty("join.password")
    private val apiKey = System.getProperty("api.key") ?: "demo-key"
    /**
     * Channel ids go to the module as doubles, the way JavaScript numbers reach it. A non-numeric
     * channel.id throws when the class is instantiated.
     */
    private val channelId = (System.getProperty("channel.id") ?: "1").toDouble()
    private val language = System.getProperty("subtitle.language") ?: "de"
    private val eventFile = File(System.getProperty("event.file") ?: File(System.getProperty("stubs.dir"), "sample-event.json").path)

    // Keeps WebRTC's log lines out of the output (held here: java.util.logging keeps loggers weakly).
    private val quietWebRtc = Logger.getLogger("org.webrtc.Logging").apply { useParentHandlers = false }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // use closes the backend when the block ends, also when a call in it throws.
        EventBackendStandIn(eventFile).start().use { backend ->
            // The host app's API URL setting, pointed at the stand-in.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
                Bundle().apply { putString("io.elrorio.sdk.API_URL", backend.apiUrl) }
            println("stand-in at ${backend.apiUrl} with $eventFile")

            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
            // onHostResume makes the resumed activity the context's current activity before the
            // module is created from it.
            val reactContext = BridgeReactContext(app).apply { onHostResume(activity.get()) }
            val module = SolbeZoPackage().getModule("ElroRioModule", reactContext) as ElroRioModule
            // React Native's native event emitter: what it gets is what JavaScript listeners get.
            val emitter = mock(CxxCallbackImpl::class.java) {
                if (it.method.name == "invoke") println("event ${it.arguments[0]}: ${it.arguments[1]}")
                null
            }
            // The field is not accessible from here, so reflection opens it and sets the mock;
            // every event the module emits then reaches the printer.
            BaseJavaModule::class.java.getDeclaredField("mEventEmitterCallback").apply { isAccessible = true }.set(module, emitter)

            fun call(name: String, waitMs: Long = 0, until: () -> Boolean = { false }, action: () -> Unit) {
                println("> $name")
                action()
                // The module's collectors run on the main looper: idle it until the wait is over.
                val end = System.currentTimeMillis() + waitMs
                while (System.currentTimeMillis() < end && !until()) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(20)
                }
                shadowOf(Looper.getMainLooper()).idle()
            }
            fun get(name: String, value: () -> Any?) = println("  $name() = ${value()}")
            fun state() = module.getCurrentUiState()

            call("initialize(\"DEFAULT_MESSAGE\")") { module.initialize("DEFAULT_MESSAGE") }
            // The wait ends once the state text no longer contains loading, or after 10 seconds,
            // whichever comes first.
            call("joinEvent(\"$joinCode\", ${password?.let { "\"$it\"" }}, \"$apiKey\")", 10_000, { "loading" !in state() }) {
                module.joinEvent(joinCode, password, apiKey)
            }
            get("getCurrentUiState", module::getCurrentUiState)
            get("getCurrentClaims", module::getCurrentClaims)
            get("getCurrentAvailableSubtitleConfigs", module::getCurrentAvailableSubtitleConfigs)
            // Both checks together keep a channel that is still switching from ending the wait
            // early.
            call("startChannel($channelId)", 5_000, { "TRANSITIONING" !in state() && "PLAYING" in state() }) { module.startChannel(channelId) }
            call("setElroRioUseSpeaker(true)", 300) { module.setElroRioUseSpeaker(true) }
            get("getCurrentAudioState", module::getCurrentAudioState)
            call("startSubtitles($channelId, \"$language\")", 1_500) { module.startSubtitles(channelId, language) }
            get("getCurrentSubtitles", module::getCurrentSubtitles)
            call("stopChannel()", 2_000, { "TRANSITIONING" !in state() && "PLAYING" !in state() }) { module.stopChannel() }
            call("leaveEvent()", 300) { module.leaveEvent() }
            get("getCurrentUiState", module::getCurrentUiState)
            get("getCurrentClaims", module::getCurrentClaims)
            get("streamingByTitle", module::streamingByTitle)
            // The activity's lifecycle is finished inside use, so it ends before the backend is
            // closed.
            activity.pause().stop().destroy()
        }
    }
}
