/*
 * Gives each test its own backend and SDK. It starts EventBackendStandIn on a temporary copy of
 * the sample event file and writes the backend's URL into the app's manifest metadata before
 * initializing ElroRio. edit pushes file changes to connected clients, join and ready wrap the SDK
 * calls, and await is the polling loop all tests share.
 */
package io.elrorio.test

import android.os.Bundle
import android.os.Looper
import io.elrorio.sdk.android.publicApi.core.ElroRio
import io.elrorio.sdk.android.publicApi.core.model.SdkUiState
import io.elrorio.stubs.EventBackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the backend stand-in on a copy of the sample event file, points the SDK's API URL setting at
 * it and initializes the SDK; leaves the event and stops the stand-in after each test.
 */
class StandInRule : ExternalResource() {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var eventFile: File
    lateinit var backend: EventBackendStandIn

    override fun before() {
        eventFile = File.createTempFile("event", ".json")
        // When the stubs.dir property is unset, File treats the null parent as absent and looks
        // for sample-event.json in the working directory.
        eventFile.writeText(File(System.getProperty("stubs.dir"), "sample-event.json").readText())
        backend = EventBackendStandIn(eventFile).start()
        pointApiAt(backend.apiUrl)
        ElroRio.initializeElroRio(app)
    }

    /** Sets the host app's API URL setting. */
    fun pointApiAt(url: String) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("io.elrorio.sdk.API_URL", url) }
    }

    override fun after() {
        // Leaves the event while the backend still runs, then closes the backend and deletes the
        // temporary file.
        ElroRio.leaveEvent()
        backend.close()
        eventFile.delete()
    }

    /** Rewrites the event file and lets the stand-in push the change. */
    fun edit(change: (String) -> String) {
        eventFile.writeText(change(eventFile.readText()))
        backend.reload()
    }

    fun join(code: String = "CONCERT", password: String? = null, apiKey: String = "demo-key") =
        runBlocking { ElroRio.joinEvent(code, password, apiKey) }

    fun ready(predicate: (SdkUiState.Ready) -> Boolean = { true }) =
        await { (ElroRio.uiState.value as? SdkUiState.Ready)?.takeIf(predicate) }
}

/** Runs the main looper until [value] gives a non-null result. */
fun <T> await(timeoutMs: Long = 15_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs every task that is due on the main looper before each check, so posted SDK work can
        // update state while the test thread waits.
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        // Throws IllegalStateException once the timeout passes. With polls about 20 ms apart, the
        // default 15 seconds allows at most roughly 750 checks.
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(20)
    }
}
